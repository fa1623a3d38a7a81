// Stand-in for Helpshift's ApiConfig: the metadata and contact-us option of a support screen
// (contact-us defaults to ALWAYS).
package com.helpshift.support;

public class ApiConfig {
    final Metadata mMetadata;
    final Support.EnableContactUs mEnableContactUs;

    private ApiConfig(Builder builder) {
        mMetadata = builder.mMetadata;
        mEnableContactUs = builder.mEnableContactUs;
    }

    public static class Builder {
        private Metadata mMetadata = null;
        private Support.EnableContactUs mEnableContactUs = Support.EnableContactUs.ALWAYS;

        public Builder setCustomMetadata(Metadata metadata) {
            mMetadata = metadata;
            return this;
        }

        public Builder setEnableContactUs(Support.EnableContactUs enableContactUs) {
            mEnableContactUs = enableContactUs;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
