package com.dorvotor.android.traveller.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final File SERVED = new File("stubs/updateserver");
    private UpdateServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the update server on a free port over folder and points the manifest setting at it. */
    private void serve(File folder) throws Exception {
        server = new UpdateServer(folder, 0);
        server.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString(UpdateManager.META_UPDATE_SERVER, "http://localhost:" + server.getPort() + "/");
    }

    private static File folder(String version) throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "version"))) {
            out.write(version.getBytes("UTF-8"));
        }
        return dir;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the main screen and chooses Upgrade in its options menu. */
    private static MainActivity upgrade() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.listAction).getVisibility() != View.VISIBLE
                || ((ListView) activity.findViewById(R.id.listAction)).getAdapter() != null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.string_pleasewaitforcheckversion),
                ((TextView) wait.findViewById(android.R.id.message)).getText().toString());
        waitForMessage(before);
        return activity;
    }

    /** Waits for a dialog with a message, after the given one and not the waiting one. */
    private static void waitForMessage(AlertDialog previous) throws Exception {
        waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && !(latest instanceof ProgressDialog) && shadowOf(latest).getMessage() != null;
        });
    }

    private static String answer() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        serve(SERVED);
        MainActivity activity = upgrade();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_upgrade), shadowOf(offer).getTitle().toString());
        assertEquals(activity.getString(R.string.string_upgradeconfirm), answer());
        assertEquals(activity.getString(R.string.button_upgradelater), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_download), shadowOf((AlertDialog) download).getTitle().toString());
        ProgressBar bar = download.findViewById(R.id.progressBar);

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "Traveller/traveller.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "traveller.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(100, bar.getProgress());
        assertFalse(download.isShowing());
    }

    @Test
    public void sameVersionSaysItIsTheLatest() throws Exception {
        serve(folder("versionCode=1\npackage=traveller.apk\n"));
        MainActivity activity = upgrade();
        assertEquals(activity.getString(R.string.string_islatestversion), answer());
    }

    @Test
    public void noAnswerOrMissingPackageSaysNetworkError() throws Exception {
        serve(SERVED);
        server.stop();
        MainActivity activity = upgrade();
        assertEquals(activity.getString(R.string.string_networkerror), answer());

        server = null;
        serve(folder("versionCode=2\npackage=missing.apk\n"));
        activity = upgrade();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(offer);
        assertEquals(activity.getString(R.string.string_networkerror), answer());
    }
}
