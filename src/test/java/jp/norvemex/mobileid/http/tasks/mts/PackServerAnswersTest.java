package jp.norvemex.mobileid.http.tasks.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.mts.MtsDiscoverParser;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.FolderMts;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.MtsPackVersionListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

/**
 * The pack server's answers as the app gets them: MTSClient's calls (registering first, as the app does)
 * against the stand-in, parsed into the app's Gson models by the app's parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class PackServerAnswersTest {

    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private Device device;
    private MTSClient client;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        client = new MTSClient(device.app);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void catalogCategoriesBundlesAndSearch() throws Exception {
        client.requestCategories(callbacks("categories"));
        PackResults categories = MtsDiscoverParser.parseCategoery(
                new Gson().fromJson(await("categories"), MtsCategoryGson.class));
        List<String> titles = new ArrayList<>();
        for (Folder f : categories.getFolders()) {
            titles.add(f.id + " " + f.title);
        }
        assertEquals("[10 Business, 11 Themes]", titles.toString());
        FolderMts business = (FolderMts) categories.getFolders().get(0);
        assertTrue(business.getIsFocus());
        assertEquals(device.server.baseUrl() + "/files/categories/business.png", business.getIconUrl());

        client.requestBundlesForCategory(Long.parseLong(business.id), 0, 20, callbacks("bundles"));
        PackResults packs = MtsDiscoverParser.parseCategoeryPacks(
                new Gson().fromJson(await("bundles"), MtsPackListGson.class));
        // Home lists both of the result's pack lists.
        List<ServicePack> listed = new ArrayList<>(packs.getFeaturedPacks());
        listed.addAll(packs.getPacks());
        assertEquals("[201 Office Tools switchable, 203 Field Kit contentonly]", describe(listed));

        // By description (the theme's "warm wallpaper") and by name, any case.
        assertEquals("[202 Sunset Theme contentoverlay]", describe(search("WALLPAPER")));
        assertEquals("[203 Field Kit contentonly]", describe(search("field")));
        assertEquals("[]", describe(search("no such pack")));
    }

    @Test
    public void payloadsVersionsTermsAndReport() throws Exception {
        client.requestCorePayload(callbacks("payload -1"));
        ServicePackMts core = payload("payload -1");
        assertTrue(core.isCorePack());
        assertEquals("100", core.getId());
        assertEquals(2, core.getTandCList().size());
        assertEquals("configuration", core.getContentList().get(0).getType());

        client.requestDefaultPayload(callbacks("payload 0"));
        ServicePackMts starter = payload("payload 0");
        assertEquals("101", starter.getId());
        assertTrue(starter.isDefaultPack());
        String staged = InstallerUtil.getPackTmpFolderPath(device.app, "101");
        Map<String, Content> byType = new java.util.HashMap<>();
        for (Content c : starter.getContentList()) {
            byType.put(c.getType(), c);
        }
        assertEquals("com.example.packs.notes", byType.get("application").getAttributeValue("package"));
        assertEquals(staged + "10103_notes.apk", byType.get("application").getStoredPath());
        assertEquals(staged + "wallpapers/10105_wallpaper.png", byType.get("wallpaper").getStoredPath());
        // The thumb is staged under its wallpaper's name.
        assertEquals(staged + "10105_wallpaper.png", byType.get("thumb").getStoredPath());
        assertEquals(staged + "10101_icon.png", starter.getIconPath());

        client.requestPayload(201, callbacks("payload 201"));
        ServicePackMts office = payload("payload 201");
        assertEquals("Office Tools", office.getTitle());
        assertEquals("Example Office", office.getSupportName());
        assertEquals(8, office.getContentList().size());
        // The screenshots come in their "order", not the order served.
        assertTrue(office.getScreenShot1().endsWith("/office/shot1.png"));
        assertTrue(office.getScreenShot2().endsWith("/office/shot2.png"));

        device.server.setPackVersion("201", "1.1");
        client.packVersion("[201,202,999]", (body, error) -> answers.put("versions", body == null ? "error " + error : body));
        List<String> versions = new ArrayList<>();
        for (MtsPackVersionListGson.PackVersion v
                : new Gson().fromJson(await("versions"), MtsPackVersionListGson.class).getPackList()) {
            versions.add(v.getPackId() + ":" + v.getStatusCode() + ":" + v.getVersion());
        }
        assertEquals("[201:0:1.1, 202:0:1.0, 999:1:-1]", versions.toString());

        client.getTandCs(office.getTandCList().get(0).getURL(), 201, callbacks("tandc 201"));
        assertTrue(await("tandc 201").contains("Office Tools: terms"));

        String report = "{\"resourceList\":[{\"pckId\":\"201\",\"ver\":\"1.0\",\"status\":\"1\"}]}";
        new ReportStatusConsumerTask(device.app, report, 7L).call(client.getContextId());
        awaitTrue(() -> device.server.reports().contains(report));
    }

    private List<ServicePack> search(String query) throws Exception {
        answers.remove("search");
        client.searchPack(query, callbacks("search"));
        List<ServicePack> hits = new ArrayList<>();
        for (MtsPackListGson.PackMts p : new Gson().fromJson(await("search"), MtsPackListGson.class).getPackList()) {
            hits.add(MtsServicePackParser.parsePack(p, device.app));
        }
        return hits;
    }

    private ServicePackMts payload(String key) throws Exception {
        return MtsServicePackParser.parseFirstPack(new Gson().fromJson(await(key), MtsPackListGson.class), device.app);
    }

    private static String describe(List<ServicePack> packs) {
        List<String> out = new ArrayList<>();
        for (ServicePack p : packs) {
            out.add(p.getId() + " " + p.getTitle() + " " + p.getPackType().get());
        }
        return out.toString();
    }

    /** Callbacks that keep each answer under its call's name and id (an error as "error ..."). */
    private DiscoveryClient.DiscoveryCallbacks callbacks(String key) {
        return new DiscoveryClient.DiscoveryCallbacks() {
            private void keep(String k, String body, ErrorDetail error) {
                answers.put(k, error != null ? "error " + error.getError() : body);
            }
            @Override public void onCategories(String body, ErrorDetail error) { keep("categories", body, error); }
            @Override public void onTandCs(String body, long packId, ErrorDetail error) { keep("tandc " + packId, body, error); }
            @Override public void onPayload(String body, long packId, ErrorDetail error) { keep("payload " + packId, body, error); }
            @Override public void onBundlesForCategory(String body, long source, int status, ErrorDetail error) { keep("bundles", body, error); }
            @Override public void onPackByID(String body, long packId, ErrorDetail error) { keep("pack " + packId, body, error); }
            @Override public void onMtsPackSearch(String body, ErrorDetail error) { keep("search", body, error); }
        };
    }

    private String await(String key) throws InterruptedException {
        awaitTrue(() -> answers.containsKey(key));
        String answer = answers.get(key);
        assertTrue(key + ": " + answer, answer != null && !answer.startsWith("error "));
        return answer;
    }

    /** Volley delivers on the main looper; the app-start services are left unrun. */
    private static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
