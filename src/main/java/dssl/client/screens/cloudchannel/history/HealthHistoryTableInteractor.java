/*
 * Fetches one page of a channel's device health history from the cloud and turns the JSON answer
 * into table rows for the presenter. The channel id is read from the arguments bundle at
 * construction. requestDeviceHealthHistory looks up the camera and starts the request, and the
 * nested handler parses the answer. It then calls pushHistory with the rows, or with null after a
 * failed request, a non-success answer or a JSON error. The handler's link to the interactor and
 * the interactor's link to the presenter are both weak, so a result arriving after either is
 * collected is dropped.
 */
package dssl.client.screens.cloudchannel.history;

import android.os.Bundle;

import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthHistoryTableInteractor implements HealthHistoryContracts.IInteractor {

    private WeakReference<HealthHistoryContracts.IPresenter> weakPresenter;
    private ChannelId containedChannelId;
    private Bundle arguments;
    protected CloudDataLayerDoorway doorway;
    private Cloud cloud;

    public HealthHistoryTableInteractor(HealthHistoryContracts.IPresenter callbackedBack, CloudDataLayerDoorway doorway, Cloud cloud, Bundle args) {
        this.weakPresenter = new WeakReference<>(callbackedBack);
        this.doorway = doorway;
        this.cloud = cloud;
        arguments = args;
        loadArguments();
    }

    public void requestDeviceHealthHistory(int offset, int length) {

        final CloudCamera camera = cloud.getCameraByDeviceGuid(containedChannelId.server);

        // Without a camera for the channel's server no request is made and pushHistory is not
        // called.
        if (camera == null)
            return;

        cloud.getDeviceHealthHistory(containedChannelId, offset, length,
                new GetDeviceHealthHistory(this), camera);
    }

    /**
     * The field is a decimal string of microseconds; dividing by 1000 gives milliseconds, so
     * "1700000000123456" becomes 1700000000123.
     */
    private static long getTimestampFromJsonEntry(JSONObject ihEntry) throws JSONException {
        return Long.valueOf(ihEntry.getString("ih_timestamp")) / 1000;
    }

    private static class GetDeviceHealthHistory extends JsonResponseHandler {

        WeakReference<HealthHistoryTableInteractor> weakReceptor;

        GetDeviceHealthHistory(HealthHistoryTableInteractor receiverDirty) {
            weakReceptor = new WeakReference<>(receiverDirty);
        }

        @Override
        public void process(Response response) {

            final HealthHistoryTableInteractor receptor = weakReceptor.get();
            if (receptor == null)
                return;

            final HealthHistoryContracts.IPresenter callbackedBack = receptor.weakPresenter.get();

            if (callbackedBack == null)
                return;

            LinkedList<HistoryEntryEntity> history = null;
            try {
                JSONObject answerJson = new JSONObject(response.received_string);
                JSONArray historyJsonArray = null;

                // An answer without success 1, or one without an ih array, leaves history null,
                // and the presenter then empties its table.
                if (answerJson.optInt("success",0) == 1)
                    historyJsonArray = answerJson.optJSONArray("ih");

                if (historyJsonArray != null) {
                    history = new LinkedList<>();
                    long currentTimestamp = 0;

                    // red starts at 1 and both states start empty, so rows before the first
                    // Connection entry are not OK and rows before the first SD card entry have an
                    // empty SD state.
                    int red = 1;
                    String sdCardCondition = "";
                    String healthCondition = "";
                    // Entries are walked oldest first; the latest known state of each kind is carried forward
                    for (int historyPos = historyJsonArray.length() - 1; historyPos >= 0; historyPos--) {


                        JSONObject historyJsonObj = historyJsonArray.getJSONObject(historyPos);
                        final String ih_type = historyJsonObj.optString("ih_type", "NO TYPE");

                        long timestamp;
                        if (ih_type.contains("Connection")) {
                            timestamp = getTimestampFromJsonEntry(historyJsonObj);
                            healthCondition = historyJsonObj.optString("ih_value", "");
                            // getInt throws when ih_red is missing, which discards the whole page
                            // through the catch below.
                            red = historyJsonObj.getInt("ih_red");
                        } else if (ih_type.contains("SD card")) {
                            timestamp = getTimestampFromJsonEntry(historyJsonObj);
                            sdCardCondition = historyJsonObj.optString("ih_value", "");
                        } else {
                            // Other entry types are skipped without updating currentTimestamp, so
                            // they neither split nor merge rows.
                            receptor.doorway.logDebug(getClass().getSimpleName(), "Unknown ih_type at history refresh: " + ih_type);
                            continue;
                        }

                        // Entries with the same timestamp are merged into one row
                        if (timestamp == currentTimestamp && ! history.isEmpty()) {
                            // Example: an SD card entry and then a Connection entry, both at time
                            // 5, first give a row with only the SD state; the second replaces it
                            // with one row holding both states. Because each row goes to the
                            // front, the final list has the same order as the JSON array.
                            history.removeFirst();
                        }

                        currentTimestamp = timestamp;
                        history.addFirst(new HistoryEntryEntity(currentTimestamp, red, sdCardCondition, healthCondition));
                    }
                }

            } catch (JSONException e) {
                receptor.doorway.logDebug(getClass().getSimpleName(), "Error at health receiving");
                // A parse error drops any rows built so far, so the presenter gets null instead of
                // a partial page.
                history = null;
            }

            callbackedBack.pushHistory(history);
        }

        @Override
        public void failed(Response response) {
            final HealthHistoryTableInteractor receptor = weakReceptor.get();
            if (receptor == null)
                return;

            final HealthHistoryContracts.IPresenter callbackedBack = receptor.weakPresenter.get();

            if (callbackedBack == null)
                return;

            // A failed request reaches the presenter the same way as an unparseable answer.
            callbackedBack.pushHistory(null);
        }
    }

    private void loadArguments() {
        // Read once in the constructor; newInstance in the view stores this key.
        containedChannelId = arguments.getParcelable("channel_id");
    }
}
