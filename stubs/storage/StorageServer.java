/*
 * Stand-in for the cloud storage that the VOD upload SDK writes to: an HTTP server on 127.0.0.1 that writes each
 * part (POST /bucket/object?append&position=N) into root/bucket/object at N, a part at 0 starting the object anew.
 */
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class StorageServer {
    private final File root;
    private final HttpServer server;
    private volatile int failures;

    public StorageServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::store);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File object(String bucket, String name) {
        return new File(new File(root, bucket), name);
    }

    /** Answers the next count requests with a server error. */
    public void failNext(int count) {
        failures = count;
    }

    public void stop() {
        server.stop(0);
    }

    private void store(HttpExchange exchange) throws IOException {
        int code = 200;
        try (InputStream body = exchange.getRequestBody()) {
            byte[] part = body.readAllBytes();
            if (failures > 0) {
                failures--;
                code = 500;
            } else {
                File file = new File(root, exchange.getRequestURI().getPath());
                long at = Long.parseLong(exchange.getRequestURI().getQuery().replaceAll(".*position=", ""));
                file.getParentFile().mkdirs();
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    if (at == 0) {
                        out.setLength(0);
                    }
                    out.seek(at);
                    out.write(part);
                }
            }
        } catch (IOException | RuntimeException e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
