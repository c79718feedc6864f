/*
 * Gson model of an OAuth login reply, holding a success flag, the login, whether the account is
 * new, and a key made of two string parts. getOauthKey turns that key into a JSONObject.
 */
package dssl.client.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("login")
    private String login;

    @SerializedName("oauth_key")
    private OauthKey oauthKey;

    @SerializedName("is_registration")
    private boolean isNewUser;

    public boolean isSuccess() {
        return success;
    }

    public String getLogin() {
        return login;
    }

    public JSONObject getOauthKey() {
        return oauthKey.getKey();
    }

    public boolean isNewUser() { return isNewUser; }

    private class OauthKey {
        @SerializedName("d")
        private String d;

        @SerializedName("r")
        private String r;

        public JSONObject getKey() {
            // Builds a new object on every call, and org.json drops a key whose value is null, so
            // a missing d or r is left out. Returning in finally yields the object even if put
            // fails.
            JSONObject obj = new JSONObject();
            try {
                obj.put("d", d);
                obj.put("r", r);
            } catch (JSONException joe) {
                Log.e("GMS", "getKey failed");
            } finally {
                return obj;
            }
        }
    }
}
