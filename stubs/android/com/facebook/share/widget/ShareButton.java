/*
 * Stand-in for the Facebook SDK's ShareButton: a Button whose tap shares its content as
 * ShareDialog does.
 */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {

    private ShareLinkContent mContent;
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContent != null) {
                    ShareDialog.share(mContent, mCallback);
                }
            }
        });
    }

    public void setShareContent(ShareLinkContent content) {
        mContent = content;
    }

    /**
     * The manager is ignored and the callback fires straight from the tap; the SDK reports through
     * the activity results the manager receives.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }
}
