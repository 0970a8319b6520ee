/*
 * Stand-in for the Facebook SDK's Graph requests: "me" answers the signed-in identity's JSON,
 * the friends request an empty array. Callbacks run on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final Runnable mRequest;

    private GraphRequest(Runnable request) {
        mRequest = request;
    }

    public static GraphRequest newMeRequest(final AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(new Runnable() {
            @Override
            public void run() {
                // The response is empty, unlike the SDK's, which carries the raw reply and any
                // error.
                callback.onCompleted(accessToken.getUser(), new GraphResponse());
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new JSONArray(), new GraphResponse());
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(mRequest);
    }
}
