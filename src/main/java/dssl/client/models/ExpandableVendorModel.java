/*
 * Models a vendor entry holding a name, an image value and a background colour, with a numeric id
 * derived from the name.
 */
package dssl.client.models;

import dssl.client.util.StringUtils;

/**
 * Vendor entry; equality and hash are by name only.
 */
public class ExpandableVendorModel {
    private String name;
    private int image;
    private int background_color;

    public String getName() {
        return name;
    }

    public long getId() {
        // A null name gives id -1; otherwise the id comes from StringUtils.getIdForString.
        if (name == null)
            return -1;
        return StringUtils.getIdForString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExpandableVendorModel(String name, int image) {
        // Passes -1 as the background colour when none is given.
        this (name, image, -1);
    }

    public ExpandableVendorModel(String name, int image, int backgroundColor) {
        this.name = name;
        this.image = image;
        this.background_color = backgroundColor;
    }

    public int getBackgroundColor() {
        return this.background_color;
    }

    public void setBackgroundColor(int color) {
        this.background_color = color;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    @Override
    public int hashCode() {
        // Both hashCode and equals read name, so it must be non-null when they are called.
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExpandableVendorModel) {
            return this.name.contentEquals(((ExpandableVendorModel) obj).getName());
        }
        // An object of any other type falls back to identity comparison, which is false for it.
        return super.equals(obj);
    }
}
