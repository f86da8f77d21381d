/*
 * Stand-in for the ad SDK's mediation options (MediationAdSlot): keeps the extra values it is
 * given; the placeholder ads do not read them.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public class MediationAdSlot {

    private final Map<String, Object> extras = new HashMap<>();

    private MediationAdSlot() {
    }

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setExtraObject(String key, Object value) {
            slot.extras.put(key, value);
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
