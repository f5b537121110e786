/*
 * Runs the module end to end against a local storage server and asserts nothing. It uploads the
 * files named by -Dfiles and prints every progress, status and result callback, then prints the
 * module's file list and statuses. The result callback counts down a latch set to the number of
 * files. The test therefore waits until each file has reported a result, or until ten minutes
 * pass.
 */
package com.obronix.plugin.aliyun.videodemand;

import static com.obronix.plugin.aliyun.videodemand.UniRuntime.*;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import storage.StorageServer;

/** The example: the runtime uploads the files of -Dfiles=a,b to the storage stand-in, by voucher or, with -Dsts=true, by STS keys. */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void upload() throws Exception {
        // Without -Dfiles the split yields one empty name, so the latch still expects one result.
        String[] files = System.getProperty("files", "").split(",");
        File root = new File("target/storage").getAbsoluteFile();
        StorageServer storage = new StorageServer(root);
        // The client reads this property to pick its cn-shanghai endpoint, which sends STS uploads
        // to the local server.
        System.setProperty("vod.endpoint.cn-shanghai", storage.endpoint());
        VideoMandUploadModule module = (VideoMandUploadModule) UniRuntime.module("VideoMandUploadModule");
        Instant expire = Instant.now().plusSeconds(3600);
        CountDownLatch results = new CountDownLatch(files.length);
        // In voucher mode the address names only the first file, in bucket vod; STS mode leaves
        // the naming to the client.
        module.init(Boolean.getBoolean("sts") ? sts(expire) : json("uploadAuth", auth(expire),
                        "uploadAddress", voucher("Endpoint", storage.endpoint(), "Bucket", "vod", "FileName", new File(files[0]).getName())),
                UniRuntime.function(js -> System.out.println("progress " + js)),
                UniRuntime.function(js -> System.out.println("status " + js)),
                UniRuntime.function(js -> {
                    System.out.println("result " + js);
                    results.countDown();
                }));
        for (String file : files) {
            module.addFile(json("filePath", file, "title", new File(file).getName()));
        }
        module.start();
        // The outcome of the wait is not checked, so the listing below is printed either way.
        results.await(10, TimeUnit.MINUTES);
        System.out.println("listFiles " + JSON.toJSONString(module.listFiles()));
        for (int i = 0; i < files.length; i++) {
            System.out.println("getStatus(" + i + ") " + module.getStatus(i));
        }
        System.out.println("getAllStatus " + module.getAllStatus() + "\nstored in " + root);
        storage.stop();
    }
}
