/*
 * Stand-in for Google Analytics' hit builders: an event hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            // Plain keys and no hit type; the library's map uses &ec, &ea, &el and &t=event.
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
