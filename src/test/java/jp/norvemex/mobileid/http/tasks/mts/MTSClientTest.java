package jp.norvemex.mobileid.http.tasks.mts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.database.DownloadDatabaseHelper;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/** MTSClient's calls against a small HTTP server on 127.0.0.1 that serves what each test puts in its maps. */
@RunWith(RobolectricTestRunner.class)
public class MTSClientTest {

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> md5s = new ConcurrentHashMap<>();
    private final List<ErrorDetail> batchResults = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.getOrDefault(path, new byte[0]);
            if (path.startsWith("/files/")) {
                exchange.getResponseHeaders().add("x-file-md5", md5s.getOrDefault(path, md5(body)));
            }
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> config = new HashMap<>();
        config.put("chargeHostName", base);
        config.put("nonChargeHostName", base);
        config.put("keepalivePage", "/keepalive.html");
        config.put("keepAliveResponse", "server-up");
        config.put("maxMobileNetworkPackSize", "20");
        config.put("maxFirmwareVersionLength", "20");
        ConfigItemsHubble.setConfigItem(config::get);
        bodies.put("/keepalive.html", "server-up".getBytes(StandardCharsets.UTF_8));
        // The process-wide singletons would otherwise keep an earlier test's Application.
        for (Field f : new Field[] {HttpManager.class.getDeclaredField("instance"),
                DownloadDatabaseHelper.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void registerStoresTheContextIdTheServerReturns() throws Exception {
        bodies.put("/oem/v1/device/register", "{\"device\":{\"deviceContextId\":\"4242\"}}".getBytes(StandardCharsets.UTF_8));
        AtomicReference<String> reported = new AtomicReference<>();
        RegisterDevice.assertContextId(app, (contextId, status, error) -> reported.set(contextId));
        await(() -> reported.get() != null);
        assertEquals("4242", reported.get());
        assertEquals("4242", ContextIdStore.getContextId(app));
    }

    @Test
    public void batchOfTwoFilesIsVerifiedAndCopied() throws Exception {
        File folder = serveTwoFiles();
        new MTSClient(app).requestDownload(7L, twoRequests(folder), batchCallbacks());
        await(() -> !batchResults.isEmpty());
        assertNull(batchResults.get(0));
        assertArrayEquals(bodies.get("/files/a"), Files.readAllBytes(new File(folder, "a.bin").toPath()));
        assertArrayEquals(bodies.get("/files/b"), Files.readAllBytes(new File(folder, "b.bin").toPath()));
        assertNull(DownloadDao.findRecord(app, 11, 7L));
    }

    @Test
    public void wrongMd5FailsTheBatchWithTheChecksumReason() throws Exception {
        File folder = serveTwoFiles();
        md5s.put("/files/b", "0123456789abcdef0123456789abcdef");
        new MTSClient(app).requestDownload(8L, twoRequests(folder), batchCallbacks());
        await(() -> !batchResults.isEmpty());
        assertTrue(batchResults.get(0).getError().hasReasonFlag(HttpError.REASON_CHECKSUM_FAILED));
    }

    @Test
    public void imageRequestReturnsTheBitmap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        bodies.put("/img.png", png.toByteArray());
        AtomicReference<Bitmap> image = new AtomicReference<>();
        new MTSClient(app).requestImage(base + "/img.png", (bitmap, name, error) -> {
            if (bitmap != null) {
                image.set(bitmap);
            }
        });
        await(() -> image.get() != null);
        assertEquals(3, image.get().getWidth());
    }

    @Test
    public void http422ReachesTheCallerWithItsStatus() throws Exception {
        ContextIdStore.saveContextId(app, "4242");
        statuses.put("/market/v1/category/discovery/4242", 422);
        bodies.put("/market/v1/category/discovery/4242", "{\"errorCode\":\"1001\"}".getBytes(StandardCharsets.UTF_8));
        AtomicReference<ErrorDetail> result = new AtomicReference<>();
        new MTSClient(app).requestCategories(new DiscoveryClient.DiscoveryCallbacks() {
            @Override public void onCategories(String body, ErrorDetail error) { result.set(error); }
            @Override public void onTandCs(String body, long packId, ErrorDetail error) { }
            @Override public void onPayload(String body, long payloadId, ErrorDetail error) { }
            @Override public void onBundlesForCategory(String body, long source, int status, ErrorDetail error) { }
            @Override public void onPackByID(String body, long packId, ErrorDetail error) { }
            @Override public void onMtsPackSearch(String body, ErrorDetail error) { }
        });
        await(() -> result.get() != null);
        assertTrue(result.get().getError().hasReasonFlag(HttpError.REASON_HTTP_STATUS));
        assertEquals(422, result.get().getError().getHttpResponseCode());
    }

    private File serveTwoFiles() {
        bodies.put("/files/a", "first file".getBytes(StandardCharsets.UTF_8));
        bodies.put("/files/b", "second, longer file".getBytes(StandardCharsets.UTF_8));
        File folder = new File(app.getFilesDir(), "pack");
        assertTrue(folder.mkdirs());
        return folder;
    }

    private List<DownloadRequest> twoRequests(File folder) {
        return Arrays.asList(
                new DownloadRequest(11, bodies.get("/files/a").length, base + "/files/a", null, "a.bin", "1", folder.getPath(), null),
                new DownloadRequest(12, bodies.get("/files/b").length, base + "/files/b", null, "b.bin", "1", folder.getPath(), null));
    }

    private DiscoveryClient.DownloadCallbacks batchCallbacks() {
        return new DiscoveryClient.DownloadCallbacks() {
            @Override public void onBatchComplete(long batchId, ErrorDetail error) { batchResults.add(error); }
            @Override public void onBatchPaused(long batchId) { }
            @Override public void onBatchProgressUpdate(long batchId, int progress) { }
            @Override public void onDownloadComplete(long id, ErrorDetail error) { }
            @Override public void onDownloadPaused(long id) { }
            @Override public void onProgressUpdate(long id, int progress) { }
        };
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Volley delivers on the main looper (PAUSED mode; the image loader's delivery is delayed 100 ms, so the
     *  looper's clock is moved on); downloads run on real worker threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
