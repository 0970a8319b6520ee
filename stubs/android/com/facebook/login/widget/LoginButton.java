/*
 * Stand-in for the Facebook SDK's LoginButton: a Button whose tap signs in the identity the
 * settings give (see AccessToken) and reports onError when none is set.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored, unlike the SDK, which requests these permissions at sign-in.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, and onCancel is never called.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken token = AccessToken.signIn();
                if (token == null) {
                    callback.onError(new FacebookException("facebook.id is not set"));
                } else {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
