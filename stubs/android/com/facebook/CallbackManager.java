/*
 * Stand-in for the Facebook SDK's CallbackManager (sign-in and sharing service). Results reach
 * the stand-in's callbacks directly, so onActivityResult has nothing to hand on.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike the SDK, which handles its own results here.
                    return false;
                }
            };
        }
    }
}
