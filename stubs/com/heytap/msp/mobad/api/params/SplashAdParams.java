// Stand-in for the OPPO ad SDK's SplashAdParams: only the members this project calls. The splash ad
// stand-in fetches nothing, so the values are not kept.
package com.heytap.msp.mobad.api.params;

public class SplashAdParams {
    public static class Builder {
        /**
         * The value is dropped; the SDK keeps it.
         */
        public Builder setFetchTimeout(long fetchTimeout) {
            return this;
        }

        public Builder setShowPreLoadPage(boolean showPreLoadPage) {
            return this;
        }

        public SplashAdParams build() {
            return new SplashAdParams();
        }
    }
}
