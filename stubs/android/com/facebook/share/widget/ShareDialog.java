/*
 * Stand-in for the Facebook SDK's share dialog: show() logs the shared link (tag "ShareDialog")
 * and reports it to the registered callback as the post id.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String TAG = "ShareDialog";

    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    /**
     * Always true; the SDK answers whether a dialog for that content type can be shown on the
     * device.
     */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareLinkContent content) {
        share(content, mCallback);
    }

    static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        String link = String.valueOf(content.getContentUrl());
        Log.i(TAG, link);
        if (callback != null) {
            callback.onSuccess(new Sharer.Result(link));
        }
    }
}
