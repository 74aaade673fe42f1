// Stand-in for Google Analytics' HitBuilders: the analytics library is not served here, so a hit is
// a plain map of Measurement Protocol parameters (t hit type, ec/ea/el event category, action and
// label) that Tracker logs.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private String category;
        private String action;
        private String label;

        public EventBuilder() {
        }

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public EventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("t", "event");
            if (category != null) {
                hit.put("ec", category);
            }
            if (action != null) {
                hit.put("ea", action);
            }
            if (label != null) {
                hit.put("el", label);
            }
            return hit;
        }
    }
}
