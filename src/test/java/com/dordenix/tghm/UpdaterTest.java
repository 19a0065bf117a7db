/*
 * Runs the updater end to end: a separate JVM serves a temporary packs folder on a free port, each
 * test writes files there with serve, points the tghm.manifest.url system property at that server,
 * at its own HttpServer or at a port nobody listens on, then opens the launcher through Screen.
 * The checks cover the status texts and colour, the buttons, the files under the external files
 * dir, and the server's request log. The server rebuilds its manifest at every request, so files
 * served after the activity opened, as in the retry tests, appear on the next sync.
 */
package com.dordenix.tghm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of shared/JOBS.md, through MainActivity, against the update server's stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String URL_SETTING = "tghm.manifest.url";
    /**
     * ARGB colour the status line is expected to take on errors; the top byte FF is full opacity.
     */
    private static final int RED = 0xFFFF7878;
    private static final String DONE = "Đồng bộ dữ liệu hoàn tất 100%!";
    private static Path packs;
    private static Path serverLog;
    private static Process server;
    private static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        packs = Files.createTempDirectory("packs");
        serverLog = Files.createTempFile("server", ".log");
        int port = freePort();
        // Runs UpdateServer.java from source with the test JDK, relative to the working directory,
        // passing folder, port and version 9.9, which j2 expects in the version line; stdout and
        // stderr go to serverLog, which log() reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                packs.toString(), String.valueOf(port), "9.9")
                .redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
        serverUrl = "http://127.0.0.1:" + port + "/";
        // Tries a TCP connect every 100 ms and rethrows the last failure after 60 s, so no test
        // starts before the server listens.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void emptyServer() throws IOException {
        try (Stream<Path> walk = Files.walk(packs)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted; the packs root itself is kept.
            walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(packs)).forEach(p -> p.toFile().delete());
        }
        // Resets the URL, since several tests point it elsewhere and system properties outlive a
        // test.
        System.setProperty(URL_SETTING, serverUrl + "manifest.json");
    }

    @Test
    public void j1_launcherOpensTheUpdaterScreen() throws Exception {
        // A socket with backlog 1 that never accepts: the request gets no answer, so the sync
        // cannot finish and the test sees the screen as it is right after setup.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(URL_SETTING, "http://127.0.0.1:" + silent.getLocalPort() + "/manifest.json");
            Screen screen = Screen.open();
            assertFalse(screen.activity.isFinishing());
            assertNotNull(screen.logo.getDrawable());
            assertEquals("Trình Tự Động Tải Gói Dữ Liệu Bảo Mật (Android)", screen.version());
            // These counts fix the layout the Screen accessors index into.
            assertEquals(3, screen.texts.size());
            assertEquals(2, screen.bars.size());
            assertFalse(screen.retryShown());
            assertFalse(screen.play().isEnabled());
        }
    }

    @Test
    public void j2_syncPlacesFilesAndUnpacksPacks() throws Exception {
        serve("notes/readme.txt", "hello".getBytes(StandardCharsets.UTF_8));
        serve("tools/setup.exe", new byte[]{1});
        // The manifest then offers a text file, an .exe, and a zip holding a plain entry, an entry
        // whose path climbs out with .. and an .exe; only the text file and the plain entry are
        // expected to land, and the zip itself not to be kept.
        serve("data/pack.zip", zip("element/configs.pck", "element/../escape.txt", "bin/game.exe"));
        Screen screen = Screen.open().settle();
        File root = gameRoot();
        assertEquals("Phiên bản Mobile Online: 9.9", screen.version());
        assertEquals(DONE, screen.status1());
        assertTrue(screen.play().isEnabled());
        assertEquals("hello", read(new File(root, "notes/readme.txt")));
        // zip() writes each entry's name as its content, so reading the name back proves the entry
        // was unpacked.
        assertEquals("element/configs.pck", read(new File(root, "element/configs.pck")));
        assertFalse(new File(root, "tools/setup.exe").exists());
        assertFalse(new File(root, "escape.txt").exists());
        assertFalse(new File(root, "bin/game.exe").exists());
        assertFalse(new File(root, "data/pack.zip").exists());
        // Exactly one marker named .pack_ plus 16 lowercase hex characters plus .ok is expected in
        // the root.
        assertEquals(1, root.list((dir, name) -> name.matches("\\.pack_[0-9a-f]{16}\\.ok")).length);
    }

    @Test
    public void j3_brokenDownloadResumesWithRange() throws Exception {
        byte[] pack = zip("element/configs.pck");
        serve("pack.zip", pack);
        // Seeds the part file with the real first 10 bytes, so a resuming updater asks for
        // bytes=10- and the server, with 0 < 10 < size, answers 206.
        Files.write(new File(gameRoot(), "pack.zip.part").toPath(), Arrays.copyOf(pack, 10));
        Screen screen = Screen.open().settle();
        assertEquals(DONE, screen.status1());
        assertTrue(new File(gameRoot(), "element/configs.pck").exists());
        assertTrue(log().contains("GET /pack.zip bytes=10- -> 206"));
    }

    @Test
    public void j4_corruptDownloadIsRejected() throws Exception {
        serve("pack.zip", zip("element/configs.pck"));
        File part = new File(gameRoot(), "pack.zip.part");
        // Ten zero bytes in place of the pack's first ten: resuming from them yields a file whose
        // SHA-256 differs from the manifest's.
        Files.write(part.toPath(), new byte[10]);
        Screen screen = Screen.open().settle();
        assertEquals("Sai mã SHA-256 ở pack.zip, vui lòng thử lại.", screen.status2());
        assertEquals(RED, screen.texts.get(1).getCurrentTextColor());
        assertTrue(screen.retryShown());
        assertFalse(part.exists());
        assertFalse(new File(gameRoot(), "element/configs.pck").exists());
    }

    @Test
    public void j5_upToDateStartGoesStraightIntoTheGame() throws Exception {
        serve("notes/readme.txt", "hello".getBytes(StandardCharsets.UTF_8));
        serve("pack.zip", zip("element/configs.pck"));
        Screen.open().settle();
        // The first open synced everything; the second must make only the manifest request and go
        // into the game.
        int before = log().size();
        assertEnteredGame(Screen.open().settle());
        assertEquals(List.of("GET /manifest.json -> 200"), log().subList(before, log().size()));
    }

    @Test
    public void j5_packWithoutSha256BehindASkippedEntryIsNotUnpackedAgain() throws Exception {
        serve("pack.zip", zip("element/configs.pck"));
        // tool.exe carries no size or hash, and pack.zip has extract_zip but no sha256, yet
        // pack.zip still points at the shared server, whose log would record a second download.
        byte[] manifest = ("{\"files\":[{\"path\":\"tool.exe\",\"url\":\"" + serverUrl + "tool.exe\"},"
                + "{\"path\":\"pack.zip\",\"url\":\"" + serverUrl + "pack.zip\",\"extract_zip\":true}]}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer manifestServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        manifestServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, manifest.length);
            exchange.getResponseBody().write(manifest);
            exchange.close();
        });
        manifestServer.start();
        try {
            // The context at / answers every path with the manifest, so the bare root URL works.
            System.setProperty(URL_SETTING, "http://127.0.0.1:" + manifestServer.getAddress().getPort() + "/");
            assertEquals(DONE, Screen.open().settle().status1());
            int before = log().size();
            assertEnteredGame(Screen.open().settle());
            // An unchanged log means pack.zip was neither fetched nor unpacked again.
            assertEquals(before, log().size());
        } finally {
            manifestServer.stop(0);
        }
    }

    @Test
    public void j6_unreachableServerWithoutDataShowsTheError() throws Exception {
        // freePort has closed its socket, so connections to that port are refused.
        System.setProperty(URL_SETTING, "http://127.0.0.1:" + freePort() + "/manifest.json");
        Screen screen = Screen.open().settle();
        assertEquals("Không thể kết nối máy chủ cập nhật!", screen.status1());
        assertEquals(RED, screen.texts.get(1).getCurrentTextColor());
        assertTrue(screen.retryShown());
        assertFalse(screen.play().isEnabled());
    }

    @Test
    public void j6_unreachableServerWithDataGoesIntoTheGame() throws Exception {
        System.setProperty(URL_SETTING, "http://127.0.0.1:" + freePort() + "/manifest.json");
        File configs = new File(gameRoot(), "element/configs.pck");
        configs.getParentFile().mkdirs();
        // Any configs.pck present counts as existing data, which is expected to let the game start
        // without the server.
        Files.write(configs.toPath(), new byte[]{1});
        assertEnteredGame(Screen.open().settle());
    }

    @Test
    public void j7_emptyServerAsksToComeBackThenJ8RetrySyncs() throws Exception {
        // An empty packs folder gives a manifest with an empty files list.
        Screen screen = Screen.open().settle();
        assertEquals("Máy chủ đang chuẩn bị gói dữ liệu tải về!", screen.status1());
        assertTrue(screen.retryShown());
        serve("pack.zip", zip("element/configs.pck"));
        screen.retry().performClick();
        // Waits first for Retry to hide, which shows the new sync has begun; settle alone would
        // return at once because Retry is still shown from the first sync.
        screen.waitFor(() -> !screen.retryShown()).settle();
        assertEquals(DONE, screen.status1());
        assertTrue(screen.play().isEnabled());
    }

    @Test
    public void j9_playStartsTheNativeEngine() throws Exception {
        serve("pack.zip", zip("element/configs.pck"));
        Screen screen = Screen.open().settle();
        screen.play().performClick();
        assertEnteredGame(screen);
        Context app = RuntimeEnvironment.getApplication();
        // android.app.lib_name is the meta-data key NativeActivity reads to choose the native
        // library it loads.
        assertEquals("elementclient", app.getPackageManager().getActivityInfo(
                new ComponentName(app, NativeGameActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.lib_name"));
    }

    @Test
    public void j10_leavingDuringADownloadStopsItAndKeepsThePart() throws Exception {
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/";
        // The manifest claims 1000000000 bytes, and a response length of 0 means chunked, so the
        // body below never ends and the download is still running when the activity is destroyed.
        byte[] manifest = ("{\"files\":[{\"path\":\"big.bin\",\"url\":\"" + url + "big.bin\",\"size\":1000000000}]}")
                .getBytes(StandardCharsets.UTF_8);
        slowServer.createContext("/", exchange -> {
            boolean file = exchange.getRequestURI().getPath().equals("/big.bin");
            exchange.sendResponseHeaders(200, file ? 0 : manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!file) out.write(manifest);
                while (file) { // trickles until the client hangs up
                    out.write(new byte[65536]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client left
            }
        });
        slowServer.start();
        try {
            System.setProperty(URL_SETTING, url);
            File part = new File(gameRoot(), "big.bin.part");
            // Waits until some bytes reach the part file, then destroys the activity mid-download.
            Screen screen = Screen.open().waitFor(() -> part.length() > 0);
            screen.controller.destroy();
            // Retry showing marks the end of the cancelled sync.
            screen.waitFor(screen::retryShown);
            assertEquals("Đã hủy tải.", screen.status2());
            assertTrue(part.length() > 0);
            assertFalse(new File(gameRoot(), "big.bin").exists());
        } finally {
            slowServer.stop(0);
        }
    }

    @Test
    public void j10_leavingWhileUnpackingWritesNoMarker() throws Exception {
        // The empty server gives a settled first sync with Retry shown, to retry from once the
        // pack is served.
        Screen screen = Screen.open().settle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("element/big.bin"));
            // 256 writes of 1 MiB make a 256 MiB first entry, so unpacking lasts long enough to
            // destroy the activity during it; the configs.pck entry after it is empty.
            for (int i = 0; i < 256; i++) zip.write(new byte[1 << 20]);
            zip.putNextEntry(new ZipEntry("element/configs.pck"));
        }
        serve("pack.zip", bytes.toByteArray());
        File root = gameRoot();
        screen.retry().performClick();
        // Destroys as soon as the first entry's file appears, so the later entry and any .pack_
        // marker should be absent.
        screen.waitFor(() -> new File(root, "element/big.bin").exists()).controller.destroy();
        screen.waitFor(() -> screen.play().isEnabled() || screen.retryShown());
        assertEquals("Đã hủy giải nén.", screen.status2());
        assertFalse(new File(root, "element/configs.pck").exists());
        assertEquals(0, root.list((dir, name) -> name.startsWith(".pack_")).length);
    }

    private static void assertEnteredGame(Screen screen) {
        assertTrue(screen.activity.isFinishing());
        // started() takes the next started intent from the shadow, so this check can be made only
        // once per screen.
        assertEquals(NativeGameActivity.class.getName(), screen.started());
    }

    private static File gameRoot() {
        // Game files live under the app's external files dir; null asks for its root.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose; the socket closes on return, leaving the port free but not
        // reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static List<String> log() throws IOException {
        // One line per request in the form GET path [range] -> code, after the server's startup
        // line.
        return Files.readAllLines(serverLog);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void serve(String path, byte[] bytes) throws IOException {
        Path file = packs.resolve(path);
        // Subfolders become manifest paths such as data/pack.zip, and names ending in .zip get
        // extract_zip true from the server.
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** A pack whose entries hold their own names. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Closing the ZipOutputStream first writes the central directory, without which the bytes
        // would not be a readable zip.
        return bytes.toByteArray();
    }
}
