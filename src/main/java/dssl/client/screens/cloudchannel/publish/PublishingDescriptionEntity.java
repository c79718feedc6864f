package dssl.client.screens.cloudchannel.publish;

import dssl.client.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a channel is published: the description shown on its public page, the embedded player size
 * and what the public may watch. The cloud's publishing description carries the same keys as the
 * fields; an empty link_guid means the channel has no public link.
 */
public class PublishingDescriptionEntity {
    public int res_x;
    public int res_y;
    public boolean is_active;
    public String title = "";
    public String description = "";
    public String additional_text = "";
    public String additional_link = "";
    public boolean is_allow_archive;
    public boolean is_allow_audio;
    public String link_guid = "";
    public String resource_guid = "";
    /**
     * Asks the cloud for a new public link; only sent, never received.
     */
    public boolean recreate;

    /**
     * Each missing key falls back to its default, so a partial answer still gives an entity. Text
     * that is not a JSON object throws JSONException. recreate stays false.
     */
    public static PublishingDescriptionEntity fromJson(Response response) throws JSONException {
        JSONObject json = new JSONObject(response.received_string);
        PublishingDescriptionEntity entity = new PublishingDescriptionEntity();
        // optInt also takes a number sent as a string, so "640" gives 640; anything else gives 0.
        entity.res_x = json.optInt("res_x", 0);
        entity.res_y = json.optInt("res_y", 0);
        entity.is_active = json.optBoolean("is_active", false);
        entity.title = json.optString("title", "");
        entity.description = json.optString("description", "");
        entity.additional_text = json.optString("additional_text", "");
        entity.additional_link = json.optString("additional_link", "");
        entity.is_allow_archive = json.optBoolean("is_allow_archive", false);
        entity.is_allow_audio = json.optBoolean("is_allow_audio", false);
        entity.link_guid = json.optString("link_guid", "");
        entity.resource_guid = json.optString("resource_guid", "");
        return entity;
    }

    /**
     * link_guid is never sent; the only way to ask for a new link is recreate.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("resource_guid", resource_guid);
        json.put("is_active", is_active);
        json.put("recreate", recreate);
        json.put("title", title);
        json.put("description", description);
        json.put("additional_text", additional_text);
        json.put("additional_link", additional_link);
        json.put("res_x", res_x);
        json.put("res_y", res_y);
        json.put("is_allow_archive", is_allow_archive);
        json.put("is_allow_audio", is_allow_audio);
        return json;
    }
}
