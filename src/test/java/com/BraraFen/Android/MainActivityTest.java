/*
 * Drives MainActivity's start under Robolectric against a local HTTP server that serves files from
 * a temporary folder and records each request. Each test lays out the app list, the patch list and
 * their zips, starts the activity, and polls until it finishes. It then checks what was requested,
 * written to the app's folders or started. Between them the tests cover the emulator check, the
 * storage permission and data move below Android 11, and the install-sources permission. They also
 * cover the app update and the patch update with its MD5 records and resumable ranged downloads.
 */
package com.BraraFen.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both hosts read this one folder, and a file's path in it is the URL path after the host,
     * e.g. LIST/androidapk.xml.
     */
    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test in Robolectric's sandbox, as they never do across app starts.
        UpdateBINManager.updatelists = null;
        // Each test starts with unknown-source installs refused. startWithInstallAllowed and one
        // test turn them on.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // A new server per test binds a fresh port and publishes it, and the routed https handler
        // reads the port at each call.
        server = new UpdateServer(serverRoot.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateScreenShowsTheBarInTheBundledFont() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field must be the layout's down_pb view and shown. A width above 0 means it was laid
        // out.
        assertTrue(activity.PBar == activity.findViewById(R.id.down_pb) && activity.PBar.isShown());
        assertTrue(activity.PBar.getWidth() > 0);
        assertTrue(MainActivity.tf != null);
    }

    @Test
    public void emulatorIsToldAndTheScreenCloses() {
        // A fingerprint starting with generic is one of the signs CheckSimulator tests, so the
        // start stops before any permission request or started activity.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/user/release-keys");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("本游戏无法在模拟器上运行", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storagePermissionIsAskedThenOldDataMoves() throws Exception {
        // SDK 29 is below Android 11, so CheckAuthority asks for WRITE_EXTERNAL_STORAGE. The
        // finally sets the level back to 35 for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // Files in the old shared folder, one in a subfolder, that should end up in the app's
            // own files folder.
            File old = new File(Environment.getExternalStorageDirectory(), "BraraFen");
            write(new File(old, "a.bin"), "a".getBytes());
            write(new File(old, "sub/b.bin"), "b".getBytes());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 9 is the request code CheckAuthority passes to requestPermissions.
            assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
            // an interrupted request answers with empty arrays; the dialog's own answer follows
            activity.onRequestPermissionsResult(9, new String[0], new int[0]);
            // the system's permission dialog, and nothing after it yet
            assertEquals(9, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The grant has to be in place before the answer, because CheckAuthority checks it
            // again with checkSelfPermission.
            shadowOf(app).grantPermissions(permission);
            activity.onRequestPermissionsResult(9, permission, new int[]{PackageManager.PERMISSION_GRANTED});
            File moved = new File(app.getExternalFilesDir(""), "BraraFen");
            assertEquals("a", read(new File(moved, "a.bin")));
            assertEquals("b", read(new File(moved, "sub/b.bin")));
            // The whole old folder, subfolder included, is gone after the move.
            assertFalse(old.exists());
            // Once the data has moved, the start goes on with a request using code 10086.
            assertEquals(10086, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void installPermissionIsAskedAndTheAppUpdateRunsOnceItIsAllowed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With installs refused, the first screen started for a result is this package's
        // unknown-sources settings page.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.BraraFen.Android"), settings.getData());

        // The cancel and the OK together must lead to exactly one read of the app list, and the
        // screen finishes when the update chain is through.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(activity::isFinishing);
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("androidapk.xml")).count());

        // the settings screen returns cancelled even when the user allowed it there
        MainActivity allowed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings answer is RESULT_CANCELED although installs are now allowed, and the update
        // still runs, as the second list read shows.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(allowed).receiveResult(shadowOf(allowed).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitFor(allowed::isFinishing);
        assertEquals(2, server.requests.stream().filter(r -> r.endsWith("androidapk.xml")).count());
    }

    @Test
    public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        // Both hosts share the folder, so the list's url on the cn host finds this file.
        serve("BraraFen.apk", apk);
        // Version 2 is newer than the installed versionCode. With 1 in the next test nothing is
        // downloaded, so the installed one is 1.
        serve("LIST/androidapk.xml", "<apk><version>2</version><url>https://updates-cn.example/BraraFen.apk</url></apk>".getBytes());
        MainActivity activity = startWithInstallAllowed();
        // The installer is started through runOnUiThread from a background thread, so waitFor has
        // to idle the main looper.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver goes via ApkProvider and must give back
        // exactly the served bytes.
        try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void upToDateOrNoListGoesOnToThePatchUpdate() throws Exception {
        // Run 0 finds version 1, equal to the installed one. Run 1 finds no list at all, and the
        // 404 makes the app's read throw. Both runs must still start GameStart, and only once.
        File list = serve("LIST/androidapk.xml", "<apk><version>1</version><url>https://updates-cn.example/BraraFen.apk</url></apk>".getBytes());
        for (int run = 0; run < 2; run++) {
            MainActivity activity = startWithInstallAllowed();
            waitFor(activity::isFinishing);
            assertEquals(GameStart.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(activity).getNextStartedActivity());
            list.delete();
        }
        // Neither run may request the package itself.
        assertFalse(server.requests.contains("updates-cn.example/BraraFen.apk"));
    }

    // The README's start of the app
    @Test
    public void wholeStartUpdatesThePatchesAndStartsTheGame() throws Exception {
        // The first entry of the bundled base.zip holds the bytes base.bin must have after the
        // start, and its MD5 goes into the list.
        ZipInputStream asset = new ZipInputStream(app.getAssets().open("base.zip"));
        asset.getNextEntry();
        byte[] bundled = asset.readAllBytes();
        byte[] down = randomBytes(10000);
        byte[] keep = "in place".getBytes();
        serve("down.zip", zip("BraraFen/down.bin", down));
        serve("keep.zip", zip("BraraFen/keep.bin", keep));
        File files = new File(app.getExternalFilesDir(""), "BraraFen");
        write(new File(files, "keep.bin"), keep);
        write(new File(files, "keep.bin.md5"), md5(keep).getBytes());
        // base should come from the bundled asset and down must be downloaded. keep already
        // matches its recorded MD5. gone has no zip on the server, so it gets 404, and folder gets
        // 403.
        serveList("base", md5(bundled), "down", md5(down), "keep", md5(keep), "gone", md5(keep), "folder", md5(keep));
        // a folder is no file: the server refuses it with 403
        new File(serverRoot.getRoot(), "folder.zip").mkdir();

        MainActivity activity = startWithInstallAllowed();
        waitFor(activity::isFinishing);
        assertEquals(GameStart.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(new String(bundled), read(new File(files, "base.bin")));
        assertEquals(md5(bundled), read(new File(files, "base.bin.md5")));
        assertArrayEquals(down, Files.readAllBytes(new File(files, "down.bin").toPath()));
        assertEquals(md5(down), read(new File(files, "down.bin.md5")));
        // down.zip is fetched as exactly four ranged requests, one per download part.
        assertEquals(4, server.requests.stream().filter(r -> r.startsWith("updates-cn.example/down.zip bytes=")).count());
        // The stored MD5 of keep.bin equals the list's, so its zip is never requested.
        assertFalse(server.requests.contains("updates-cn.example/keep.zip"));
        assertTrue(server.requests.contains("updates-cn.example/gone.zip"));
        // A 404 leaves no file behind, and like the 403 it does not stop the start from reaching
        // GameStart.
        assertFalse(new File(files, "gone.bin").exists());
        assertTrue(server.requests.contains("updates-cn.example/folder.zip"));
    }

    @Test
    public void changedFileIsFetchedAgainAndInterruptedDownloadResumes() throws Exception {
        byte[] changed = "new".getBytes();
        // Random bytes from a fixed seed hardly compress, so the zip stays near 10000 bytes and a
        // quarter of it is well over the 100 bytes already done.
        byte[] resumed = randomBytes(10000);
        byte[] resumedZip = zip("BraraFen/resumed.bin", resumed);
        serve("changed.zip", zip("BraraFen/changed.bin", changed));
        serve("resumed.zip", resumedZip);
        serveList("changed", md5(changed), "resumed", md5(resumed), "dropped", md5(resumed));
        // the connection drops on each ranged request for dropped.zip
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dropping.createContext("/", exchange -> {
            // A request without Range gets the whole zip with 200, and any ranged one is closed
            // with no response.
            if (exchange.getRequestHeaders().getFirst("Range") == null) {
                exchange.sendResponseHeaders(200, resumedZip.length);
                exchange.getResponseBody().write(resumedZip);
            }
            exchange.close();
        });
        dropping.start();
        File list = new File(serverRoot.getRoot(), "LIST/androidupdata.xml");
        // Only dropped's url in the list written by serveList is pointed at the dropping server.
        Files.writeString(list.toPath(), Files.readString(list.toPath()).replace("https://updates-cn.example/dropped",
                "http://127.0.0.1:" + dropping.getAddress().getPort() + "/dropped"));
        File files = new File(app.getExternalFilesDir(""), "BraraFen");
        write(new File(files, "changed.bin"), "old".getBytes());
        write(new File(files, "changed.bin.md5"), md5("old".getBytes()).getBytes());
        // thread 1 had written 100 bytes when the last download stopped
        File cache = app.getExternalCacheDir();
        // A progress record is named by the zip name, the thread number and .txt, and holds that
        // thread's byte count. The partial zip holds the served zip's first 100 bytes.
        write(new File(cache, "resumed.zip"), Arrays.copyOf(resumedZip, 100));
        write(new File(cache, "resumed.zip1.txt"), "100".getBytes());
        write(new File(cache, "dropped.zip1.txt"), "100".getBytes());

        MainActivity activity = startWithInstallAllowed();
        waitFor(activity::isFinishing);
        assertEquals("new", read(new File(files, "changed.bin")));
        assertEquals(md5(changed), read(new File(files, "changed.bin.md5")));
        assertArrayEquals(resumed, Files.readAllBytes(new File(files, "resumed.bin").toPath()));
        // Thread 1 covers the first quarter, so with 100 bytes done it asks for bytes=100 up to
        // length / 4 - 1. E.g. a zip of 10120 bytes gives bytes=100-2529.
        assertTrue(server.requests.contains("updates-cn.example/resumed.zip bytes=100-" + (resumedZip.length / 4 - 1)));
        // A finished download deletes its progress record.
        assertFalse(new File(cache, "resumed.zip1.txt").exists());
        // a failed download is not unpacked, and keeps its records for the next start
        dropping.stop(0);
        assertFalse(new File(files, "dropped.bin").exists());
        assertTrue(new File(cache, "dropped.zip1.txt").exists());
    }

    @Test
    public void taiwanReadsTheHkServer() throws Exception {
        Locale before = Locale.getDefault();
        // Locale.TAIWAN's country is TW, so both lists come from the hk host.
        Locale.setDefault(Locale.TAIWAN);
        try {
            MainActivity activity = startWithInstallAllowed();
            waitFor(activity::isFinishing);
        } finally {
            Locale.setDefault(before);
        }
        // Exactly the app list and then the patch list are requested, both from the hk host. Both
        // are missing here, and the start still ends.
        assertEquals(Arrays.asList("updates-hk.example/LIST/androidapk.xml", "updates-hk.example/LIST/androidupdata.xml"), server.requests);
    }

    private MainActivity startWithInstallAllowed() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private File serve(String path, byte[] data) throws Exception {
        File file = new File(serverRoot.getRoot(), path);
        write(file, data);
        return file;
    }

    /** Names and MD5s, in pairs: each name.zip holds BraraFen/name.bin. */
    private void serveList(String... entries) throws Exception {
        StringBuilder xml = new StringBuilder("<updates>");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<update id=\"").append(i / 2 + 1).append("\"><filepathname>/BraraFen/").append(entries[i])
                    .append(".bin</filepathname><filename>").append(entries[i]).append(".zip</filename><md5>")
                    .append(entries[i + 1]).append("</md5><url>https://updates-cn.example/").append(entries[i])
                    .append(".zip</url></update>");
        }
        serve("LIST/androidupdata.xml", xml.append("</updates>").toString().getBytes());
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, running queued main-looper work each time.
     * Posts from the update threads only run when the paused looper is idled. It fails the test if
     * the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a one-entry zip in memory. The entry name is a path such as the game folder plus
     * down.bin, so it unpacks under that folder.
     */
    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(data);
        return data;
    }

    /**
     * Uses the same lower-case two-digit hex as GetMD5.getFileMD5, so these values compare equal
     * to the app's .md5 records.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void write(File file, byte[] data) throws Exception {
        // Creates missing parent folders first, as sub/b.bin needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
