/*
 * Connects the view and the interactor: view requests are forwarded to the interactor, and
 * interactor callbacks become view updates. Callbacks may come from network handlers on any
 * thread, so each push method posts its work through MainActivity.runOnMainThread. The view is
 * held weakly and updates are dropped once it is gone. doPushPublishedLink holds the shared logic
 * for showing or hiding the link area and is used both for a new link and for a loaded
 * description.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;

public class PublishCameraPresenter implements PublishCameraContracts.IPresenter {

    private CloudDataLayerDoorway doorway;
    private WeakReference<PublishCameraContracts.IView> weakView;
    private PublishCameraContracts.IInteractor interactor;

    public PublishCameraPresenter(PublishCameraContracts.IView view, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle) {
        this.doorway = doorway;
        this.weakView = new WeakReference<>(view);
        // The interactor is created here with this presenter as its callback target.
        this.interactor = new PublishCameraInteractor(this, doorway, cloud, bundle);
    }

    @Override
    public void requestPublishingDescription() {
        interactor.requestPublishingDescription();
    }

    @Override
    public void pushPublishedLink(final String link_guid, final String description, final int res_x, final int res_y) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                doPushPublishedLink(link_guid, description, res_x, res_y);
            }
        });
    }

    /**
     * Runs only from runnables posted to the main thread. A null guid or a missing view does
     * nothing.
     */
    private void doPushPublishedLink(final String link_guid, String description, int res_x, int res_y) {
        PublishCameraContracts.IView view = weakView.get();
        if (view != null && link_guid != null) {
            if (link_guid.isEmpty()) {
                // Example: after a timeout the guid is "" and the description holds the timeout
                // text, so the error state is shown. A loaded unpublished channel passes "" and
                // shows the ready text.
                if (description.isEmpty())
                    view.setStateText(doorway.getContextString(R.string.ready_to_publish));
                else
                    view.setStateTextError(description);
                view.showLinksView(false);
                view.showSaveButton(false);
            } else {
                // A non-empty guid ignores the description; links, iframe and save button are
                // shown.
                view.setStateText(doorway.getContextString(R.string.ready_to_publish));
                view.setLinkText(interactor.constructFullLinkFromGuid(link_guid));
                view.setIFrameText(interactor.constructIFrameTextFromGuid(link_guid, res_x, res_y));
                view.showLinksView(true);
                view.showSaveButton(true);
            }
        }
    }

    @Override
    public void pushMessage(final String err_msg) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PublishCameraContracts.IView view = weakView.get();
                if (view == null)
                    return;

                view.pushPublishingMessage(err_msg);
            }
        });
    }

    public void pushPublishingInformation(final PublishingDescriptionEntity pde) {
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PublishCameraContracts.IView view = weakView.get();
                if (view == null)
                    return;

                // The description is shown only when a link guid exists.
                view.displayDescription(pde.title, pde.link_guid.isEmpty() ? "" : pde.description, pde.additional_text, pde.additional_link, pde.res_x, pde.res_y, pde.is_allow_archive, pde.is_allow_audio);
                view.showSharingSettingsView(pde.is_active);
                // Passes an empty description so that an unpublished channel shows the ready text,
                // not an error.
                doPushPublishedLink(pde.link_guid, "", pde.res_x, pde.res_y);
                view.setPublishCameraMainSwitch(pde.is_active);
                // Called last, after every field, the switch and the link area have been set.
                view.ready();
            }
        });
    }

    public void requestEditPublishing(boolean is_active, boolean recreate, String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio) {
        // A non-empty result means nothing was sent; otherwise the outcome arrives later through
        // pushMessage or pushPublishedLink.
        String error_msg = interactor.requestEditPublishing(is_active, recreate, title, description, additional_text, additional_link, res_x, res_y, is_allow_archive, is_allow_audio);
        if (!error_msg.isEmpty())
            pushMessage(error_msg);
    }

    /**
     * Based on the last response the interactor received.
     */
    public boolean isChannelAlreadyPublished() {
        return interactor.isChannelAlreadyPublished();
    }

}
