/* Stand-in for the VOD upload SDK: one file in the upload queue. */
package com.alibaba.sdk.android.vod.upload.model;

import com.alibaba.sdk.android.vod.upload.common.UploadStateType;

/**
 * Unlike the SDK's, it holds no endpoint, bucket or object name.
 */
public class UploadFileInfo {
    private final String filePath;
    private final VodInfo vodInfo;
    private volatile UploadStateType status = UploadStateType.INIT;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public VodInfo getVodInfo() {
        return vodInfo;
    }

    public UploadStateType getStatus() {
        return status;
    }

    public void setStatus(UploadStateType status) {
        this.status = status;
    }
}
