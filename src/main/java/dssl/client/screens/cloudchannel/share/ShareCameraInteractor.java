/*
 * Sends the share-camera and edit-rights requests to the cloud, keeps the last fetched guest list,
 * and reports results back to the presenter as messages or list updates. Sharing takes two calls:
 * the share request returns a role id and hash for the email, and its handler then sends a rights
 * edit for that role. Editing an existing guest reuses the role id and hash from the cached list,
 * so a successful fetch must come first. Public request methods return an empty string once a
 * request is sent, or a message for the presenter to show.
 */
package dssl.client.screens.cloudchannel.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dssl.client.R;
import dssl.client.models.GuestUser;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.SimpleSuccessHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ShareCameraInteractor implements ShareCameraContracts.IInteractor {
    /**
     * Held weakly so pending network handlers do not keep a closed screen's presenter alive; every
     * handler checks it for null before use.
     */
    private WeakReference<ShareCameraContracts.IPresenter>   weakPresenter;
    private ChannelId containedChannelId = null;
    private CloudDataLayerDoorway doorway;
    private Bundle bundle;
    private boolean paidChannel = false;
    /**
     * Filled only by a successful fetch; set to an empty list in the constructor so lookups return
     * null instead of failing before the first fetch.
     */
    private List<GuestUser> lastSharedUsers;
    private Cloud cloud;

    /**
     * Constructor
     *
     * @param presenter controlled presenter
     * @param doorway   returned doorway
     * @param cloud     returned cloud
     * @param bundle    returned bundle
     */
    public ShareCameraInteractor(ShareCameraContracts.IPresenter presenter, CloudDataLayerDoorway doorway, Cloud cloud, Bundle bundle) {

        weakPresenter = new WeakReference<>(presenter);
        this.doorway = doorway;
        this.cloud = cloud;
        this.bundle = bundle;

        // Must run before any request, because the fetch and the rights edit both read the channel
        // id it sets.
        processBundleData();
        lastSharedUsers = Collections.emptyList();
    }

    @Override
    public String requestShareCamera(GuestUser guestUser) {
        // Demo accounts get a rejection message and no network call is made.
        if(cloud.isDemoAccount()) {
            return  doorway.getContextString(R.string.demo_account_changes_rejected);
        }
        // The region is the first dot-separated part of the redirect host, e.g. "eu.host.net"
        // gives "eu"; "ru" is used only when the split yields no parts.
        String[] splitstring = cloud.redirect.split("\\.");
        String region = splitstring.length==0?"ru":splitstring[0];
        final JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("language", doorway.getContextString(R.string.country_code));
            jsonToSend.put("region", region);
            jsonToSend.put("email", guestUser.getUserEmail());
        } catch (JSONException e1) {
            return  doorway.getContextString(R.string.error);
        }
        // The requested rights travel with the handler, because the share response carries only
        // the role, and the handler applies the rights in a second request.
        cloud.requestShareCamera(jsonToSend, new RequestShareCamera(this, guestUser.getRights()));
        return "";
    }

    @Override
    public String requestEditUserRights(GuestUser guestUserNew) {
        // The guest built by the presenter has only an email and rights, so the cached entry
        // supplies the role id and hash the edit request needs.
        GuestUser guestUserCached = getCachedGuestUser(guestUserNew.getUserEmail());
        if(guestUserCached == null) {
            return "Error : Guest User Not Exist ";
        }
        // Changes the cached object in place, so the cache shows the new rights before the server
        // confirms them.
        guestUserCached.setRight(guestUserNew.getRights());
        return requestEditCamera(guestUserCached);
    }

    private String requestEditCamera(GuestUser guestUser) {

        // The device id of the camera found by the channel's server id becomes the key under which
        // the rights are sent.
        CloudCamera camera = cloud.getCameraByDeviceGuid(containedChannelId.getServerId());

        GuestUser.Rules rules = guestUser.getRights();
        JSONObject js_rights;
        JSONObject js_device_raw = new JSONObject();
        JSONObject js_device = new JSONObject();

        final JSONObject jsonToSend = new JSONObject();

        try {
            // The request body has the form {"role_id", "role_hash", "rights_diff": {"device":
            // {<deviceId>: <rules serialized by Gson>}}}.
            js_rights = new JSONObject(new Gson().toJson(rules));
            js_device_raw.put(
                    camera.deviceId,
                    js_rights);
            js_device.put(
                    "device",
                    js_device_raw);
            jsonToSend.put("role_id",       guestUser.getRoleId() );
            jsonToSend.put("role_hash",     guestUser.getRoleHash());
            jsonToSend.put("rights_diff",   js_device               );
        } catch (JSONException e1) {
            Log.e("GMS", "getKey failed");
            return "getKey failed";
        }
        finally {
        // On success the handler reloads the guest list and shows the success text; on failure it
        // shows only the failure text.
        cloud.requestCameraGuestUserRights(jsonToSend, new GetConfirmChangesHandler(
                this,
                doorway.getContextString(R.string.guest_user_rights_edited_successfully),
                doorway.getContextString(R.string.guest_user_could_not_change_user_rights)));
        }
        return "";
    }

    @Override
    public void getSharedCameraUsers() {
        cloud.getSharedCameraUsers(containedChannelId, new GetSharedCameraUsers(this));
    }

    @Override
    public GuestUser getCachedGuestUser(String account) {
        // Linear search by email that returns the first match, or null when none matches or no
        // list has been fetched yet.
        for(GuestUser guestUser: lastSharedUsers) {
           if(guestUser.getUserEmail().equals(account)) {
               return guestUser;
           }
        }
        return null;
    }

    @Override
    public boolean isPaidChannel() {
        return paidChannel;
    }

    private void processBundleData() {
        // The null check means the bundle is read at most once per instance.
        if (containedChannelId == null) {
            containedChannelId = bundle.getParcelable("channel_id");
            // The cast unboxes the stored Boolean for the paid-channel flag.
            paidChannel = (boolean) bundle.getSerializable("paid_channel");
        }
    }

    /**
     * Handles the guest-list response: it parses the body as a JSON array of guests and passes
     * either the list or an error text to doProcess.
     */
    private static class GetSharedCameraUsers extends JsonResponseHandler {
        WeakReference<ShareCameraInteractor> weakReceptor;
        GetSharedCameraUsers( ShareCameraInteractor receptor) {
            weakReceptor = new WeakReference<>(receptor);
        }

        @Override
        public void process(final Response response) {
            List <GuestUser> lastSharedUsers;
            try {
                Type listType = new TypeToken<List<GuestUser>>() {
                }.getType();
                lastSharedUsers = new Gson().fromJson(response.received_string, listType);
            }catch (JsonParseException e) {
                Timber.e(e);
                // A parse error reports failure with an empty list, and the cache keeps its old
                // contents.
                doProcess(Collections.emptyList(), "JSON exception");
                return;
            }
            doProcess(lastSharedUsers, "OK");
        }

        @Override public void failed(final Response response) {
            doProcess(Collections.emptyList(), response.error_result.getMessage());
        }

        /**
         * Only the status "OK" updates the cache and the view; any other status, including a
         * server error text, is shown in the sharing-failed message.
         */
        private void doProcess( List<GuestUser> sharedUsersList, String status) {

            ShareCameraInteractor receptor = weakReceptor.get();
            if (receptor == null)
                return;

            ShareCameraContracts.IPresenter presenter = receptor.weakPresenter.get();
            if (presenter == null)
                return;

            if ( status == null || !status.equals("OK")) {
                // An empty or null status is replaced by the generic unknown-error text so the
                // message is never blank.
                if (TextUtils.isEmpty(status))
                    status = receptor.doorway.getContextString(R.string.unknown_error);
                presenter.pushMessage(String.format(receptor.doorway.getContextString(R.string.camera_sharing_failed), status));
            } else {
                receptor.lastSharedUsers = sharedUsersList;
                presenter.pushSharedUsersInformation(sharedUsersList, "OK");
            }
        }

    }

    private static class GetConfirmChangesHandler extends SimpleSuccessHandler<ShareCameraInteractor>{
        private String onSuccess;
        private String onFailure;

        GetConfirmChangesHandler(ShareCameraInteractor activity, String onSuccess, String onFailure) {
            super(activity);
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override protected void processSuccess(ShareCameraInteractor ti) {
            ShareCameraContracts.IPresenter presenter = ti.weakPresenter.get();
            if (presenter == null)
                return;

            // Reloads the list before showing the success text, so the view shows the new rights.
            presenter.getSharedCamersUsers();
            presenter.pushMessage(onSuccess);
        }

        @Override protected void processFailure(ShareCameraInteractor ti) {
            ShareCameraContracts.IPresenter presenter = ti.weakPresenter.get();
            if (presenter == null)
                return;

            presenter.pushMessage(onFailure);
        }
    }

    /**
     * Handles the share response, reads the new role from it, and then sends the rights edit for
     * that role.
     */
    private class RequestShareCamera extends JsonResponseHandler {
        GuestUser.Rules rights;
        WeakReference<ShareCameraInteractor> weakReceptor;
        RequestShareCamera( ShareCameraInteractor receptor, GuestUser.Rules rights) {
            this.rights = rights;
            weakReceptor = new WeakReference<>(receptor);
        }

        @Override
        protected boolean need_processing(Response response)
        {
            boolean processing_required = super.need_processing(response);
            if (!processing_required)
            {
                String error_message = null;
                if (response.error_result != null)
                    error_message = response.error_result.getMessage();

                // A "User already exists" error is cleared and treated as success, so process
                // still runs and the rights edit still goes out.
                if ((error_message != null) && (error_message.equals("User already exists")))
                {
                    // let's pretend its ok
                    response.error_result = null;
                    return true;
                }
            }
            return processing_required;
        }

        @Override
        public void process(final Response response) {
            // These defaults stay in place only when parsing fails, and in that case doProcess
            // reports the failure and does not use them.
            String roleHash ="";
            Integer roleId = -1;
            String email ="";
            String description;
            try {
                JSONObject jsonObject = new JSONObject(response.received_string);
                JSONArray jsonArray = jsonObject.getJSONArray("roles");
                email           = jsonObject.getString("receiver_email");
                // Only the first role is used; an empty "roles" array throws JSONException and is
                // reported as a failure.
                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                roleHash        = jsonObject1.getString("role_hash");
                roleId          = jsonObject1.getInt("role_id");
                description     = "OK";
            } catch (JSONException e1) {
                description = "JSON exception";
            }
            doProcess(roleId, roleHash, email, description);
        }

        @Override public void failed(final Response response) {
            doProcess(-1, "", "",  response.error_result.getMessage());
        }

        private void doProcess(int roleId, String roleHash, String email, String description) {

            ShareCameraInteractor receptor = weakReceptor.get();
            if (receptor == null)
                return;


            // The presenter is fetched only on failure, because on success the rights edit goes
            // straight through the interactor.
            if ( description == null || !description.equals("OK")) {
                if (TextUtils.isEmpty(description))
                    description = receptor.doorway.getContextString(R.string.unknown_error);
                ShareCameraContracts.IPresenter presenter = receptor.weakPresenter.get();
                if (presenter == null)
                    return;
                presenter.pushMessage(String.format(receptor.doorway.getContextString(R.string.camera_sharing_failed), description));
            } else {
                // The new guest gets the role from the share response and the rights saved when
                // the request was made.
                final GuestUser guestUser = new GuestUser(roleId, roleHash, email);
                guestUser.setRight(getRights());
                receptor.requestEditCamera(guestUser);
            }
        }

        private GuestUser.Rules getRights(){
            return rights;
        }

    }
}
