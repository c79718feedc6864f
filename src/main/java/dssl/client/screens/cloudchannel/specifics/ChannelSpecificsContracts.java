/*
 * Contracts for a screen that shows and edits one cloud channel's camera settings. The view only
 * receives field text and messages, the presenter sits between view and interactor, and the
 * interactor reaches cloud data and background jobs. FilterableTimezones is the list the timezone
 * filter reads names and descriptions from and pushes matching indexes back to. The string keys
 * name entries in the attribute map passed to requestEditDevice.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.location.Location;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ChannelSpecificsContracts {
    interface IView {
        enum LabelMessageType {
            SUCCESS,
            ERROR,
            PLAINTEXT
        }
        void pushToastMessage(String message);
        void pushLabelMessage(String message, LabelMessageType messageType);
        void unlockAnimationIfNeeded();
        void setName(String text);
        void setCoordinates(String text);
        void setLogin(String text);
        void setIp(String text);
        void setVendor(String text);
        void setModel(String text);
        /**
         * Receives a display name and its UTC text; the presenter passes an empty UTC when no
         * timezone list is loaded.
         */
        void setTimzone(String timezone, String utcOffset);
    }

    interface IPresenter {
        void requestRefillTable();
        Filter getTimezonesFilter(FilterableTimezones filterableTimezones);
        String stripTimezone(String timezone);
        void passTimezoneFromFragment(String timezone, String utcOffset);

        boolean isSharedChannel();
        boolean areTimezonesAvailable();
        int getTimezoneIndex(String timezone);
        void pushToastMessage(String message);
        /**
         * The presenter maps isError to ERROR and otherwise to SUCCESS.
         */
        void pushLabelMessage(String message, boolean isError);
        /**
         * Returns an empty string when the request was queued, or a message to show when it was
         * refused.
         */
        String requestChangePassword(String newPassword);
        boolean haveReceivedInformationAboutCamera();

        List<String> getTranslatedTimezones();
        String unlocalizeTimezone(String timezone);
        List<String> getTimezoneUTCs();

        /**
         * Same return rule as requestChangePassword: an empty string means accepted, otherwise a
         * refusal message.
         */
        String requestEditDevice(Map<String, String> dynamicAttributeValues);
        void insertCurrentLocationToCoordinates();
    }


    interface IInteractor {
        Location getLocation();
        List<String> getTimezonesUTCs();
        String getUTCForTimezone(String timezoneName);
        boolean isSharedChannel();
        List<String> getTimezones();
        List<String> getTimezoneTranslations();
        String translateTimezone(String timezone);
        String getCachedDevIp();
        String getCachedDevLogin();
        boolean haveReceivedInformationAboutCamera();
        String requestChangePassword(String newPassword);
        String requestEditDevice(Map<String, String> dynamicAttributeValues);
    }

    interface FilterableTimezones {
        void notifyDataSetChanged();
        void notifyDataSetInvalidated();
        /**
         * Results are positions into the lists from getTimezoneNames and getTimezoneDescriptions,
         * not the strings themselves.
         */
        void pushResults(ArrayList<Integer> results);
        List<String> getTimezoneNames();
        List<String> getTimezoneDescriptions();
        /**
         * Index list the filter returns unchanged when the trimmed input is empty.
         */
        List<Integer> getFullRangeOfItems();
    }


    /**
     * Keys of the attribute map. The presenter requires name, coordinates and login; the
     * interactor also reads timezone and IP.
     */
    static final String KEY_DEVICE_NAME = "device_name";
    static final String KEY_DEVICE_COORDINATES = "device_coordinates";
    static final String KEY_DEVICE_TIMEZONE = "device_timezone";
    static final String KEY_DEV_IP_ADDRESS = "dev_ip_address";
    static final String KEY_DEV_LOGIN = "dev_login";
    static final String KEY_DEV_PASSWORD = "dev_password";
}
