/* Stand-in for the VOD upload SDK: a queue of files uploaded to cloud storage; expire times are ISO-8601. */
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import java.util.List;

public interface VODUploadClient {
    void init(VODUploadCallback callback);

    void init(String accessKeyId, String accessKeySecret, String securityToken, String expireTime, VODUploadCallback callback);

    /** Base64 JSON: the auth {AccessKeyId, AccessKeySecret, SecurityToken, ExpireUTCTime}, the address {Endpoint, Bucket, FileName}. */
    void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress);

    void resumeWithAuth(String uploadAuth);

    void resumeWithToken(String accessKeyId, String accessKeySecret, String securityToken, String expireTime);

    void setRegion(String region);

    void setStorageLocation(String bucket);

    void setVodHttpClientConfig(VodHttpClientConfig config);

    void setPartSize(long partSize);

    void addFile(String filePath, VodInfo vodInfo);

    void start();

    void stop();

    void pause();

    void resume();

    void cancelFile(int index);

    void resumeFile(int index);

    void deleteFile(int index);

    void clearFiles();

    List<UploadFileInfo> listFiles();

    VodUploadStateType getStatus();
}
