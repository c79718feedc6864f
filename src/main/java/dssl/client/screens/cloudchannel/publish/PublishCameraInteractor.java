/*
 * Reads the channel id from the screen bundle, sends publishing-description and publish requests
 * to the cloud, and reports results back to the presenter through asynchronous response handlers.
 * Each handler holds the interactor weakly, and the interactor holds the presenter weakly, so a
 * response that arrives after the screen is gone is dropped. publishingDescriptionEntity is shared
 * between requestEditPublishing and the description handler and is guarded by
 * publishingDescriptionLock. lastReceivedGuid records the link from the latest response and
 * decides isChannelAlreadyPublished. Public link and iframe text are also built here from a link
 * guid and the cloud host.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.SimpleSuccessHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCameraInteractor implements PublishCameraContracts.IInteractor {

    private CloudDataLayerDoorway doorway;
    /**
     * Weak, so pending handlers do not keep the presenter alive.
     */
    private WeakReference<PublishCameraContracts.IPresenter> weakPresenter;
    private Cloud cloud;
    private Bundle bundle;
    private ChannelId containedChannelId = null;
    /**
     * Empty means no link is known; it is set by both response handlers.
     */
    private String lastReceivedGuid = "";
    /**
     * Set only by GetLinkHandler: the server description, or "timeout", "exception", or
     * "success=0:" followed by the server description.
     */
    private String lastReceivedDescription = "";
    private final Object publishingDescriptionLock = new Object();
    private PublishingDescriptionEntity publishingDescriptionEntity = new PublishingDescriptionEntity();

    public PublishCameraInteractor(PublishCameraContracts.IPresenter iPresenter, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle) {
        this.doorway = doorway;
        this.weakPresenter = new WeakReference<>(iPresenter);
        this.cloud = cloud;
        this.bundle = bundle;

        processBundleData();
    }

    /**
     * Reads "channel_id" only while no id is held. Both request methods dereference
     * containedChannelId, so the bundle must carry it.
     */
    private void processBundleData() {
        if (containedChannelId == null) {
            containedChannelId = bundle.getParcelable("channel_id");
        }
    }

    /**
     * The answer arrives in GetPublishingDescription. If building the JSON throws, nothing is sent
     * and nothing is reported.
     */
    public void requestPublishingDescription() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("resource_guid", containedChannelId.getChannelId());
            cloud.refreshPublishingDescription(jsonObject, new GetPublishingDescription(this));
        } catch (JSONException e) {}
    }

    /**
     * Reflects only the most recent response, not a fresh server check.
     */
    public boolean isChannelAlreadyPublished() {
        return lastReceivedGuid != null && !lastReceivedGuid.isEmpty();
    }

    /**
     * Demo accounts are refused before the entity is touched. The empty return means only that the
     * request was sent; its outcome reaches the presenter later through the chosen handler.
     */
    public String requestEditPublishing(boolean is_active, boolean recreate, String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio) {

        if (cloud.isDemoAccount()) {
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        }

        try {
            JSONObject jsonObject;
            // Fields are overwritten and serialized under the lock so that a description response
            // arriving concurrently cannot swap the entity in the middle of the update.
            synchronized (publishingDescriptionLock) {
                publishingDescriptionEntity.title = title;
                publishingDescriptionEntity.description = description;
                publishingDescriptionEntity.additional_text = additional_text;
                publishingDescriptionEntity.additional_link = additional_link;
                publishingDescriptionEntity.resource_guid = containedChannelId.getChannelId();
                publishingDescriptionEntity.is_active = is_active;
                publishingDescriptionEntity.recreate = recreate;
                publishingDescriptionEntity.res_x = res_x;
                publishingDescriptionEntity.res_y = res_y;
                publishingDescriptionEntity.is_allow_archive = is_allow_archive;
                publishingDescriptionEntity.is_allow_audio = is_allow_audio;

                jsonObject = publishingDescriptionEntity.toJson();
            }
            // recreate asks for a new link and uses GetLinkHandler. Otherwise a confirm handler
            // reports "changes accepted" when active or "no longer published" when inactive, with
            // the error string on failure.
            if (recreate) {
                // The requested size is carried into the handler because its response is read only
                // for link_guid and description, and the iframe needs a width and height.
                cloud.publishChannel(jsonObject, new GetLinkHandler(this, publishingDescriptionEntity.res_x, publishingDescriptionEntity.res_y));
            } else {
                if (is_active)
                    cloud.publishChannel(jsonObject, new GetConfirmChangesHandler(this, doorway.getContextString(R.string.changes_accepted), doorway.getContextString(R.string.error)));
                else
                    cloud.publishChannel(jsonObject, new GetConfirmChangesHandler(this, doorway.getContextString(R.string.no_longer_published), doorway.getContextString(R.string.error)));
            }
        } catch (JSONException e) {
            return doorway.getContextString(R.string.error);
        }

        return "";
    }

    @Override
    public String constructFullLinkFromGuid(String link_guid) {
        // "tube" is the default path segment for the viewing link.
        return constructFullLinkFromGuid(link_guid, "tube");
    }

    @Override
    public String constructFullLinkFromGuid(String link_guid, String temp) {
        if (link_guid.isEmpty() || temp.isEmpty())
            return "";
        else
            return "https://" + cloud.getCloudLink() + "/" + temp + "/" + link_guid + "?lang=en";
    }

    @Override
    public String constructIFrameTextFromGuid(String link_guid, int res_x, int res_y) {
        // Zero sizes pass; only negative sizes or an empty guid give "".
        if (link_guid.isEmpty() || res_x < 0 || res_y < 0)
            return "";
        else {
            String complete_ref = constructFullLinkFromGuid(link_guid, "embed");
            return String.format(Locale.ENGLISH,"<iframe width=\"%1$d\" height=\"%2$d\" src=\"%3$s\" frameborder=\"0\" allowfullscreen></iframe>", res_x, res_y, complete_ref);
        }
    }

    /**
     * Handles the description request; the interactor is held weakly so a late response is
     * ignored.
     */
    private static class GetPublishingDescription extends JsonResponseHandler {
        WeakReference<PublishCameraInteractor> weakReceptor;

        GetPublishingDescription(PublishCameraInteractor video) {
            weakReceptor = new WeakReference<>(video);
        }

        @Override
        public void failed(Response response) {
            super.failed(response);
            PublishCameraInteractor video = weakReceptor.get();
            if (video == null)
                return;

            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            presenter.pushMessage(video.doorway.getContextString(R.string.server_error_timeout));
        }

        @Override
        public void process(Response response) {
            PublishCameraInteractor video = weakReceptor.get();
            if (video == null)
                return;

            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            try {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                // Only "success" equal to 1 counts; a missing field defaults to 0 and is treated
                // as failure.
                if (jsonResponse.optInt("success", 0) == 1) {
                    synchronized (video.publishingDescriptionLock) {
                        // The entity is parsed from the whole response and replaces the one used
                        // by requestEditPublishing, under the same lock.
                        video.publishingDescriptionEntity = PublishingDescriptionEntity.fromJson(response);
                        video.lastReceivedGuid = video.publishingDescriptionEntity.link_guid;
                        presenter.pushPublishingInformation(video.publishingDescriptionEntity);
                    }
                } else {
                    video.lastReceivedGuid = "";
                    presenter.pushMessage(video.doorway.getContextString(R.string.error));
                }
            } catch (Exception e) {
                response.error_result = e;
                video.lastReceivedGuid = "";
                presenter.pushMessage(video.doorway.getContextString(R.string.error));
            }
        }
    }

    /**
     * Used for edits that keep the current link; the messages for each outcome are chosen by the
     * caller.
     */
    private static class GetConfirmChangesHandler extends SimpleSuccessHandler<PublishCameraInteractor> {
        private String on_success;
        private String on_failure;

        GetConfirmChangesHandler(PublishCameraInteractor channel, String on_success, String on_failure) {
            super(channel);
            this.on_success = on_success;
            this.on_failure = on_failure;
        }

        @Override
        protected void processSuccess(PublishCameraInteractor video) {
            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            presenter.pushMessage(on_success);
        }

        @Override
        protected void processFailure(PublishCameraInteractor video) {
            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            presenter.pushMessage(on_failure);
        }
    }

    /**
     * Handles a request that recreates the link and always ends in pushPublishedLink, so the
     * view's link area is updated in every outcome.
     */
    private static class GetLinkHandler extends JsonResponseHandler {
        WeakReference<PublishCameraInteractor> weakReceptor;
        int cachedResX;
        int cachedResY;

        GetLinkHandler(PublishCameraInteractor video, int res_x, int res_y) {
            weakReceptor = new WeakReference<>(video);
            this.cachedResX = res_x;
            this.cachedResY = res_y;
        }

        @Override
        public void failed(Response response) {
            super.failed(response);
            PublishCameraInteractor video = weakReceptor.get();
            if (video == null)
                return;

            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            // An empty guid plus a description makes the presenter show the timeout text as an
            // error and hide the links.
            video.lastReceivedGuid = "";
            video.lastReceivedDescription = "timeout";
            String failure_text = video.doorway.getContextString(R.string.server_error_timeout);
            presenter.pushPublishedLink(video.lastReceivedGuid, failure_text, cachedResX, cachedResY);
        }

        @Override
        public void process(Response response) {
            PublishCameraInteractor video = weakReceptor.get();
            if (video == null)
                return;

            PublishCameraContracts.IPresenter presenter = video.weakPresenter.get();
            if (presenter == null)
                return;

            String state_text;
            try {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                if (jsonResponse.optInt("success", 0) == 1) {
                    video.lastReceivedGuid = jsonResponse.optString("link_guid", "");
                    video.lastReceivedDescription = jsonResponse.optString("description", "");

                    // The server description becomes the state text. The presenter shows it only
                    // when the guid is empty, and shows the ready text when both are empty.
                    state_text = video.lastReceivedDescription;
                } else {
                    video.lastReceivedGuid = "";
                    // The "success=0:" prefix marks a rejected request in the stored description;
                    // the view gets the generic error instead.
                    video.lastReceivedDescription = "success=0:" + jsonResponse.optString("description", "");
                    state_text = video.doorway.getContextString(R.string.error);
                }
            } catch (Exception e) {
                response.error_result = e;
                video.lastReceivedGuid = "";
                video.lastReceivedDescription = "exception";
                state_text = video.doorway.getContextString(R.string.error);
            }
            // A single push after all branches, so every outcome reaches the view with the cached
            // size.
            presenter.pushPublishedLink(video.lastReceivedGuid, state_text, cachedResX, cachedResY);
        }
    }
}
