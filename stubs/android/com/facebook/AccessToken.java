/*
 * Stand-in for the Facebook SDK's access token: the signed-in identity, read from the settings
 * facebook.id, facebook.name and facebook.email (system properties).
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {

    private static AccessToken sCurrent;

    private final JSONObject mUser;

    private AccessToken(JSONObject user) {
        mUser = user;
    }

    /** The identity the settings give, or null when facebook.id is not set. */
    public static AccessToken signIn() {
        String id = System.getProperty("facebook.id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", id);
            user.put("name", System.getProperty("facebook.name", ""));
            user.put("email", System.getProperty("facebook.email", ""));
            sCurrent = new AccessToken(user);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return sCurrent;
    }

    public static void signOut() {
        sCurrent = null;
    }

    JSONObject getUser() {
        return mUser;
    }
}
