package com.bellera.utils;

import android.app.Activity;
import android.content.Intent;

import com.bellera.buyer.MainMenuActivity;

/**
 * The app's main menu as a screen's menu button opens it.
 */
public class MenuPopup {

    private final Activity mActivity;

    public MenuPopup(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        mActivity.startActivity(new Intent(mActivity, MainMenuActivity.class));
    }
}
