/*
 * Carries a cloud message text and a critical flag, and the no-argument constructor gives an
 * empty, non-critical message.
 */
package dssl.client.events;

public class CloudMessageAvailableEvent {

    public String message;

    public boolean critical;

    public CloudMessageAvailableEvent() {
        message = "";
        critical = false;
    }

    public CloudMessageAvailableEvent(final String message, final boolean critical) {
        this.message = message;
        this.critical = critical;
    }
}
