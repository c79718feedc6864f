package dssl.client.screens.cloudchannel.share;

import dssl.client.models.GuestUser;

import java.util.List;

/**
 * NOTE:
 *
 * This class is used merely as a container for interface blueprints
 */
public class ShareCameraContracts {

    /**
     *  Generic view interface for `Share camera activity`
     */
    interface IView {
        /**
         * Called after the list has been cleared and refilled, so the view can redraw the guest
         * list in one go.
         */
        void finalizeEditGuestList     ();
        void discardAllUsersFromGuestList();
        /**
         * The rights argument is a display string made by the presenter, not a flag set.
         */
        void addUserToGuestList        ( final String account_id, final String rights     );
        void pushMessage               ( final String message                            );

    }

    /**
     * Receiver of the rights of a single guest user
     */
    public interface RightsRepresenter {
        /**
         * Each setter takes one right of a cached guest user; the presenter calls all five
         * together on the main thread.
         */
        void setHealthRights    ( final boolean isEnabled );
        void setViewRights      ( final boolean isEnabled );
        void setAudioRights     ( final boolean isEnabled );
        void setArchiveRights   ( final boolean isEnabled );
        void setSetupRights     ( final boolean isEnabled );
    }

    /**
     * Generic presenter interface for `Share camera activity`
     *
    * NOTE:
    *
    * All checks about input parameters consistency maintains on presenter level
    *
    */
    interface IPresenter {

        /**
         * Deletion is sent as an edit with all five rights false, so no separate delete request
         * exists.
         */
        void requestDeleteUser                (final String account_id                            );
        /**
         * Rights are boxed Booleans; the presenter unboxes them in its checks, so a null value
         * throws instead of being rejected.
         */
        void requestShare                     (final String account_id, final Boolean isHealth,
                                               final Boolean isView,    final Boolean isAudio, final Boolean isArchive, final Boolean isSetup);
        void requestEditUserRights            (final String account_id, final Boolean isHealth,
                                               final Boolean isView,    final Boolean isAudio, final Boolean isArchive, final Boolean isSetup);
        void getSharedCamersUsers             (                                                   );
        void pushMessage                      ( final String message                             );

        /**
         * The description is "OK" on success; any other value makes the view show an error instead
         * of the list.
         */
        void pushSharedUsersInformation       (final List<GuestUser> sharedUsersList, final String description);
        void requestFillRightsRepresenter(RightsRepresenter representer, final String account_id);
        boolean isPaidChannel();
    }

    /**
     * Generic interactor interface for `Share camera activity`
     */
    interface IInteractor {
        /**
         * Returns an empty string when the request was sent, otherwise a message for the user.
         */
        String requestShareCamera        ( final GuestUser guestUser                            );
        String requestEditUserRights     ( final GuestUser guestUser                        );
        void getSharedCameraUsers        (                                                  );
        /**
         * Searches only the list from the last successful fetch, matching by email; returns null
         * when absent.
         */
        GuestUser getCachedGuestUser     ( final String account                             );
        boolean isPaidChannel();
    }

}
