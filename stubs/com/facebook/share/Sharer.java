// Stand-in for Facebook's Sharer (the Facebook SDK is not part of this build).
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
