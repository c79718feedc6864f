/*
 * Sends settings-change analytics to Answers as custom events, all named "Settings event". The
 * static log overloads build one event and send it at once. EventBuilder gathers many attributes
 * into a single event and sends it only when its log() is called. Booleans are recorded as
 * "Yes"/"No" and numbers as their decimal string.
 */
package dssl.client.firebase.settings;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;

public class SettingsEvent {

    private final static String SETTINGS_EVENT = "Settings event";

    /**
     * Copies every map entry as an attribute, then sends the event; an empty map still sends an
     * event with no attributes.
     */
    public static void log(HashMap<String, String> customAttributes) {
        CustomEvent event = new CustomEvent(SETTINGS_EVENT);
        for (String key : customAttributes.keySet()) {
            event.putCustomAttribute(key, customAttributes.get(key));
        }
        Answers.getInstance().logCustom(event);
    }

    public static void log(String name, String message) {
        // Wraps one name/value pair in a map so that the map overload does the sending.
        log(new HashMap<String, String>() {{
            put(name, message);
        }});
    }

    public static void log(String name, boolean message) {
        log(name, message ? "Yes" : "No");
    }

    public static void log(String name, long message) {
        log(name, String.valueOf(message));
    }

    public static EventBuilder getBuilder() {
        return new EventBuilder();
    }

    /**
     * Each builder owns one event, so calling log() twice sends that same event twice.
     */
    public static class EventBuilder {
        private CustomEvent eventMessage;

        EventBuilder() {
            eventMessage = new CustomEvent(SETTINGS_EVENT);
        }

        public EventBuilder appendAttribute(String name, String value) {
            eventMessage.putCustomAttribute(name, value);
            return this;
        }

        public EventBuilder appendAttribute(String name, boolean value) {
            eventMessage.putCustomAttribute(name, value ? "Yes" : "No");
            return this;
        }

        public EventBuilder appendAttribute(String name, Number number) {
            eventMessage.putCustomAttribute(name, String.valueOf(number));
            return this;
        }

        public EventBuilder appendAll(HashMap<String, String> attributes) {
            for (String key : attributes.keySet()) {
                eventMessage.putCustomAttribute(key, attributes.get(key));
            }
            return this;
        }

        public void log() {
            Answers.getInstance().logCustom(eventMessage);
        }
    }

}
