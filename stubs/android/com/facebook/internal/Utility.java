/*
 * Stand-in for the Facebook SDK's Utility: clearing cookies and caches forgets the signed-in
 * identity.
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.AccessToken;

public class Utility {

    public static void clearFacebookCookies(Context context) {
        AccessToken.signOut();
    }

    /**
     * Empty; the SDK clears its caches here.
     */
    public static void clearCaches(Context context) {
    }
}
