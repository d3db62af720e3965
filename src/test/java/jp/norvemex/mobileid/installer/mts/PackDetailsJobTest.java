/*
 * Robolectric tests that open the pack-details screen through DataServerFactory.packDetail on a
 * booted Device, then check what the screen shows and what its rows, screenshots and button start.
 * boot() gives each test a fresh Device and shutdown() ends it, so no screen or pack state carries
 * from one test to the next. showsThePacksDetails goes from the details rows to the screenshot
 * viewer and pages through it with the arrows. buttonFollowsThePacksState reopens the screen for
 * an installed pack, an update, a running download and an invalid pack, and checks the button
 * label or error each one gets. tapRow finds a row by the class of its adapter item, so the tests
 * do not depend on row order.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.ScreenshotViewer;
import jp.norvemex.mobileid.installer.TermsAndConditions;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/** Pack details. */
@RunWith(RobolectricTestRunner.class)
public class PackDetailsJobTest {
    /**
     * The simulated device the tests drive; boot() creates a new one before each test.
     */
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /**
     * A pack's details as the catalog opens them: title, vendor, description, its two screenshots
     * (full screen, paged with the arrows), the video, website and email rows, and Get.
     */
    @Test
    public void showsThePacksDetails() {
        ServicePackMts office = PackSetup.fetch(device, 201);
        // Gives the pack a known video URL, so the intent started by the video row can be compared
        // against it.
        office.setVideoUrl("https://video.example.com/office.mp4");
        DataServerFactory.getInstance(device.app).packDetail(device.app, office);
        // The screen is read only after the device has stepped and run frames, so top() returns
        // the details activity.
        device.step();
        PackSetup.frames(device, 300);
        Activity details = device.top();
        assertEquals("Office Tools", details.getActionBar().getTitle());
        assertEquals("Example Office", details.getActionBar().getSubtitle());
        assertTrue(device.texts().contains("[web] Mail, a work portal and bookmarks for the office"));
        assertTrue(device.texts().contains("Get"));

        ListView rows = details.findViewById(R.id.listView1);
        tapRow(rows, PackDetailsListAdapter.PlayVideoItem.class);
        Intent video = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("https://video.example.com/office.mp4", video.getDataString());
        tapRow(rows, PackDetailsListAdapter.WebSiteItem.class);
        assertEquals("https://portal.example.com/", shadowOf(device.app).getNextStartedActivity().getDataString());
        tapRow(rows, PackDetailsListAdapter.EmailItem.class);
        // The intent the email row starts carries the mail intent in its EXTRA_INTENT extra, so
        // the test unwraps that extra before checking the SENDTO action and mailto address.
        Intent mail = shadowOf(device.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:office@example.com", mail.getDataString());

        ViewGroup shots = details.findViewById(R.id.screenshots_layout);
        assertEquals(2, shots.getChildCount());
        // Child 1 of the screenshots layout is the second of the two thumbnails.
        ViewGroup thumb = (ViewGroup) shots.getChildAt(1);
        View second = thumb.findViewById(R.id.screenshot);
        assertEquals(View.VISIBLE, second.getVisibility());
        // The user's finger lands on the middle of the second thumbnail.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 80 ms apart, make a tap sent through the thumbnail's
        // container rather than a direct click, so the container's touch handling is what runs.
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        device.step();
        assertTrue(device.top() instanceof ScreenshotViewer);
        // The viewer receives both screenshot URLs, in list order, under "URLS", and not only the
        // one that was tapped.
        assertEquals(List.of(office.getScreenshotList().get(0).getURL(), office.getScreenshotList().get(1).getURL()),
                device.top().getIntent().getSerializableExtra("URLS"));
        PackSetup.frames(device, 500);
        View workspace = device.top().findViewById(R.id.workspace);
        View left = device.top().findViewById(R.id.nav_left);
        View right = device.top().findViewById(R.id.nav_right);
        // The viewer opens on the tapped second shot: with a page width W, scrollX equals W, which
        // is page index 1. The right arrow is hidden because no page follows.
        assertEquals(workspace.getWidth(), workspace.getScrollX());
        assertEquals(View.INVISIBLE, right.getVisibility());

        // Left moves back to page 0, so scrollX becomes 0, the left arrow hides and the right
        // arrow shows again.
        left.performClick();
        PackSetup.frames(device, 500);
        assertEquals(0, workspace.getScrollX());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Right returns to page 1, whose scroll position is one workspace width.
        right.performClick();
        PackSetup.frames(device, 500);
        assertEquals(workspace.getWidth(), workspace.getScrollX());
    }

    /** The button follows the pack: Reinstall (confirmed), Update, Cancel download; an invalid pack gets error 502. */
    @Test
    public void buttonFollowsThePacksState() {
        // After the first run, pack 101 is installed, which is why its button reads Reinstall.
        PackSetup.firstRun(device);
        ServicePackMts starter = PackSetup.fetch(device, 101);
        DataServerFactory.getInstance(device.app).packDetail(device.app, starter);
        device.step();
        // The first tap only shows the install-notification confirmation; tapping Reinstall a
        // second time confirms it and opens the terms.
        device.tap("Reinstall");
        assertTrue(device.texts().contains(device.app.getString(R.string.application_information_install_notification_title)));
        device.tap("Reinstall");
        assertTrue(device.top() instanceof TermsAndConditions);
        assertEquals("101", device.top().getIntent().getStringExtra("packId"));
        // A reinstall reaches the terms screen with the pack id but without the update category.
        assertFalse(device.top().getIntent().hasCategory("category.update.process"));
        // Declining the terms returns to the details screen instead of closing the flow.
        device.tap("Decline");
        assertTrue(device.top() instanceof MtsPackDetails);
        device.top().finish();
        device.step();

        // ACTION_UPDATE_PACK with the pack in the "sp" extra opens the screen in update mode.
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
        // and not from an activity.
        device.app.startActivity(new Intent(device.app, MtsPackDetails.class).setAction(MtsPackDetails.ACTION_UPDATE_PACK)
                .putExtra("sp", starter).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.step();
        device.tap("Update");
        // Update marks the terms intent with the update category, which a reinstall does not add.
        assertTrue(device.top().getIntent().hasCategory("category.update.process"));
        device.tap("Decline");
        device.top().finish();
        device.step();

        ServicePackMts office = PackSetup.fetch(device, 201);
        // A downloads record set to DOWNLOADING turns the button into Cancel download and makes
        // the download bar visible.
        DownloadCPHelper.createDownloadsRecord(office, device.app);
        DownloadCPHelper.updateDownloadStatus(device.app, "201", "DOWNLOADING");
        DataServerFactory.getInstance(device.app).packDetail(device.app, office);
        device.step();
        assertTrue(device.texts().contains("Cancel download"));
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.downloadBar).getVisibility());
        device.top().finish();
        device.step();

        // An empty title makes the pack invalid, so the screen shows the pack-details error dialog
        // with code 502 instead of the details.
        office.setTitle("");
        DataServerFactory.getInstance(device.app).packDetail(device.app, office);
        device.step();
        Activity details = device.top();
        assertTrue(device.texts().contains(device.app.getString(R.string.title_packdetailserror)));
        // The texts are joined because 502 may appear inside a longer message rather than as a
        // text of its own.
        assertTrue(String.join("\n", device.texts()).contains("502"));
        device.tap(device.app.getString(android.R.string.cancel));
        // Cancel on the error dialog closes the details activity that hosts it.
        assertTrue(details.isFinishing() || details.isDestroyed());
    }

    /**
     * Walks the adapter items in order and clicks the first one that is an instance of type,
     * passing a null view and i as both position and id. If no item matches, it throws an
     * AssertionError naming the class, so a missing row fails the test clearly.
     */
    private void tapRow(ListView rows, Class<?> type) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (type.isInstance(rows.getAdapter().getItem(i))) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " row");
    }
}
