package com.alibaba.sdk.android.vod.upload.common;

/** Stand-in for the VOD upload SDK: the state of one queued file. */
public enum UploadStateType {
    INIT, UPLOADING, CANCELED, PAUSING, PAUSED, SUCCESS, FAIlURE, DELETED
}
