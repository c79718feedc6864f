/*
 * Binds a device-description XML document to four strings using Simple XML annotations. Each
 * getter and setter pair maps one child of the first device element under the root. Unknown
 * elements are ignored because strict is false. modelName, manufacturer and mac must be present or
 * deserialization fails, while presentationURL may be absent and then leaves location null.
 */
package dssl.client.restful;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name="root", strict = false)
public class Camera {

    private String name, vendor, location, macAddress;

    @Element(name="modelName", required=true)
    @Path("device[1]")
    public String getName() {
        return name;
    }

    @Element(name="modelName", required=true)
    @Path("device[1]")
    public void setName(String name) {
        this.name = name;
    }

    @Element(name="manufacturer", required=true)
    @Path("device[1]")
    public String getVendor() {
        return vendor;
    }

    @Element(name="manufacturer", required=true)
    @Path("device[1]")
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Element(name="presentationURL", required=false)
    @Path("device[1]")
    public String getLocation() {
        return location;
    }

    @Element(name="presentationURL", required=false)
    @Path("device[1]")
    public void setLocation(String location) {
        this.location = location;
    }

    @Element(name="mac", required=true)
    @Path("device[1]")
    public String getMacAddress() {
        return macAddress;
    }

    @Element(name="mac", required=true)
    @Path("device[1]")
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
