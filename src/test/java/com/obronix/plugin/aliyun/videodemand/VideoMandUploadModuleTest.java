package com.obronix.plugin.aliyun.videodemand;

import static com.obronix.plugin.aliyun.videodemand.UniRuntime.json;
import static com.obronix.plugin.aliyun.videodemand.UniRuntime.voucher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class VideoMandUploadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private volatile Consumer<JSONObject> onProgress = progress -> { };
    private StorageServer storage;
    private VideoMandUploadModule module;

    @Before
    public void setUp() throws Exception {
        storage = new StorageServer(folder.newFolder("storage"));
        System.setProperty("vod.endpoint.cn-shanghai", storage.endpoint());
        module = (VideoMandUploadModule) UniRuntime.module("VideoMandUploadModule");
    }

    @After
    public void tearDown() {
        storage.stop();
    }

    private void init(JSONObject param) {
        module.init(param, UniRuntime.function(progress -> {
            events.add(progress);
            onProgress.accept(progress);
        }), UniRuntime.function(events::add), UniRuntime.function(events::add));
    }

    private String auth(Instant expire) {
        return voucher("AccessKeyId", "id", "AccessKeySecret", "secret", "SecurityToken", "token", "ExpireUTCTime", expire.toString());
    }

    private File video(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile();
    }

    private JSONObject next() throws InterruptedException {
        JSONObject event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", event);
        return event;
    }

    private void assertStored(File video, String bucket, String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(storage.object(bucket, name).toPath()));
    }

    @Test
    public void registeredClassIsTheModule() {
        assertNotNull(module);
    }

    @Test
    public void voucherUploadStoresTheFileAndReportsToJavaScript() throws Exception {
        File video = video("a.mp4", 3000);
        init(json("uploadAuth", auth(Instant.now().plusSeconds(600)),
                "uploadAddress", voucher("Endpoint", storage.endpoint(), "Bucket", "in", "FileName", "v/a.mp4")));
        module.addFile(json("filePath", video.getPath(), "title", "a"));
        assertEquals("init", module.getStatus(0));
        module.start();
        JSONObject started = next();
        assertEquals(101, started.getIntValue("status"));
        assertEquals(video.getPath(), started.getJSONObject("data").getJSONObject("fileInfo").getString("filePath"));
        assertEquals(JSON.parseObject("{progress:100,current:3000,size:3000}"), next());
        JSONObject result = next();
        assertEquals(200, result.getIntValue("status"));
        assertEquals(storage.endpoint() + "/in/v/a.mp4", result.getJSONObject("data").getJSONObject("result").getString("url"));
        assertEquals("a", result.getJSONObject("data").getJSONObject("fileInfo").getJSONObject("vodInfo").getString("title"));
        assertStored(video, "in", "v/a.mp4");
    }

    @Test
    public void failedUploadsAreReportedAs400() throws Exception {
        init(json("uploadAuth", auth(Instant.now().plusSeconds(600)),
                "uploadAddress", voucher("Endpoint", storage.endpoint(), "Bucket", "in", "FileName", "b.mp4")));
        module.addFile(json("filePath", new File(folder.getRoot(), "missing.mp4").getPath()));
        module.start();
        assertEquals(101, next().getIntValue("status"));
        JSONObject missingFile = next();
        assertEquals(400, missingFile.getIntValue("status"));
        assertEquals("FileNotExist", missingFile.getJSONObject("data").getString("code"));

        init(json());
        module.addFile(json("filePath", video("b.mp4", 10).getPath()));
        module.start();
        assertEquals(101, next().getIntValue("status"));
        assertEquals("AddressInvalid", next().getJSONObject("data").getString("code"));
    }
}
