/*
 * Stand-in for the VOD upload SDK's client: one worker thread uploads the queued files in order, each in parts
 * appended over HTTP to its object at endpoint/bucket/name. In STS mode the endpoint is the region's, unless the
 * system property vod.endpoint.REGION names another.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static com.alibaba.sdk.android.vod.upload.common.UploadStateType.*;

public class VODUploadClientImpl implements VODUploadClient {
    private final List<Job> jobs = new ArrayList<>();
    private VODUploadCallback callback = new VODUploadCallback();
    private String[] sts;
    private String region = "cn-shanghai";
    private String bucket = "vod";
    private long partSize = 1024 * 1024;
    private VodHttpClientConfig config = new VodHttpClientConfig.Builder().build();
    private VodUploadStateType status = VodUploadStateType.INIT;
    private Job current;
    private Thread worker;

    private static class Job {
        UploadFileInfo info;
        String url;
        String expire;
        long offset;
    }

    private static class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The context is ignored here, unlike the SDK, which passes it to the OSS client it builds,
     * whose constructor needs one.
     */
    public VODUploadClientImpl(Context context) {
    }

    @Override
    public synchronized void init(VODUploadCallback callback) {
        this.callback = callback;
        sts = null;
    }

    @Override
    public synchronized void init(String accessKeyId, String accessKeySecret, String securityToken, String expireTime, VODUploadCallback callback) {
        this.callback = callback;
        resumeWithToken(accessKeyId, accessKeySecret, securityToken, expireTime);
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        for (Job job : jobs) {
            if (job.info == info) {
                JSONObject address = decode(uploadAddress);
                String endpoint = address.getString("Endpoint");
                String bucket = address.getString("Bucket");
                String name = address.getString("FileName");
                job.url = endpoint == null || bucket == null || name == null ? null : endpoint + "/" + bucket + "/" + name;
                // Only ExpireUTCTime is read from the auth; its key id, secret and token go
                // unused, where the SDK signs its storage requests with them.
                job.expire = decode(uploadAuth).getString("ExpireUTCTime");
            }
        }
    }

    @Override
    public synchronized void resumeWithAuth(String uploadAuth) {
        if (current != null) {
            current.expire = decode(uploadAuth).getString("ExpireUTCTime");
        }
        notifyAll();
    }

    @Override
    public synchronized void resumeWithToken(String accessKeyId, String accessKeySecret, String securityToken, String expireTime) {
        // Of these four, only the expire time is ever read; the SDK signs each storage request
        // with the key id, secret and token, while this stub sends parts unsigned.
        sts = new String[] {accessKeyId, accessKeySecret, securityToken, expireTime};
        notifyAll();
    }

    @Override
    public synchronized void setRegion(String region) {
        this.region = region;
    }

    @Override
    public synchronized void setStorageLocation(String bucket) {
        this.bucket = bucket;
    }

    @Override
    public synchronized void setVodHttpClientConfig(VodHttpClientConfig config) {
        this.config = config;
    }

    @Override
    public synchronized void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        Job job = new Job();
        job.info = new UploadFileInfo(filePath, vodInfo);
        jobs.add(job);
    }

    @Override
    public synchronized void start() {
        if (status != VodUploadStateType.STARTED) {
            status = VodUploadStateType.STARTED;
            work();
        }
    }

    @Override
    public synchronized void stop() {
        status = VodUploadStateType.STOPED;
        notifyAll();
    }

    @Override
    public synchronized void pause() {
        if (status == VodUploadStateType.STARTED) {
            status = VodUploadStateType.PAUSED;
            if (current != null && current.info.getStatus() == UPLOADING) {
                current.info.setStatus(PAUSING);
            }
            notifyAll();
        }
    }

    @Override
    public synchronized void resume() {
        if (status == VodUploadStateType.PAUSED) {
            status = VodUploadStateType.STARTED;
            work();
        }
    }

    @Override
    public synchronized void cancelFile(int index) {
        jobs.get(index).info.setStatus(CANCELED);
        notifyAll();
    }

    @Override
    public synchronized void resumeFile(int index) {
        UploadFileInfo info = jobs.get(index).info;
        UploadStateType state = info.getStatus();
        if (state == CANCELED || state == PAUSED || state == FAIlURE) {
            info.setStatus(INIT);
            if (status == VodUploadStateType.FINISHED || status == VodUploadStateType.FAIlURE) {
                start();
            }
        }
    }

    @Override
    public synchronized void deleteFile(int index) {
        jobs.get(index).info.setStatus(DELETED);
        notifyAll();
    }

    @Override
    public synchronized void clearFiles() {
        jobs.forEach(job -> job.info.setStatus(DELETED));
        jobs.clear();
        notifyAll();
    }

    @Override
    public synchronized List<UploadFileInfo> listFiles() {
        return jobs.stream().map(job -> job.info).collect(Collectors.toList());
    }

    @Override
    public synchronized VodUploadStateType getStatus() {
        return status;
    }

    /** Starts the worker unless it runs. */
    private void work() {
        if (worker == null) {
            worker = new Thread(this::run);
            worker.start();
        }
    }

    private void run() {
        while (true) {
            Job job = null;
            boolean fresh = false;
            synchronized (this) {
                for (int i = 0; status == VodUploadStateType.STARTED && job == null && i < jobs.size(); i++) {
                    UploadStateType state = jobs.get(i).info.getStatus();
                    if (state == INIT || state == PAUSED) {
                        job = jobs.get(i);
                        fresh = state == INIT;
                    }
                }
                if (job == null) {
                    if (status == VodUploadStateType.STARTED) {
                        boolean failed = jobs.stream().anyMatch(queued -> queued.info.getStatus() == FAIlURE);
                        status = failed ? VodUploadStateType.FAIlURE : VodUploadStateType.FINISHED;
                    }
                    worker = null;
                    return;
                }
                current = job;
                job.info.setStatus(UPLOADING);
                if (fresh) {
                    job.offset = 0;
                    if (sts != null) {
                        // In STS mode the SDK first asks VOD for an upload address and auth, in
                        // the state GETVODAUTH, which this stub never sets; here the address is
                        // built from region, bucket and file name, and the VodInfo is never sent.
                        String endpoint = System.getProperty("vod.endpoint." + region, "https://oss-" + region + ".aliyuncs.com");
                        job.url = endpoint + "/" + bucket + "/" + new File(job.info.getFilePath()).getName();
                    }
                }
            }
            upload(job, fresh);
        }
    }

    private void upload(Job job, boolean fresh) {
        UploadFileInfo info = job.info;
        try {
            if (fresh) {
                callback.onUploadStarted(info);
            }
            File file = new File(info.getFilePath());
            if (job.url == null) {
                throw new Failure("AddressInvalid", "no upload address for " + file);
            }
            if (!file.isFile()) {
                throw new Failure("FileNotExist", file + " does not exist");
            }
            long total = file.length();
            byte[] part = new byte[(int) Math.min(partSize, Math.max(total, 1))];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                do {
                    synchronized (this) {
                        for (boolean told = false; expired(job) && status == VodUploadStateType.STARTED
                                && info.getStatus() == UPLOADING; told = true) {
                            if (told) {
                                wait();
                            } else {
                                callback.onUploadTokenExpired();
                            }
                        }
                        if (info.getStatus() == PAUSING) {
                            info.setStatus(PAUSED);
                        } else if (status == VodUploadStateType.STOPED && info.getStatus() == UPLOADING) {
                            info.setStatus(INIT);
                        }
                        if (info.getStatus() != UPLOADING) {
                            return;
                        }
                    }
                    int n = (int) Math.min(part.length, total - job.offset);
                    in.seek(job.offset);
                    in.readFully(part, 0, n);
                    send(job.url + "?append&position=" + job.offset, part, n);
                    job.offset += n;
                    callback.onUploadProgress(info, job.offset, total);
                } while (job.offset < total);
            }
            info.setStatus(SUCCESS);
            // The result holds only the object's address, unlike the SDK's, which gives the new
            // video's id.
            callback.onUploadSucceed(info, new VodUploadResult(job.url));
        } catch (Exception e) {
            info.setStatus(FAIlURE);
            callback.onUploadFailed(info, e instanceof Failure ? ((Failure) e).code : e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /** Sends one part, trying again up to maxRetryCount times. */
    private void send(String url, byte[] part, int n) throws Failure {
        for (int tries = 0; ; tries++) {
            String code;
            String message;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getSocketTimeout());
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(n);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(part, 0, n);
                }
                code = String.valueOf(connection.getResponseCode());
                message = connection.getResponseMessage();
                connection.disconnect();
                if (code.startsWith("2")) {
                    if (tries > 0) {
                        callback.onUploadRetryResume();
                    }
                    return;
                }
            } catch (IOException e) {
                code = e.getClass().getSimpleName();
                message = e.getMessage();
            }
            if (tries >= config.getMaxRetryCount()) {
                throw new Failure(code, message);
            }
            callback.onUploadRetry(code, message);
        }
    }

    private boolean expired(Job job) {
        String expire = sts != null ? sts[3] : job.expire;
        return expire != null && !expire.isEmpty() && Instant.parse(expire).isBefore(Instant.now());
    }

    /** The JSON object in a Base64 voucher, empty when it holds none. */
    private static JSONObject decode(String base64) {
        try {
            JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
            if (json != null) {
                return json;
            }
        } catch (RuntimeException e) {
            // not a voucher
        }
        return new JSONObject();
    }
}
