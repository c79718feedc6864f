/*
 * Checks guest rights entered on the share screen and passes them to the interactor as guest
 * objects, then sends results back to the weakly held view on the main thread. The share, edit and
 * delete requests all pass the same consistency rules first, and an invalid set only produces a
 * message. Deleting a guest is an edit that sets every right to false. Guest-list updates clear
 * the view, add one entry per guest with a readable rights text, and then finalize the list.
 */
package dssl.client.screens.cloudchannel.share;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.models.GuestUser;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShareCameraPresenter implements ShareCameraContracts.IPresenter {
    private ShareCameraContracts.IInteractor interactor;

    private CloudDataLayerDoorway doorway;
    /**
     * Held weakly, and each main-thread task checks it when it runs, so messages to a closed
     * screen are dropped.
     */
    private WeakReference<ShareCameraContracts.IView>   weakView;

    /**
     * Constructor
     *
     * @param view       controlled view
     * @param doorway    returned doorway
     * @param cloud      returned cloud
     * @param bundle     returned bundle
     */
    public ShareCameraPresenter(ShareCameraContracts.IView view, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle) {
        weakView = new WeakReference<>(view);
        this.doorway = doorway;
        // The presenter builds its own interactor, and the interactor reads the channel id and
        // paid flag from the bundle right away.
        this.interactor = new ShareCameraInteractor(this, doorway, cloud, bundle);
    }

    @Override
    public void requestShare(String account_id, Boolean isHealth, Boolean isView, Boolean isAudio, Boolean isArchive, Boolean isSetup) {
        if(consistencyCheck(account_id, isHealth, isView, isAudio, isArchive, isSetup)) {
            GuestUser guestUser = new GuestUser(account_id,  isHealth, isView, isAudio, isArchive, isSetup);
            String message =interactor.requestShareCamera(guestUser);
            // An empty string means the request was sent; any other text is an error and is shown
            // at once.
            if(!message.isEmpty())
                pushMessage(message);
        }
        else {
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");
            pushMessage(doorway.getContextString(R.string.invalid_set_of_rights));
        }
    }

    @Override
    public void requestDeleteUser(String account_id) {
        // Deletion sets all five rights to false, and an all-false set passes the consistency
        // check as long as the account is not empty.
        Boolean isNegativePresenter = false;
        requestEditUserRights(account_id, isNegativePresenter, isNegativePresenter, isNegativePresenter, isNegativePresenter, isNegativePresenter);
    }

    @Override
    public void  requestEditUserRights(String account_id, Boolean isHealth, Boolean isView, Boolean isAudio, Boolean isArchive, Boolean isSetup) {
       if(consistencyCheck(account_id, isHealth, isView, isAudio, isArchive, isSetup)) {
           GuestUser guestUser = new GuestUser(account_id, isHealth, isView, isAudio, isArchive, isSetup);
           // The interactor needs this guest in its cached list; if it is missing, the returned
           // error text is shown.
           String message = interactor.requestEditUserRights(guestUser);
           if (!message.isEmpty())
               pushMessage(message);
       } else {
           doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");
           pushMessage(doorway.getContextString(R.string.invalid_set_of_rights));
       }
    }

    @Override
    public void getSharedCamersUsers() {
        interactor.getSharedCameraUsers();
    }

    @Override
    public void pushMessage(String message) {
            // Network callbacks may call this from other threads, so the view is updated only on
            // the main thread.
            doorway.runOnMainThread(new Runnable() {
                @Override
                public void run() {
            ShareCameraContracts.IView view = weakView.get();
            if (view == null)
                return;
            view.pushMessage(message);
                }
            });
    }

    /**
     * Builds a comma-separated rights text that starts with the health label, e.g. health and view
     * gives "<health>, <view>" with every label after the first in lower case.
     */
    private String asUserFriendlyString(GuestUser guestUser) {
        String guestUserFriendlyString = "";
        if(guestUser.getRights().hasHealth()){
            guestUserFriendlyString+= doorway.getContextString(R.string.health);
            if(guestUser.getRights().hasView())
                guestUserFriendlyString+=  ", " + doorway.getContextString(R.string.view).toLowerCase();
            if(guestUser.getRights().hasAudio())
                guestUserFriendlyString+=  ", " + doorway.getContextString(R.string.audio).toLowerCase();
            if(guestUser.getRights().hasArchive())
                guestUserFriendlyString+=  ", " + doorway.getContextString(R.string.archive).toLowerCase();
            if(guestUser.getRights().hasSetup())
                guestUserFriendlyString+=  ", " + doorway.getContextString(R.string.setup).toLowerCase();
        }
        else {
            // Without health, the no-rights text is returned even if other rights are set, since
            // the consistency rules make health required for all of them.
            guestUserFriendlyString = doorway.getContextString(R.string.user_has_no_rights);
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Something suspicious going on - guest user has no health rights on camera");
        }
        return guestUserFriendlyString;
    }

    @Override
    public void pushSharedUsersInformation( final List<GuestUser> sharedUsersList, final String description) {
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ShareCameraContracts.IView view = weakView.get();
                if (view == null)
                    return;
                // Only "OK" rebuilds the list; any other description shows a generic receive
                // error.
                if (description.equals("OK")) {
                    // The view is cleared before adding and finalized after, so the list is
                    // rebuilt in full rather than added to.
                    view.discardAllUsersFromGuestList();
                    for (GuestUser user : sharedUsersList) {
                        String friendly_rights = asUserFriendlyString(user);
                        view.addUserToGuestList(user.getUserEmail(),
                                friendly_rights);
                    }
                    view.finalizeEditGuestList();
                } else {
                    view.pushMessage(doorway.getContextString(R.string.error_at_receiving_shared_users));
                }
            }
        });
    }

    @Override
    public void requestFillRightsRepresenter(final ShareCameraContracts.RightsRepresenter representer, final String account_id) {

        // Rights come from the interactor's cached list, so this works only after a successful
        // fetch.
        final GuestUser guestUser = interactor.getCachedGuestUser(account_id);

        if(guestUser == null) {
            doorway.logDebug(getClass().getSimpleName(), "Error : Guest User Not Exist ");
            return;
        }

       // A cached guest whose rights break the rules is not shown; an error message is pushed
       // instead.
       if(!consistencyCheck(account_id, guestUser.getRights().hasHealth(), guestUser.getRights().hasView(), guestUser.getRights().hasAudio(), guestUser.getRights().hasArchive(), guestUser.getRights().hasSetup())) {
           pushMessage(doorway.getContextString(R.string.error_at_receiving_rights));
           return;
       }

        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                representer.setHealthRights(guestUser.getRights().hasHealth());
                representer.setViewRights(guestUser.getRights().hasView());
                representer.setAudioRights(guestUser.getRights().hasAudio());
                representer.setArchiveRights(guestUser.getRights().hasArchive());
                representer.setSetupRights(guestUser.getRights().hasSetup());
            }
        });
    }

    @Override
    public boolean isPaidChannel() {
        return interactor.isPaidChannel();
    }

    /**
     * Returns true only when all four rules hold, e.g. audio without view breaks rule 2, and setup
     * without archive breaks rule 1.
     */
    private boolean consistencyCheck(String account, Boolean isHealth, Boolean isView, Boolean isAudio, Boolean isArchive, Boolean isSetup) {
        /**
        Consistency dependencies:
         : 1. isSetup                                     =>  isHealth  &  isView   & isAudio    & isArchive
         : 2. isAudio  || isArchive                       =>  isView
         : 3. isSetup  || isAudio || isArchive || isView  =>  isHealth
         : 4. Non-empty account string
         */

        // 4.
        boolean consistency =
                !account.isEmpty();
        // 1.
        if(isSetup && !(isHealth && isView && isAudio && isArchive))
            consistency = false;
        // 2.
        if((isAudio || isArchive) && !isView)
            consistency = false;
        // 3.
        if((isSetup || isAudio || isArchive || isView) && !isHealth)
            consistency = false;

        if(!consistency)
            doorway.logDebug(getClass().getSimpleName(), "WARNING: Set of right passed to presenter is inconsistent");

        return consistency;
    }

}
