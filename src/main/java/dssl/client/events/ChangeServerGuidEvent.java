/*
 * Carries a server's old and new GUID and connection key as public fields.
 */
package dssl.client.events;

public class ChangeServerGuidEvent {
    public String oldServerGuid;
    public String newServerGuid;
    public String oldServerConnectionKey;
    public String newServerConnectionKey;
}
