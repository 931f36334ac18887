// Stand-in for Facebook's ShareVideoContent (the Facebook SDK is not part of this build).
package com.facebook.share.model;

public class ShareVideoContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
