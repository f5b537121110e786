/*
 * Drives the upload module through its JavaScript-facing methods against a local storage server,
 * and checks both the callbacks it sends and the bytes that end up stored. Every test gets a fresh
 * server in a temporary folder and a module built from the plugin registry. init wires the three
 * callbacks into one queue, which until drains and renders as a short trace such as "101 p25 200".
 * Tests steer an upload mid-flight by swapping onProgress, which runs on the upload thread before
 * the event is queued, and await polls for states that settle asynchronously.
 */
package com.obronix.plugin.aliyun.videodemand;

import static com.obronix.plugin.aliyun.videodemand.UniRuntime.*;
import static com.obronix.plugin.aliyun.videodemand.VideoMandUploadModule.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class VideoMandUploadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Progress, status and result callbacks all land here in the order the module sends them; the
     * upload thread fills the queue and the test thread drains it.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final Instant later = Instant.now().plusSeconds(600);
    /**
     * Volatile because tests replace it from the test thread and also from inside itself on the
     * upload thread.
     */
    private volatile Consumer<JSONObject> onProgress = progress -> { };
    /**
     * The event that ended the last until call, kept so a test can inspect its data.
     */
    private JSONObject last;
    private StorageServer storage;
    private VideoMandUploadModule module;

    @Before
    public void setUp() throws Exception {
        storage = new StorageServer(folder.newFolder("storage"));
        // Points the default cn-shanghai endpoint at the local server, so STS uploads that set no
        // region land there.
        System.setProperty("vod.endpoint.cn-shanghai", storage.endpoint());
        // the registered class is the module
        module = (VideoMandUploadModule) UniRuntime.module("VideoMandUploadModule");
    }

    @After
    public void tearDown() {
        storage.stop();
    }

    private void init(JSONObject param, File... files) {
        module.init(param, UniRuntime.function(progress -> {
            // The hook runs before the event is queued, so any pause or stop it triggers happens
            // before the test sees that progress.
            onProgress.accept(progress);
            events.add(progress);
        }), UniRuntime.function(events::add), UniRuntime.function(events::add));
        for (File file : files) {
            // Files added here carry only a path, so their video info stays empty.
            module.addFile(json("filePath", file.getPath()));
        }
    }

    private File video(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content the same each time for a given size.
        new Random(size).nextBytes(bytes);
        return Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile();
    }

    /** The callbacks up to one of this status (0: progress), as "p" + progress, status or status:code. */
    private String until(int status) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        do {
            // Each wait is capped at ten seconds; on a timeout the assertion message shows the
            // trace so far.
            last = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(seen.toString(), last);
            Object data = last.get("data");
            // A data object with a code adds that code after a colon, so a failure with code
            // FileNotExist reads 400:FileNotExist.
            String code = data instanceof JSONObject && ((JSONObject) data).containsKey("code") ? ":" + ((JSONObject) data).get("code") : "";
            seen.append(' ').append(last.containsKey("progress") ? "p" + last.get("progress") : last.get("status") + code);
        } while (last.getIntValue("status") != status);
        return seen.substring(1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 checks 20 ms apart, about ten seconds, before the final assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertStored(File video, String bucket, String name) throws Exception {
        // Files.mismatch returns -1 only when both files have the same bytes and the same length.
        assertEquals(-1, Files.mismatch(video.toPath(), storage.object(bucket, name).toPath()));
    }

    @Test
    public void voucherUploadStoresTheFileAndReportsToJavaScript() throws Exception {
        File video = video("a.mp4", 3000);
        init(json("uploadAuth", auth(later), "uploadAddress", voucher("Endpoint", storage.endpoint(), "Bucket", "in", "FileName", "v/a.mp4")));
        module.addFile(json("filePath", video.getPath(), "title", "a"));
        module.start();
        // 3000 bytes fit in one part of the default part size, so a single progress event of 100
        // lies between start and success.
        assertEquals("101 p100 200", until(200));
        assertEquals(JSON.parseObject("{fileInfo:{filePath:'" + video + "',status:'SUCCESS',vodInfo:{title:'a'}},result:{url:'"
                + storage.endpoint() + "/in/v/a.mp4'}}"), last.getJSONObject("data"));
        assertStored(video, "in", "v/a.mp4");
    }

    @Test
    public void failedUploadsAreReportedAs400() throws Exception {
        String address = voucher("Endpoint", storage.endpoint(), "Bucket", "in", "FileName", "a.mp4");
        init(json("uploadAuth", auth(later), "uploadAddress", address), new File(folder.getRoot(), "missing.mp4"));
        module.start();
        assertEquals("101 400:FileNotExist", until(400));
        // Re-initialising the same module without a voucher leaves the added file with no address,
        // so it fails before any byte is sent.
        init(json(), video("a.mp4", 10));
        module.start();
        assertEquals("101 400:AddressInvalid", until(400));
    }

    @Test
    public void stsModeStoresEachFileUnderItsName() throws Exception {
        File a = video("a.mp4", 2000);
        File b = video("b.mp4", 3000);
        // STS mode gives no per-file address, so each file goes to the default bucket vod under
        // its own file name.
        init(sts(later), a, b);
        module.start();
        assertEquals("101 p100 200 101 p100 200", until(200) + " " + until(200));
        assertStored(a, "vod", "a.mp4");
        assertStored(b, "vod", "b.mp4");
    }

    @Test
    public void settingsChangeWhereAndHowFilesAreUploadedAndRetried() throws Exception {
        // The default region's endpoint is made unreachable, so the upload can succeed only if the
        // region setting cn-beijing takes effect.
        System.setProperty("vod.endpoint.cn-shanghai", "http://127.0.0.1:1");
        System.setProperty("vod.endpoint.cn-beijing", storage.endpoint());
        File a = video("a.mp4", 2500);
        init(sts(later).fluentPut("region", "cn-beijing").fluentPut("bucket", "videos").fluentPut("partSize", 1000)
                .fluentPut("vodHttpConfig", json("maxRetry", 1)), a);
        // With maxRetry 1, two failures use up the single retry: the first gives the retry status
        // 103:500 and the second fails the file as 400:500.
        storage.failNext(2);
        module.start();
        assertEquals("101 103:500 400:500", until(400));
        storage.failNext(1);
        // The restarted upload fails once more and then recovers, which adds 102 after the retry;
        // 2500 bytes in parts of 1000, 1000 and 500 report 40, 80 and 100.
        module.resume(0);
        assertEquals("101 103:500 102 p40 p80 p100 200", until(200));
        assertStored(a, "videos", "a.mp4");
    }

    @Test
    public void anExpiredCredentialIsReportedAndRenewed() throws Exception {
        File a = video("a.mp4", 10);
        String address = voucher("Endpoint", storage.endpoint(), "Bucket", "in", "FileName", "a.mp4");
        // The credential expired a second ago, so the client reports 104 and waits instead of
        // sending.
        init(json("uploadAuth", auth(Instant.now().minusSeconds(1)), "uploadAddress", address), a);
        module.start();
        assertEquals("101 104", until(104));
        // While it waits for a new credential the file still counts as uploading, and nothing is
        // stored yet.
        assertEquals("uploading", module.getStatus(0));
        assertFalse(storage.object("in", "a.mp4").exists());
        module.updateToken(json("uploadAuth", auth(later)));
        // The renewed upload carries on with the same file, so no second 101 comes before the
        // progress.
        assertEquals("p100 200", until(200));

        // The same check in STS mode, where the expiry comes from the keys given to init and is
        // renewed by updateToken.
        init(sts(Instant.now().minusSeconds(1)), a);
        module.start();
        assertEquals("101 104", until(104));
        module.updateToken(sts(later));
        assertEquals("p100 200", until(200));
    }

    @Test
    public void pauseCancelsOneFileAndResumeUploadsItAgain() throws Exception {
        File a = video("a.mp4", 4000);
        init(sts(later).fluentPut("partSize", 1000), a);
        // Pausing from the first progress callback stops the 4000-byte file after its first
        // 1000-byte part.
        onProgress = progress -> module.pause();
        module.start();
        assertEquals("101 p25", until(0));
        await(() -> module.getAllStatus().equals("finished"));
        // Pausing a single file leaves it canceled and lets the rest of the queue finish.
        assertEquals("canceled", module.getStatus(0));
        onProgress = progress -> { };
        module.resume();
        // until(0) already took the first start, so this whole trace is new: a fresh 101 and p25
        // show the upload restarting from its first part.
        assertEquals("101 p25 p50 p75 p100 200", until(200));
        assertStored(a, "vod", "a.mp4");
    }

    @Test
    public void pauseAllHoldsTheQueueAndResumeAllGoesOnWhereItStopped() throws Exception {
        File a = video("a.mp4", 4000);
        init(sts(later).fluentPut("partSize", 1000), a);
        onProgress = progress -> {
            // The hook removes itself first, so pauseAll runs only once, on the first progress.
            onProgress = p -> { };
            module.pauseAll();
        };
        module.start();
        await(() -> module.getStatus(0).equals("paused"));
        assertEquals("paused", module.getAllStatus());
        module.resumeAll();
        // The first 101 and p25 are still queued because until was not called after the pause; the
        // rest carries on at p50 with no second 101, so the upload resumed at its second part.
        assertEquals("101 p25 p50 p75 p100 200", until(200));
        assertStored(a, "vod", "a.mp4");
    }

    @Test
    public void stopDeleteAndClearTakeFilesOutOfTheQueue() throws Exception {
        init(sts(later).fluentPut("partSize", 1000), video("a.mp4", 4000), video("b.mp4", 10), video("c.mp4", 10));
        // Stopping one file and deleting another both mark them deleted, so only a.mp4 gets
        // uploaded.
        module.stop(1);
        module.deleteFile(2);
        assertEquals("deleted", module.getStatus(1));
        assertEquals("deleted", module.getStatus(2));
        onProgress = progress -> {
            onProgress = p -> { };
            module.stopAll();
        };
        module.start();
        assertEquals("101 p25", until(0));
        // stopAll makes the overall status stoped at once, while the file returns to init only
        // when the upload thread next checks, hence the await.
        assertEquals("stoped", module.getAllStatus());
        await(() -> module.getStatus(0).equals("init"));
        module.start();
        // Starting again sends a.mp4 from its first part, hence the second 101 and p25.
        assertEquals("101 p25 p50 p75 p100 200", until(200));
        await(() -> module.getAllStatus().equals("finished"));
        // The deleted files were never uploaded.
        assertFalse(storage.object("vod", "b.mp4").exists() || storage.object("vod", "c.mp4").exists());
        module.clearFiles();
        assertTrue(module.listFiles().isEmpty());
    }

    @Test
    public void listAndStatusShowTheQueue() throws Exception {
        File a = video("a.mp4", 10);
        init(sts(later));
        // cateId and tags travel as video info; the expected listing shows tags as a one-element
        // list that holds the whole string.
        module.addFile(json("filePath", a.getPath(), "title", "t", "desc", "d", "cateId", 7, "tags", "x,y"));
        module.addFile(json("filePath", "missing.mp4"));
        assertEquals(JSON.parseArray("[{filePath:'" + a + "',status:'INIT',vodInfo:{title:'t',desc:'d',cateId:7,tags:['x,y']}},"
                + "{filePath:'missing.mp4',status:'INIT',vodInfo:{}}]"), JSON.parseArray(JSON.toJSONString(module.listFiles())));
        // Before start, both the no-argument status and the overall status read init; an index
        // past the two files gives error.
        assertEquals("init init error", module.getStatus() + " " + module.getAllStatus() + " " + module.getStatus(2));
        String[] during = new String[1];
        // Records the states seen while a.mp4 is partway through its upload.
        onProgress = progress -> during[0] = module.getStatus(0) + " " + module.getAllStatus();
        module.start();
        // a.mp4 succeeds before the missing file fails, following queue order.
        assertEquals("101 p100 200 101 400:FileNotExist", until(400));
        assertEquals("uploading started", during[0]);
        // With one failed file the queue ends as failure rather than finished.
        await(() -> module.getAllStatus().equals("failure"));
        assertEquals("success failure", module.getStatus(0) + " " + module.getStatus(1));
    }

    @Test
    public void emptyChecksFollowTheirComments() {
        assertTrue(isJsonArrayEmpty(null) && isJsonArrayEmpty(new JSONArray()) && isJsonObjectEmpty(new JSONObject()));
        // Blank strings count as empty but text with leading spaces does not; 0 is the empty int.
        assertTrue(isStrEmpty(null) && isStrEmpty("  ") && isIntEmpty(0));
        assertFalse(isJsonArrayEmpty(JSON.parseArray("[1]")) || isJsonObjectEmpty(json("a", 1)) || isStrEmpty(" a") || isIntEmpty(1));
    }
}
