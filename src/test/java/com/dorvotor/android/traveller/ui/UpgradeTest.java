/*
 * Robolectric tests drive the main screen's Upgrade menu item against a local update server and
 * check what the user sees. Each test starts a server over a folder and writes its URL into the
 * app's update-server metadata. It then chooses Upgrade, checks the wait dialog and waits for the
 * message that follows. The cases are: a newer version downloaded and handed to the installer, a
 * version reported as the latest, and network errors when the server is down or the package file
 * is absent. tearDown stops whichever server the test last left in the field.
 */
package com.dorvotor.android.traveller.ui;

import static com.dorvotor.android.traveller.ui.TestSupport.confirm;
import static com.dorvotor.android.traveller.ui.TestSupport.idle;
import static com.dorvotor.android.traveller.ui.TestSupport.message;
import static com.dorvotor.android.traveller.ui.TestSupport.setUpStorage;
import static com.dorvotor.android.traveller.ui.TestSupport.startMain;
import static com.dorvotor.android.traveller.ui.TestSupport.waitForMessage;
import static com.dorvotor.android.traveller.ui.TestSupport.waitUntil;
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
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvotor.android.traveller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Served in the download test, whose saved file must match this folder's traveller.apk byte
     * for byte.
     */
    private static final File SERVED = new File("stubs/updateserver");
    /**
     * Set by serve; tearDown stops it when it is not null.
     */
    private UpdateServer server;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from storage prepared by setUpStorage.
        setUpStorage();
    }

    @After
    public void tearDown() {
        // Null when serve never reached the assignment.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the update server on a free port over folder and points the manifest setting at it. */
    private void serve(File folder) throws Exception {
        // Port 0 lets the server take any free port; getPort then gives the real one for the URL.
        server = new UpdateServer(folder, 0);
        server.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Puts the URL into the shadow package info's metadata, so the app under test reads the
        // local server instead of the manifest's value.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString(UpdateManager.META_UPDATE_SERVER, "http://localhost:" + server.getPort() + "/");
    }

    /**
     * Builds a temporary folder holding only a version file with the given text, so the package it
     * names may be absent.
     */
    private static File folder(String version) throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "version"))) {
            out.write(version.getBytes("UTF-8"));
        }
        return dir;
    }

    /** Starts the main screen and chooses Upgrade in its options menu. */
    private static MainActivity upgrade() throws Exception {
        MainActivity activity = startMain();
        // Taken before the click so waitForMessage can tell the new dialog from an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Before any answer arrives, a progress dialog shows the wait-for-version text.
        assertTrue(wait instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.string_pleasewaitforcheckversion),
                ((TextView) wait.findViewById(android.R.id.message)).getText().toString());
        waitForMessage(before);
        return activity;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        serve(SERVED);
        MainActivity activity = upgrade();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_upgrade), shadowOf(offer).getTitle().toString());
        assertEquals(activity.getString(R.string.string_upgradeconfirm), message());
        assertEquals(activity.getString(R.string.button_upgradelater), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting the offer starts the download; idle lets the main looper show the download
        // dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_download), shadowOf((AlertDialog) download).getTitle().toString());
        ProgressBar bar = download.findViewById(R.id.progressBar);

        // The download finishes off the main thread, so the test polls until an activity start is
        // recorded.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "Traveller/traveller.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "traveller.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // Once the installer is launched, the bar stands at 100 and the download dialog is gone.
        assertEquals(100, bar.getProgress());
        assertFalse(download.isShowing());
    }

    @Test
    public void sameVersionSaysItIsTheLatest() throws Exception {
        serve(folder("versionCode=1\npackage=traveller.apk\n"));
        MainActivity activity = upgrade();
        assertEquals(activity.getString(R.string.string_islatestversion), message());
    }

    @Test
    public void noAnswerOrMissingPackageSaysNetworkError() throws Exception {
        serve(SERVED);
        // Stopping straight after starting leaves nothing listening at the URL, so the version
        // check cannot connect.
        server.stop();
        MainActivity activity = upgrade();
        assertEquals(activity.getString(R.string.string_networkerror), message());

        server = null;
        // Version code 2 brings the offer; confirm accepts it, and fetching the absent missing.apk
        // ends in the same network error message.
        serve(folder("versionCode=2\npackage=missing.apk\n"));
        activity = upgrade();
        assertEquals(activity.getString(R.string.string_networkerror), waitForMessage(confirm()));
    }
}
