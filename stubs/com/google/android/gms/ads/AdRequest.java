/* Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, pre-20 API; not available). */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request: the test devices it names. */
public final class AdRequest {
    final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
