/* Stand-in for the VOD upload SDK: the state of one queued file. */
package com.alibaba.sdk.android.vod.upload.common;

public enum UploadStateType {
    INIT, UPLOADING, CANCELED, PAUSING, PAUSED, SUCCESS, FAIlURE, DELETED
}
