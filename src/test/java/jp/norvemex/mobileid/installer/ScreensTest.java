/*
 * Starts every activity declared in the manifest once under Robolectric with one shared intent and
 * runs a per-screen check on the view it shows. The screens map ties each activity class to a
 * Check. The test first proves that the map's keys equal the manifest's activity list, then builds
 * each activity in map order with setup and runs its check. Helpers read texts, font families and
 * dialog contents, and await pumps the main looper until a condition holds. The pack the screens
 * show is fetched from the stub server through MTSClient and saved before any screen starts.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.dev.DevDeviceEmulatorActivity;
import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.mts.MtsAppPermissionActivity;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsSearchActivity;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.updater.ConfigurationActivity;

/** Every screen of the manifest starts with the extras it needs and shows its layout; fonts and resource ids load. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void everyScreenStartsWithItsLayout() throws Exception {
        device = Device.boot();
        // The process start read its logger tag through the literal id pinned to R.string.logger_tag.
        assertEquals(device.app.getString(R.string.logger_tag), device.app.getString(2131165298));
        // The tag read at process start was used for logging, so Robolectric's log has entries
        // under it.
        assertFalse(ShadowLog.getLogsForTag(device.app.getString(2131165298)).isEmpty());
        // The app's fonts come from assets/fonts.
        assertEquals("fonts/Roboto-Regular.ttf", fontOf(Util.getDefaultTypeface()));

        // Office Tools as the server's payload gives it, parsed; the same object goes into each
        // screen's intent.
        ServicePackMts office = payload(201);
        MtsServicePackParser.savePackDetails(office, device.app, false); // the pack is on the device
        // A LinkedHashMap keeps insertion order, so the screens start in the order listed.
        Map<Class<? extends Activity>, Check> screens = new LinkedHashMap<>();
        screens.put(DefaultConfigurationActivtiy.class, a -> assertTrue(text(a, R.id.title).contains(a.getString(R.string.product_name))));
        screens.put(TermsOfServices.class, a -> assertEquals(a.getString(R.string.str_tos_btn_accept), text(a, R.id.btnAccept)));
        screens.put(SplashScreen.class, a -> assertEquals(Util.getDefaultTypeface(), ((Button) a.findViewById(R.id.cancel_btn)).getTypeface()));
        screens.put(WelcomeActivity.class, a -> {
            assertEquals("fonts/Roboto-Light.ttf", fontOf(((TextView) a.findViewById(R.id.tvInstructions)).getTypeface()));
            assertTrue(a.findViewById(R.id.btnContinue).isShown());
        });
        screens.put(MobileIdHomeActivity.class, a -> assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout));
        screens.put(ManagePacksActivity.class, a -> assertEquals(a.getString(R.string.empty_list), text(a, android.R.id.empty)));
        screens.put(PackUninstaller.class, a -> assertFalse(a.findViewById(R.id.button_apply_uninstall).isEnabled()));
        screens.put(TermsAndConditions.class, a -> assertTrue(a.findViewById(R.id.checkBoxTC).isEnabled()));
        screens.put(EnterpriseActivity.class, a -> assertTrue(text(a, R.id.enterprise_explain_Textview).contains(a.getString(R.string.enterprise_app_name))));
        // One entry, from the one wallpaper with a thumb that is copied in below.
        screens.put(WallpaperChooser.class, a -> assertEquals(1, ((Gallery) a.findViewById(R.id.gallery)).getAdapter().getCount()));
        // Two pages, one for each of the two screenshot URLs in the intent.
        screens.put(ScreenshotViewer.class, a -> assertEquals(2, ((ViewGroup) a.findViewById(R.id.workspace)).getChildCount()));
        screens.put(DeveloperLanding.class, a -> assertEquals(Util.getDefaultTypeface(), ((Button) a.findViewById(R.id.developer_landing_sd_card_button)).getTypeface()));
        screens.put(DevDeviceEmulatorActivity.class, a -> assertTrue(text(a, R.id.txEmulateOther).endsWith(device.server.baseUrl())));
        screens.put(MtsPackDetails.class, a -> {
            assertEquals("Office Tools", a.getActionBar().getTitle());
            assertTrue(((ListView) a.findViewById(R.id.listView1)).getAdapter().getCount() > 0);
        });
        screens.put(MtsSearchActivity.class, a -> {
            String found = String.format(a.getString(R.string.m_search_result_ok), "field");
            await(() -> found.equals(text(a, R.id.desc_search_result)));
            assertEquals(1, ((ListView) a.findViewById(R.id.websites_list)).getAdapter().getCount());
        });
        screens.put(MtsDownloadActivity.class, a -> assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(office.getTitle())));
        screens.put(MtsDialogActivity.class, a -> assertTrue(dialogTexts().toString(), dialogTexts().contains(a.getString(R.string.title_btn_retry))));
        // The update screen starts a service with the pack id as a long; the loop drains services
        // started earlier, so this is the one this screen started.
        screens.put(MtsUpdatePackDetailActivity.class, a -> assertEquals(201L,
                shadowOf(device.app).getNextStartedService().getLongExtra("extra.pack.id", 0)));
        screens.put(MtsDefaultPackActivity.class, a -> assertEquals("fonts/Roboto-Regular.ttf", fontOf(((Button) a.findViewById(R.id.retry)).getTypeface())));
        screens.put(MtsAppPermissionActivity.class, a -> assertTrue(((ListView) a.findViewById(R.id.lvPermission)).getAdapter().getCount() > 0));
        // This screen finishes itself while starting, so the only check is that it is finishing.
        screens.put(ConfigurationActivity.class, a -> assertTrue(a.isFinishing()));

        TreeSet<String> declared = new TreeSet<>();
        for (ActivityInfo info : device.app.getPackageManager()
                .getPackageInfo(device.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // An activity-alias reports the activity it targets, so an alias counts as that
            // activity and not as another screen.
            declared.add(info.targetActivity != null ? info.targetActivity : info.name);
        }
        TreeSet<String> started = new TreeSet<>();
        screens.keySet().forEach(c -> started.add(c.getName()));
        // Any manifest activity without an entry, or any entry not in the manifest, fails here
        // before a screen starts.
        assertEquals(declared, started);

        // WallpaperChooser lists the wallpapers that have a thumb.
        File wallpapers = new File(device.app.getFilesDir(), "wallpapers/thumbs");
        assertTrue(wallpapers.mkdirs());
        // The full image goes in wallpapers and the thumb of the same name in wallpapers/thumbs;
        // the source paths are relative to the working directory.
        Files.copy(new File("stubs/mts-server/data/files/starter/wallpaper.png").toPath(), new File(wallpapers.getParentFile(), "w.png").toPath());
        Files.copy(new File("stubs/mts-server/data/files/starter/thumb.png").toPath(), new File(wallpapers, "w.png").toPath());

        for (Map.Entry<Class<? extends Activity>, Check> screen : screens.entrySet()) {
            // One intent carries the extras each screen reads (pack, pack id, screenshot urls and index).
            Intent intent = new Intent(device.app, screen.getKey())
                    .putExtra("sp", office).putExtra("extra.tc.ServicePack", office).putExtra("packId", "201")
                    .putExtra(PackUninstaller.EXTRA_PACK_ID, "201")
                    .putExtra(ScreenshotViewer.EXTRAS_URLS, new ArrayList<>(Arrays.asList(office.getScreenShot1(), office.getScreenShot2())))
                    .putExtra(ScreenshotViewer.EXTRAS_INDX, 1)
                    .putExtra(MtsUpdatePackDetailActivity.EXTRA_UPDATE_PACK_ID, "201")
                    .putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, true)
                    .putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, office);
            // Search needs ACTION_SEARCH and a query, and its check waits for the one result. The
            // dialog screen needs the action naming the network-failure dialog.
            if (screen.getKey() == MtsSearchActivity.class) {
                intent.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "field");
            } else if (screen.getKey() == MtsDialogActivity.class) {
                intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK);
            }
            // Clears the dialogs shown by the previous screen so dialogTexts sees only this
            // screen's.
            ShadowDialog.reset();
            // Empties the queue of services started by earlier screens, so a check that reads the
            // next started service gets one from this screen.
            while (shadowOf(device.app).getNextStartedService() != null) { }
            Activity activity;
            try {
                // setup takes the activity through create, start, post-create, resume and visible,
                // so its layout is inflated and attached before its check runs.
                activity = Robolectric.buildActivity(screen.getKey(), intent).setup().get();
            } catch (RuntimeException e) {
                // A failed start is reported with the screen's name, which the stack trace alone
                // may not show.
                throw new AssertionError(screen.getKey().getSimpleName() + " did not start", e);
            }
            try {
                screen.getValue().check(activity);
            } catch (AssertionError | RuntimeException e) {
                // Check failures and crashes both become AssertionErrors with the screen's name in
                // front.
                throw new AssertionError(screen.getKey().getSimpleName() + ": " + e, e);
            }
        }
    }

    /**
     * Lets a check throw checked exceptions, as dialogTexts and await do.
     */
    private interface Check {
        void check(Activity a) throws Exception;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String fontOf(Typeface typeface) {
        // For fonts loaded from assets, the shadow's family name is the asset path, e.g.
        // "fonts/Roboto-Regular.ttf".
        return ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    /** The texts of the dialogs shown; the dialog hosts show theirs from a background task once resumed. */
    private static List<String> dialogTexts() throws InterruptedException {
        // Waits until any dialog is shown, then reads the texts of every dialog shown so far.
        await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Buttons are TextViews, so their labels count. Empty texts are skipped, and a TextView is
        // never searched for children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Runs the main looper until {@code done} holds (a minute at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled between looper idles with a 5 ms sleep, which lets background
        // threads post their results.
        for (long end = System.currentTimeMillis() + Device.WAIT; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails here rather than
        // later.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The pack as the app gets it from the server: its payload, parsed. */
    private ServicePackMts payload(long packId) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        new MTSClient(device.app).requestPayload(packId, new DiscoveryClient.DiscoveryCallbacks() {
            // On an error the body holds "error" instead of JSON, so the wait below still ends;
            // only onPayload records anything.
            @Override public void onPayload(String json, long id, ErrorDetail error) { body.set(error == null ? json : "error"); }
            @Override public void onCategories(String json, ErrorDetail error) { }
            @Override public void onTandCs(String json, long id, ErrorDetail error) { }
            @Override public void onBundlesForCategory(String json, long source, int status, ErrorDetail error) { }
            @Override public void onPackByID(String json, long id, ErrorDetail error) { }
            @Override public void onMtsPackSearch(String json, ErrorDetail error) { }
        });
        await(() -> body.get() != null);
        // Reads the reply into MtsPackListGson and keeps the first pack it holds.
        return MtsServicePackParser.parseFirstPack(new Gson().fromJson(body.get(), MtsPackListGson.class), device.app);
    }
}
