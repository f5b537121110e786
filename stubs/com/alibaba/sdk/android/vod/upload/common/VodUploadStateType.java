/* Stand-in for the VOD upload SDK: the state of the upload client. */
package com.alibaba.sdk.android.vod.upload.common;

public enum VodUploadStateType {
    INIT, STARTED, GETVODAUTH, STOPED, PAUSED, FINISHED, FAIlURE
}
