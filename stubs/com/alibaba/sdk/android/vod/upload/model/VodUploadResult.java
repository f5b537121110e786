/* Stand-in for the VOD upload SDK: what a finished upload produced, the stored object's address. */
package com.alibaba.sdk.android.vod.upload.model;

public class VodUploadResult {
    private final String url;

    public VodUploadResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
