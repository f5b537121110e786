/*
 * Exposes an on-demand video upload queue to uni-app JavaScript. init builds one VODUploadClient,
 * empties its queue and routes its events through an OnVodListener to three JS callbacks that stay
 * alive. The other JS methods add files, start, pause, resume, stop, delete and report status on
 * that same client. initStart reads the credential mode from the config: in sts mode the client
 * gets access keys and a token at init, otherwise each file is given the upload auth and address
 * as it starts. Every method uses the shared uploader field, so init must run first.
 */
package com.obronix.plugin.aliyun.videodemand;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 点播 client 模块上传 sdk
 */
public class VideoMandUploadModule extends UniModule {
    /**
     * The one client used by every method. It is assigned only in init, so any call made before
     * init reaches a null field.
     */
    private VODUploadClient uploader;

    /**
     * 初始化方法
     *
     * @param param            初始化配置
     * @param progressCallback 上传进度回调
     * @param statusCallback   上传状态回调
     * @param resultCallback   上传结果回调
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject param, UniJSCallback progressCallback, UniJSCallback statusCallback, UniJSCallback resultCallback) {
        try {
            // Each init call replaces any earlier client with a new one built on the application
            // context. The earlier client's queue and callback are not carried over to the new
            // one.
            uploader = new VODUploadClientImpl(mUniSDKInstance.getContext().getApplicationContext());
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Runs against the new client, so the queue is empty before initStart registers the
        // callback.
        this.clearFiles();
        // The listener turns each SDK event into a JSON message with a numeric status. The codes
        // 101 started, 102 resume, 103 retry and 104 token expired go to statusCallback, and 200
        // success and 400 failure go to resultCallback. Progress goes to progressCallback and
        // carries no status.
        this.initStart(param, new OnVodListener() {
            @Override
            public void onUploadSucceed(UploadFileInfo info, VodUploadResult result) {
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                // Including fileInfo lets the JS side tell which queued file the result belongs
                // to.
                data.put("fileInfo", info);
                data.put("result", result);
                jsonObject.put("status", 200);
                jsonObject.put("data", data);
                jsonObject.put("msg", "success");
                // invoke is the one-shot form of the uni-app callback; a queue has a result for
                // each file, so results use invokeAndKeepAlive like the progress and status events.
                resultCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                // Unlike success, the error message travels in msg, and only the error code sits
                // inside data.
                JSONObject jsonObject  = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("fileInfo", info);
                data.put("code", code);
                jsonObject.put("status", 400);
                jsonObject.put("data", data);
                jsonObject.put("msg", message);
                resultCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                JSONObject data = new JSONObject();
                // Percent as a whole number: the ratio is computed in float, scaled and truncated.
                // For example, 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99 rather than
                // 100.
                data.put("progress", (int) (uploadedSize * 1.0f / totalSize * 100));
                data.put("current", uploadedSize);
                data.put("size", totalSize);
                // Sent on every progress event; the JSON holds raw byte counts next to the percent
                // so the JS side can show either.
                progressCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onUploadTokenExpired() {
                // Only notifies JS. JS is expected to answer by calling updateToken, which passes
                // fresh credentials to the client's resume methods.
                JSONObject data = new JSONObject();
                data.put("status", 104);
                // Here data is an empty string, not an object as in the started and retry
                // messages.
                data.put("data", "");
                data.put("msg", "tokenExpired");
                statusCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // The retry code goes inside data, and the SDK message goes in msg.
                JSONObject data = new JSONObject();
                data.put("code", code);
                JSONObject jsonObject  = new JSONObject();
                jsonObject.put("status", 103);
                jsonObject.put("data", data);
                jsonObject.put("msg", message);
                statusCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onUploadRetryResume() {
                JSONObject data = new JSONObject();
                data.put("status", 102);
                data.put("data", "");
                data.put("msg", "resume");
                statusCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onUploadStarted(UploadFileInfo info) {
                // The started message is emitted from initStart's callback after per-file
                // credentials have been set.
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("fileInfo", info);
                jsonObject.put("status", 101);
                jsonObject.put("data", data);
                jsonObject.put("msg", "started");
                statusCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * 点播核心客户端初始化
     *
     * @param jsonObject    初始化配置
     * @param onVodListener 上传事件监听
     */
    public void initStart(JSONObject jsonObject, final OnVodListener onVodListener) {
        // Any type other than "sts", including a missing key, takes the voucher path. That path
        // relies on uploadAuth and uploadAddress instead of access keys.
        String type = "voucher";
        if (jsonObject.containsKey("type")) {
            type = jsonObject.getString("type");
        }

        // Missing credential keys default to empty strings. Only the fields belonging to the
        // chosen mode are used further down.
        String accessKeyId = "";
        if (jsonObject.containsKey("accessKeyId")) {
            accessKeyId = jsonObject.getString("accessKeyId");
        }
        String accessKeySecret = "";
        if (jsonObject.containsKey("accessKeySecret")) {
            accessKeySecret = jsonObject.getString("accessKeySecret");
        }
        String secretToken = "";
        if (jsonObject.containsKey("secretToken")) {
            secretToken = jsonObject.getString("secretToken");
        }
        String expireTime = "";
        if (jsonObject.containsKey("expireTime")) {
            expireTime = jsonObject.getString("expireTime");
        }
        String uploadAuth = "";
        if (jsonObject.containsKey("uploadAuth")) {
            uploadAuth = jsonObject.getString("uploadAuth");
        }
        String uploadAddress = "";
        if (jsonObject.containsKey("uploadAddress")) {
            uploadAddress = jsonObject.getString("uploadAddress");
        }

        // Copies for the anonymous callback, which can only capture effectively final locals. type
        // is reassigned above, so it cannot be captured directly.
        String finalType = type;
        String finalUploadAuth = uploadAuth;
        String finalUploadAddress = uploadAddress;

        // Forwards each SDK event unchanged to onVodListener, except that onUploadStarted first
        // sets per-file credentials.
        VODUploadCallback callback = new VODUploadCallback() {
            /**
             * 上传成功
             */
            @Override
            public void onUploadSucceed(UploadFileInfo info, VodUploadResult result) {
                onVodListener.onUploadSucceed(info, result);
            }

            /**
             * 上传失败
             */
            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                onVodListener.onUploadFailed(info, code, message);
            }

            /**
             * 上传进度
             */
            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                onVodListener.onUploadProgress(info, uploadedSize, totalSize);
            }

