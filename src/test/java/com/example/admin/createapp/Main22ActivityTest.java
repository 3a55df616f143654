/*
 * Robolectric tests of the model detail activity, run against a ModelServer that is started before
 * each test and stopped after it. Static helpers, which Launch also uses, open the activity and
 * wait out its permission request, its loading dialog and its queued image loads. Other helpers
 * click dialog buttons, fake installed packages and locate apk files. The tests drive the download
 * button through confirm, progress, cancel and failure paths, then check the saved files, toasts
 * and started intents. Background results reach the main looper, so the helpers idle it after each
 * step.
 */
package com.example.admin.createapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import models.ModelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Main22ActivityTest
{
    /**
     * These tests expect its catalog entry to have two screenshots and a served demo apk.
     */
    static final String CLOCK = "com.example.model.clock";
    HttpServer server;

    @Before
    public void startServer() throws IOException
    {
        server = ModelServer.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        // Clearing both undoes the proxy that start() set, along with the port override in
        // cancelStopsDownload.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 20 ms between checks; a condition
     * that is already true returns at once without idling.
     */
    static void waitFor(Callable<Boolean> done) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static ActivityController<Main22Activity> open(String packname) throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main22Activity.class).putExtra("packname", packname);
        ActivityController<Main22Activity> controller = Robolectric.buildActivity(Main22Activity.class, intent).setup();
        // The first started activity must be the runtime permission request, which the platform
        // sends with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Needs a dialog to have been shown during setup, or getLatestDialog gives null; the
        // dialog's dismissal is taken as the end of loading.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        CountDownLatch imagesLoaded = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in queue order, so this countdown waits for
        // the image loads queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(imagesLoaded::countDown);
        imagesLoaded.await();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Buttons reach their listener and dismiss the dialog through a Handler message, so nothing
     * takes effect until the looper idles.
     */
    static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A package with only its name is enough for lookups by name; the shadow is returned so a test
     * can add activities to it or delete it.
     */
    static ShadowPackageManager install(String packname)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packname;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        return pm;
    }

    static String apk(String packname)
    {
        return Environment.getExternalStorageDirectory().getPath() + "/CreateApp/demos/" + packname + ".apk";
    }

    static byte[] served(String name) throws IOException
    {
        // Resolved against the working directory, so tests must run from the project root that
        // holds stubs/.
        return Files.readAllBytes(Paths.get("stubs/models/files/" + name));
    }

    @Test
    public void opensModelScreen() throws Exception
    {
        Main22Activity activity = open(CLOCK).get();
        LinearLayout small = activity.small;
        assertNotNull(activity.image.getDrawable());
        assertEquals("时钟", activity.title.getText().toString());
        assertEquals("39.2 KB", activity.size.getText().toString());
        assertEquals("1.0：首次发布", activity.update.getText().toString());
        assertEquals("桌面时钟模板，显示时间与日期", activity.mess.getText().toString());
        assertEquals(2, small.getChildCount());
        assertNotNull(((ImageView) small.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) small.getChildAt(1)).getDrawable());
        MarginLayoutParams layout = (MarginLayoutParams) small.getChildAt(0).getLayoutParams();
        // Expected sizes go through the same dip2px, so the check holds at any density.
        assertEquals(MyApp.dip2px(activity, 150), layout.width);
        assertEquals(MyApp.dip2px(activity, 250), layout.height);
        assertEquals(MyApp.dip2px(activity, 8), layout.leftMargin);
        assertEquals("下载", activity.download.getText().toString());
        assertFalse(activity.start.isEnabled());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CreateApp/demos").isDirectory());
    }

    @Test
    public void unknownPackageLeavesFieldsEmptyAndNoPacknameFinishes() throws Exception
    {
        Main22Activity activity = open("com.example.model.none").get();
        assertEquals("", activity.title.getText().toString());
        assertEquals("", activity.mess.getText().toString());
        // Built with no intent, and so with no packname extra, the activity must finish during
        // create.
        assertTrue(Robolectric.buildActivity(Main22Activity.class).create().get().isFinishing());
    }

    @Test
    public void screenshotOpensInMain3Activity() throws Exception
    {
        Main22Activity activity = open(CLOCK).get();
        activity.small.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), intent.getComponent().getClassName());
        // ModelServer sends the screenshots as one string joined by "----"; this expects the
        // activity to have split it back into whole URLs.
        assertEquals("http://models.example/files/clock2.png", intent.getStringExtra("url"));
        ImageView image = Robolectric.buildActivity(Main3Activity.class, intent).setup().get().findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
    }

    /**
     * Call after a download starts: checks the progress dialog, the saved file and the install
     * intent that follows.
     */
    static void assertInstalls(Main22Activity activity, String packname, String file) throws Exception
    {
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在下载", shadowOf(progress).getTitle().toString());
        // The install activity starting is the sign that the download ended, so this waits on it
        // rather than on the dialog.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.seek2)).getText().toString());
        assertEquals(100, ((SeekBar) progress.findViewById(R.id.seek)).getProgress());
        assertArrayEquals(served(file), Files.readAllBytes(Paths.get(apk(packname))));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.example.admin.createapp.provider", intent.getData().getAuthority());
        // Reading through the resolver goes to the provider's openFile, so the URI must resolve
        // back to the saved file.
        assertArrayEquals(served(file), activity.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    @Test
    public void downloadsAndInstalls() throws Exception
    {
        Main22Activity activity = open("com.example.model.notes").get();
        activity.download.performClick();
        assertInstalls(activity, "com.example.model.notes", "notes.apk");
        assertEquals("58.7 KB", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seek3)).getText().toString());
    }

    @Test
    public void redownloadAsksFirst() throws Exception
    {
        // With the package installed, a download click must ask first.
        install(CLOCK);
        Main22Activity activity = open(CLOCK).get();
        activity.download.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(confirm).getTitle().toString());
        // The positive button declines: no further dialog appears and no file is saved.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(apk(CLOCK)).exists());
        // Asking again and choosing the negative button starts the download.
        activity.download.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertInstalls(activity, CLOCK, "clock.apk");
    }

    @Test
    public void cancelStopsDownload() throws Exception
    {
        Main22Activity activity = open(CLOCK).get();
        // A bare loopback socket on a free port, with backlog 1, that answers the single download
        // connection itself.
        try (ServerSocket hold = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            System.setProperty("http.proxyPort", String.valueOf(hold.getLocalPort()));
            activity.download.performClick();
            // With no confirmation needed, the latest dialog is the progress one, and its negative
            // button cancels.
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            try (Socket download = hold.accept())
            {
                // The response is complete and valid, so only the cancel can keep the file from
                // being saved; the pause lets the download read it before the socket closes.
                download.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n" + "x".repeat(4096)).getBytes());
                Thread.sleep(1500);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(apk(CLOCK)).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadShowsReason() throws Exception
    {
        // A 404 makes HttpURLConnection throw FileNotFoundException; the test expects one for this
        // model's demo, with its name in the toast.
        Main22Activity activity = open("com.example.model.weather").get();
        activity.download.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Length 0 makes the server reply chunked with no Content-Length, so the client sees a
        // content length of -1; a second toast is expected.
        server.createContext("/chunked", exchange -> exchange.sendResponseHeaders(200, 0));
        activity.holder.setDemo("http://models.example/chunked");
        activity.download.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void startsInstalledPackageAgainOnResume() throws Exception
    {
        // A MAIN/LAUNCHER activity registered for the package lets a launch-intent lookup for it
        // resolve.
        ComponentName launcher = new ComponentName(CLOCK, CLOCK + ".MainActivity");
        ShadowPackageManager pm = install(CLOCK);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        ActivityController<Main22Activity> controller = open(CLOCK);
        Main22Activity activity = controller.get();
        assertEquals("重新下载", activity.download.getText().toString());
        assertTrue(activity.start.isEnabled());
        activity.start.performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        // After removal, only the pause and resume can refresh the buttons, so the activity must
        // recheck the package on resume.
        pm.deletePackage(CLOCK);
        controller.pause().resume();
        assertEquals("下载", activity.download.getText().toString());
        assertFalse(activity.start.isEnabled());
    }

    @Test
    public void sharesApkWithQq() throws Exception
    {
        Main22Activity activity = open(CLOCK).get();
        ArrayList<View> share = new ArrayList<>();
        // Matches views whose text contains the given label, ignoring case; the first match is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(share, "分享", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.tencent.mobileqq", intent.getPackage());
        // The absolute apk path follows the authority, which is the form
        // FileProvider.getUriForFile builds.
        assertEquals("content://com.example.admin.createapp.provider" + apk(CLOCK), intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