            /**
             * token过期
             */
            @Override
            public void onUploadTokenExpired() {
                onVodListener.onUploadTokenExpired();
            }

            /**
             * 重新上传
             */
            @Override
            public void onUploadRetry(String code, String message) {
                onVodListener.onUploadRetry(code, message);
            }

            /**
             * 重新上传成功
             */
            @Override
            public void onUploadRetryResume() {
                onVodListener.onUploadRetryResume();
            }

            /**
             * 上传开始
             */
            @Override
            public void onUploadStarted(UploadFileInfo info) {
                // In voucher mode the client was initialised without keys, so each file gets the
                // uploadAuth and uploadAddress from init just before it goes out. The same pair is
                // applied to every file in the queue; in sts mode the keys passed to init are used
                // instead.
                if (!finalType.equals("sts")) {
                    uploader.setUploadAuthAndAddress(info, finalUploadAuth, finalUploadAddress);
                }
                // The listener is told only after the credentials are set.
                onVodListener.onUploadStarted(info);
            }
        };

        // The mode picked here must match what later updateToken calls send, since updateToken
        // branches on type in the same way.
        if (type.equals("sts")) {
            uploader.init(accessKeyId, accessKeySecret, secretToken, expireTime, callback);
        } else {
            uploader.init(callback);
        }
        // Optional settings are applied after init. Keys that are left out leave those settings
        // untouched on the client.
        if (jsonObject.containsKey("region")) {
            setRegion(jsonObject.getString("region"));
        }
        if (jsonObject.containsKey("bucket")) {
            setBucket(jsonObject.getString("bucket"));
        }
        if (jsonObject.containsKey("vodHttpConfig")) {
            setVodHttpClientConfig(jsonObject.getJSONObject("vodHttpConfig"));
        }
        if (jsonObject.containsKey("partSize")) {
            setPartSize(jsonObject.getIntValue("partSize"));
        }

    }

    /**
     * 设置上传token
     */
    @UniJSMethod(uiThread = false)
    public void updateToken(JSONObject jsonObject) {
        // Reads the same credential keys as initStart. JS should send the same type it used for
        // init.
        String type = "voucher";
        if (jsonObject.containsKey("type")) {
            type = jsonObject.getString("type");
        }
        String accessKeyId = "";
        if (jsonObject.containsKey("accessKeyId")) {
            accessKeyId = jsonObject.getString("accessKeyId");
        }
        String accessKeySecret = "";
        if (jsonObject.containsKey("accessKeySecret")) {
            accessKeySecret = jsonObject.getString("accessKeySecret");
        }
        String secretToken = "";
        if (jsonObject.containsKey("secretToken")) {
            secretToken = jsonObject.getString("secretToken");
        }
        String expireTime = "";
        if (jsonObject.containsKey("expireTime")) {
            expireTime = jsonObject.getString("expireTime");
        }
        String uploadAuth = "";
        if (jsonObject.containsKey("uploadAuth")) {
            uploadAuth = jsonObject.getString("uploadAuth");
        }
        // sts passes a new key pair, token and expiry to resumeWithToken. Any other type passes
        // only uploadAuth to resumeWithAuth; no uploadAddress is read here.
        if (type.equals("sts")) {
            uploader.resumeWithToken(accessKeyId, accessKeySecret, secretToken, expireTime);
        } else {
            uploader.resumeWithAuth(uploadAuth);
        }
    }

    /**
     * 设置上传区域
     */
    public void setRegion(String region) {
        uploader.setRegion(region);
    }

    /**
     * 设置上传存储bucket
     */
    public void setBucket(String bucket) {
        uploader.setStorageLocation(bucket);
    }

    /**
     * 设置上传存储模块配置
     */
    public void setVodHttpClientConfig(JSONObject jsonObject) {
        // Each value falls back on its own when its key is missing: 5 retries and 15000 for both
        // timeouts. For example, {"connect": 30000} keeps 5 retries and a socket timeout of 15000.
        int maxRetryCount = 5;
        if (jsonObject.containsKey("maxRetry")) {
            maxRetryCount = jsonObject.getIntValue("maxRetry");
        }
        int connectionTimeout = 15000;
        if (jsonObject.containsKey("connect")) {
            connectionTimeout = jsonObject.getIntValue("connect");
        }
        int socketTimeout = 15000;
        if (jsonObject.containsKey("socket")) {
            socketTimeout = jsonObject.getIntValue("socket");
        }
        uploader.setVodHttpClientConfig(new VodHttpClientConfig.Builder()
                .setMaxRetryCount(maxRetryCount)//设置最大重试次数
                .setConnectionTimeout(connectionTimeout)//设置链接超时
                .setSocketTimeout(socketTimeout)//设置超时时间
                .build());
    }

    /**
     * 设置每块大小
     */
    public void setPartSize(long partSize) {
        uploader.setPartSize(partSize);
    }

    /**
     * 添加上传文件
     */
    @UniJSMethod(uiThread = false)
    public void addFile(JSONObject jsonObject) {
        // filePath defaults to an empty string when absent. title, desc, cateId and tags are set
        // only when their keys are present.
        VodInfo vodInfo = new VodInfo();
        String filePath = "";
        if (jsonObject.containsKey("filePath")) {
            filePath = jsonObject.getString("filePath");
        }
        if (jsonObject.containsKey("title")) {
            vodInfo.setTitle(jsonObject.getString("title"));
        }
        if (jsonObject.containsKey("desc")) {
            vodInfo.setDesc(jsonObject.getString("desc"));
        }
        if (jsonObject.containsKey("cateId")) {
            vodInfo.setCateId(jsonObject.getIntValue("cateId"));
        }
        if (jsonObject.containsKey("tags")) {
            // tags arrives as one string and becomes a one-element list. A value like "a,b" is
            // therefore sent as a single tag and not split.
            vodInfo.setTags(Collections.singletonList(jsonObject.getString("tags")));
        }
        // The integer indices taken by pause, resume, stop, deleteFile and getStatus address files
        // in this queue.
        uploader.addFile(filePath, vodInfo);
    }

    /**
     * 开始所有任务
     */
    @UniJSMethod(uiThread = false)
    public void start() {
        uploader.start();
    }

    /**
     * 暂停任务
     */
    @UniJSMethod(uiThread = false)
    public void pause(int... num) {
        // With no argument or an empty one, index 0 is targeted, and only the first value is used;
        // pause(2, 5) acts on index 2. resume, stop and getStatus pick their index the same way.
        int listKey = 0;
        if (num != null && num.length != 0) {
            listKey = num[0];
        }
        // Acts on one file through cancelFile, while pauseAll uses the client-wide pause.
        uploader.cancelFile(listKey);
    }

    /**
     * 暂停所有任务
     */
    @UniJSMethod(uiThread = false)
    public void pauseAll() {
        uploader.pause();
    }

    /**
     * 重启任务
     */
    @UniJSMethod(uiThread = false)
    public void resume(int... num) {
        int listKey = 0;
        if (num != null && num.length != 0) {
            listKey = num[0];
        }
        // Resumes the single file at the index chosen as in pause; resumeAll resumes the whole
        // client.
        uploader.resumeFile(listKey);
    }

    /**
     * 重启所有任务
     */
    @UniJSMethod(uiThread = false)
    public void resumeAll() {
        uploader.resume();
    }

    /**
     * 停止任务
     */
    @UniJSMethod(uiThread = false)
    public void stop(int... num) {
        int listKey = 0;
        if (num != null && num.length != 0) {
            listKey = num[0];
        }
        // A single stop goes through deleteFile, the same call deleteFile(num) makes with an
        // explicit index. stopAll stops the whole client instead.
        uploader.deleteFile(listKey);
    }

    /**
     * 停止所有任务
     */
    @UniJSMethod(uiThread = false)
    public void stopAll() {
        uploader.stop();
    }

    /**
     * 删除任务
     */
    @UniJSMethod(uiThread = false)
    public void deleteFile(int num) {
        uploader.deleteFile(num);
    }

    /**
     * 清空任务
     */
    @UniJSMethod(uiThread = false)
    public void clearFiles() {
        // Also called by init right after the client is created, so a fresh init starts with no
        // queued files.
        uploader.clearFiles();
    }

    /**
     * 查询任务列表
     */
    @UniJSMethod(uiThread = false)
    public List<UploadFileInfo> listFiles() {
        // Starts with an empty list so that an exception from the client yields an empty list
        // instead of propagating. getStatus relies on this for its size check.
        List<UploadFileInfo> fileInfos = new ArrayList<>();
        try {
            fileInfos = uploader.listFiles();
        } catch (Exception e) {

        }
        return fileInfos;
    }

    /**
     * 所有任务状态类型
     * UploadStateType
     * init: 初始状态
     * uploading: 文件上传中
     * canceled: 文件上传取消
     * pausing: 文件上传暂停中
     * paused: 文件上传暂停
     * success: 文件上传成功
     * failure: 文件上传失败
     * deleted: 文件上传删除
     * VodUploadStateType
     * init: 初始状态
     * started: 已开始
     * getvodauth: 获取上传权限
     * stoped: 已停止
     * paused: 已暂停
     * finished: 完成
     * failure: 失败
     */

    /**
     * 获取单个任务状态
     */
    @UniJSMethod(uiThread = false)
    public String getStatus(int... num) {
        // Reads the whole list and picks one entry, using the same index rule as pause.
        List<UploadFileInfo> fileInfos = listFiles();
        String status = "error";
        Log.i("TAG", "getAStatus: " + num);
        int listKey = 0;
        if (num != null && num.length != 0) {
            listKey = num[0];
        }
        // An empty list, or an index at or past its end, leaves the result as "error". With two
        // files, getStatus(2) returns "error", and a state matched by no branch below also stays
        // "error".
        if (fileInfos.size() > listKey) {
            UploadFileInfo info = fileInfos.get(listKey);
            // Maps each UploadStateType to the lower-case name listed in the comment above;
            // PAUSING, for example, becomes "pausing".
            if (info.getStatus() == UploadStateType.INIT) {
                status = "init";
            } else if (info.getStatus() == UploadStateType.UPLOADING) {
                status = "uploading";
            } else if (info.getStatus() == UploadStateType.CANCELED) {
                status = "canceled";
            } else if (info.getStatus() == UploadStateType.PAUSED) {
                status = "paused";
            } else if (info.getStatus() == UploadStateType.SUCCESS) {
                status = "success";
            } else if (info.getStatus() == UploadStateType.PAUSING) {
                status = "pausing";
            } else if (info.getStatus() == UploadStateType.DELETED) {
                status = "deleted";
            } else if (info.getStatus() == UploadStateType.FAIlURE) {
                status = "failure";
            }
        }
        return status;
    }

    /**
     * 获取所有任务状态
     */
    @UniJSMethod(uiThread = false)
    public String getAllStatus() {
        String status = "error";
        try {
            // Reads the whole-client state on each branch. Any exception, or a state matched by no
            // branch, returns "error".
            if (uploader.getStatus() == VodUploadStateType.INIT) {
                status = "init";
            } else if (uploader.getStatus() == VodUploadStateType.STARTED) {
                status = "started";
            } else if (uploader.getStatus() == VodUploadStateType.GETVODAUTH) {
                status = "getvodauth";
            } else if (uploader.getStatus() == VodUploadStateType.STOPED) {
                status = "stoped";
            } else if (uploader.getStatus() == VodUploadStateType.PAUSED) {
                status = "paused";
            } else if (uploader.getStatus() == VodUploadStateType.FINISHED) {
                status = "finished";
            } else if (uploader.getStatus() == VodUploadStateType.FAIlURE) {
                status = "failure";
            }
        } catch (Exception e) {

        }
        return status;
    }

    /**
     * 判断是否为空
     */
    public static boolean isJsonArrayEmpty(JSONArray jsonArray) {
        // Null counts as empty for both collection helpers, so callers need no separate null
        // check.
        return jsonArray == null || jsonArray.isEmpty();
    }

    public static boolean isJsonObjectEmpty(JSONObject jsonObject) {
        return jsonObject == null || jsonObject.isEmpty();
    }

    public static boolean isStrEmpty(String str) {
        // Strings made only of whitespace also count as empty, so "  " returns true.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    public static boolean isIntEmpty(int i) {
        // Zero counts as the empty int value, so a real 0 cannot be told apart from an unset one.
        return i == 0;
    }

    /**
     * 点播core初始化返回数据接口
     */
    public interface OnVodListener {
        // 上传成功回调。参数 info为上传文件描述。result为上传成功的结果。
        void onUploadSucceed(UploadFileInfo info, VodUploadResult result);

        // 上传失败回调。参数 info为上传文件描述。code为错误类型，message为错误信息
        void onUploadFailed(UploadFileInfo info, String code, String message);

        // 上传进度回调。参数 info为上传文件描述。uploadedSize表示已上传的大小（相对于当前文件而言），totalSize为当前文件的总大小。
        void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize);

        // 上传凭证超时回调。
        void onUploadTokenExpired();

        // 上传重试回调。
        void onUploadRetry(String code, String message);

        // 上传重试成功回调。
        void onUploadRetryResume();

        // 开始上传回调。参数 info为上传文件描述
        void onUploadStarted(UploadFileInfo info);
    }

}
