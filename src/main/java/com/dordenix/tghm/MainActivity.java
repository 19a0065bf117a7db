/*
 * Runs the launcher's update screen: onCreate stops if the native library failed to load, builds
 * the progress card in code, asks for storage permission on API 23 to 29, then startSyncWorker
 * runs runSyncPipeline on a background thread. The pipeline fetches a JSON manifest, works out
 * which listed files are missing or stale under the chosen game root, downloads each with resume
 * and a SHA-256 or size check, unzips archive packs and writes a marker file per pack. Screen
 * changes go through updateUI, which posts to the UI thread. onDestroy sets mCancelled, which the
 * download and unzip loops poll, and mRunning stops a second worker from starting while one is
 * active.
 */
package com.dordenix.tghm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updater screen: fetches the manifest, downloads/extracts game data packs,
 * then starts {@link NativeGameActivity}.
 */
public class MainActivity extends Activity {

    private static final int OBF_PORT = 15633;
    /**
     * Encoded host characters; decodeEndpointUrl turns each entry back into one character of the
     * host name by XOR with a mask that depends on its index.
     */
    private static final int[] OBF_HOST = {
            109, 73, 165, 157, 225, 213, 57, 9, 117, 83, 78, 181, 138, 225, 194
    };

    // ── Trạng thái shell ──
    private volatile boolean mCancelled = false;
    /**
     * Set by startSyncWorker and cleared in the worker's finally block, so retry taps and
     * permission callbacks cannot start a second pipeline while one is running.
     */
    private volatile boolean mRunning = false;

    // ── UI ──
    private TextView mTvVersion;
    private TextView mTvStatus1;
    private TextView mTvStatus2;
    private ProgressBar mPbFile;
    private ProgressBar mPbTotal;
    private Button mBtnRetry;
    private Button mBtnPlay;

    /**
     * Written only by the static initializer; onCreate reads it and closes the screen when the
     * native library could not be loaded.
     */
    private static boolean sLoaded = false;

    static {
        try {
            // Any Throwable, including UnsatisfiedLinkError, is swallowed here so that class
            // loading still succeeds and onCreate can close the screen instead.
            System.loadLibrary("elementclient");
            sLoaded = true;
        } catch (Throwable ignored) {}
    }

    private static String decodeEndpointUrl() {
        char[] chars = new char[OBF_HOST.length];
        for (int i = 0; i < OBF_HOST.length; i++) {
            // The mask is (92 + 29 * i) masked to one byte, for example 92 for i = 0, 121 for i =
            // 1 and 97 for i = 9; the XOR result is also masked, so each character stays in the 0
            // to 255 range.
            chars[i] = (char) ((OBF_HOST[i] ^ ((92 + i * 29) & 0xFF)) & 0xFF);
        }
        String host = new String(chars);
        StringBuilder sb = new StringBuilder();
        // The URL is built from a fixed scheme, port 29480 and the manifest.json path around the
        // decoded host.
        sb.append("http://").append(host).append(':').append(29480).append('/').append("manifest.json");
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!sLoaded) {
            finish();
            return;
        }
        // Keeps the display on during long downloads and extraction, so the device does not sleep
        // partway through a pack.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildUpdaterUI();
        // Runtime storage permissions are requested only on API 23 through 29. In that case the
        // worker starts from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1001);
                return;
            }
        }
        startSyncWorker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the worker whatever the grant results are. Without the permissions,
        // resolveGameRootDir still falls back to app-specific folders.
        startSyncWorker();
    }

    @Override
    protected void onDestroy() {
        // Tells any running download or unzip loop to stop at its next check. The worker thread
        // itself is not interrupted.
        mCancelled = true;
        super.onDestroy();
    }

    private int dp(int v) {
        // Converts density-independent pixels to rounded device pixels, for example dp(28) on a
        // density-2.0 screen gives 56.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ═══════════════════════════════════════════════
    //  Bảng UI
    // ═══════════════════════════════════════════════

    private void buildUpdaterUI() {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setBackgroundColor(Color.parseColor("#0D111A"));
        wrapper.setPadding(dp(28), dp(18), dp(28), dp(18));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(Color.parseColor("#151C2C"));
        cbg.setCornerRadius(dp(12));
        cbg.setStroke(dp(1), Color.parseColor("#8C6D2E"));
        card.setBackground(cbg);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));

        // Logo: drawable tghm_logo, text title as fallback
        int logoId = getResources().getIdentifier("tghm_logo", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named tghm_logo exists, so the bold text title
        // is shown in its place.
        if (logoId != 0) {
            ImageView logoImg = new ImageView(this);
            logoImg.setImageResource(logoId);
            logoImg.setAdjustViewBounds(true);
            logoImg.setMaxHeight(dp(86));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(82));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = dp(4);
            card.addView(logoImg, lp);
        } else {
            TextView logo = new TextView(this);
            logo.setText("THẾ GIỚI HOÀN MỸ MOBILE");
            logo.setTextColor(Color.parseColor("#F2CA62"));
            logo.setTextSize(22);
            logo.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(logo);
        }

        mTvVersion = new TextView(this);
        mTvVersion.setText("Trình Tự Động Tải Gói Dữ Liệu Bảo Mật (Android)");
        mTvVersion.setTextColor(Color.parseColor("#8AD6AC"));
        mTvVersion.setTextSize(13);
        mTvVersion.setPadding(0, dp(2), 0, dp(12));
        card.addView(mTvVersion);

        mTvStatus1 = new TextView(this);
        mTvStatus1.setText("Đang kiểm tra dữ liệu trò chơi...");
        mTvStatus1.setTextColor(Color.parseColor("#EDF2FA"));
        mTvStatus1.setTextSize(14);
        mTvStatus1.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(mTvStatus1);

        mTvStatus2 = new TextView(this);
        mTvStatus2.setText("Vui lòng giữ kết nối mạng ổn định");
        mTvStatus2.setTextColor(Color.parseColor("#9BA8C2"));
        mTvStatus2.setTextSize(12);
        mTvStatus2.setPadding(0, dp(4), 0, dp(12));
        card.addView(mTvStatus2);

        mPbFile = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Both bars use a 0 to 1000 scale, so callers pass per-mille values, and updateUI divides
        // by 10 to show percentages.
        mPbFile.setMax(1000);
        mPbFile.setProgress(0);
        card.addView(mPbFile, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(10)));

        View sep = new View(this);
        // A 1-pixel-wide empty view used only to leave vertical space between the two bars.
        card.addView(sep, new LinearLayout.LayoutParams(1, dp(10)));

        mPbTotal = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mPbTotal.setMax(1000);
        mPbTotal.setProgress(0);
        card.addView(mPbTotal, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);
        btnRow.setPadding(0, dp(16), 0, 0);

        mBtnRetry = new Button(this);
        mBtnRetry.setText("THỬ LẠI");
        mBtnRetry.setVisibility(View.GONE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startSyncWorker(); }
        });
        btnRow.addView(mBtnRetry);

        mBtnPlay = new Button(this);
        mBtnPlay.setText("  VÀO GAME NGAY  ");
        mBtnPlay.setTextColor(Color.parseColor("#16120A"));
        mBtnPlay.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(Color.parseColor("#D4A134"));
        pbg.setCornerRadius(dp(6));
        mBtnPlay.setBackground(pbg);
        // Play starts disabled and dimmed. Only a call to updateUI with playEnabled true, after a
        // full sync, turns it on.
        mBtnPlay.setEnabled(false);
        mBtnPlay.setAlpha(0.45f);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchNativeGame(); }
        });
        LinearLayout.LayoutParams lpPlay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        lpPlay.leftMargin = dp(12);
        btnRow.addView(mBtnPlay, lpPlay);

        card.addView(btnRow);

        LinearLayout.LayoutParams lcard = new LinearLayout.LayoutParams(
                dp(560), ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.addView(card, lcard);

        setContentView(wrapper);
    }

    private void updateUI(final String l1, final String l2,
                          final int f, final int t,
                          final boolean playEnabled,
                          final boolean retryVisible,
                          final boolean error) {
        // May be called from the worker thread, so every view change is posted to the UI thread.
        // Progress values are clamped, for example 1200 shows as 1000 and -5 shows as 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus1.setText(l1);
                mTvStatus1.setTextColor(error ? Color.parseColor("#FF7878") : Color.parseColor("#EDF2FA"));
                mTvStatus2.setText(l2);
                mPbFile.setProgress(Math.max(0, Math.min(1000, f)));
                mPbTotal.setProgress(Math.max(0, Math.min(1000, t)));
                mBtnRetry.setVisibility(retryVisible ? View.VISIBLE : View.GONE);
                mBtnPlay.setEnabled(playEnabled);
                mBtnPlay.setAlpha(playEnabled ? 1f : 0.45f);
            }
        });
    }

    private File resolveGameRootDir() {
        File sdDir = new File("/sdcard/tghm");
        // Uses the shared /sdcard/tghm folder only when it already holds element/configs.pck.
        // Otherwise it uses the app-specific external directory, or internal storage when external
        // storage is unavailable.
        if (new File(sdDir, "element/configs.pck").exists()) return sdDir;
        File extRoot = getExternalFilesDir(null);
        if (extRoot != null) {
            if (!extRoot.exists()) extRoot.mkdirs();
            return extRoot;
        }
        return getFilesDir();
    }

    private void startSyncWorker() {
        if (mRunning) return;
        mRunning = true;
        // Clears any cancel flag left from an earlier run before the new thread starts.
        mCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSyncPipeline();
                } finally {
                    // Resets the guard even when the pipeline throws, so THỬ LẠI can start a new
                    // run.
                    mRunning = false;
                }
            }
        }).start();
    }

    private static boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: with base /data/game, the
        // path /data/gamex/a does not pass, but /data/game/a does.
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        // Canonical paths resolve symlinks and ".." segments before the prefix test, so an entry
        // such as a/../../b is judged by where it really ends up.
        return f.getCanonicalPath().startsWith(basePath);
    }

    private static String formatMB(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        // Uses binary units, for example 1572864 bytes gives "1.5 MB" and 2147483648 bytes (2048
        // MB) gives "2.00 GB".
        if (mb >= 1024) return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        return String.format(Locale.US, "%.1f MB", mb);
    }

    private static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[262144];
        FileInputStream fis = new FileInputStream(file);
        try {
            int n;
            while ((n = fis.read(buf)) > 0) digest.update(buf, 0, n);
        } finally {
            fis.close();
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder(64);
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string that callers compare without regard to case.
        for (byte b : hash) sb.append(String.format("%02x", (b & 0xFF)));
        return sb.toString();
    }

    private static String httpGetText(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "TGHM-Android-Launcher/2.0");
        try {
            // Any status other than 200 becomes an exception. runSyncPipeline treats it the same
            // as a network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException("HTTP " + conn.getResponseCode());
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            // Reads the whole body into memory and decodes it as UTF-8 for the JSON parser.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void downloadWithResume(PackItem item, File target,
                                     long baseDone, long baseTotal) throws Exception {
        // Data goes to a sibling .part file and is renamed to the target only after checks pass,
        // so a half-finished download never sits under the real name.
        File part = new File(target.getAbsolutePath() + ".part");
        if (part.getParentFile() != null && !part.getParentFile().exists())
            part.getParentFile().mkdirs();

        long resume = part.exists() ? part.length() : 0;
        // A leftover part at least as large as the expected size cannot be resumed, so it is
        // deleted and the download restarts from byte 0.
        if (item.size > 0 && resume >= item.size) { part.delete(); resume = 0; }

        HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "TGHM-Android-Launcher/2.0");
        // Asks only for the missing tail; for example, with 300 bytes already on disk the header
        // is "bytes=300-".
        if (resume > 0) conn.setRequestProperty("Range", "bytes=" + resume + "-");

        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new RuntimeException("Máy chủ trả về HTTP " + code + " khi tải " + item.path);
            if (code == HttpURLConnection.HTTP_OK) resume = 0;

            RandomAccessFile raf = new RandomAccessFile(part, "rw");
            try {
                if (resume == 0) raf.setLength(0);
                raf.seek(resume);
                InputStream is = conn.getInputStream();
                byte[] buf = new byte[262144];
                int n;
                long total = resume;
                long speedMark = System.currentTimeMillis();
                long speedBytes = 0;
                while (!mCancelled && (n = is.read(buf)) != -1) {
                    raf.write(buf, 0, n);
                    total += n;
                    speedBytes += n;
                    long now = System.currentTimeMillis();
                    // Progress is published at most every 250 ms. The speed counters reset after
                    // each update, so the MB/s figure covers only the latest window.
                    if (now - speedMark >= 250) {
                        double elapsed = (now - speedMark) / 1000.0;
                        // For example, 2 MB read in 0.5 s gives 4.00 MB/s. The 0.05 s floor keeps
                        // the division away from a zero interval.
                        double mbps = (speedBytes / (1024.0 * 1024.0)) / Math.max(0.05, elapsed);
                        // File progress is bytes written over the expected size in per-mille, for
                        // example 50 MB of 200 MB gives 250. With an unknown size the bar stays at
                        // half.
                        int f = item.size > 0 ? (int) (total * 1000L / item.size) : 500;
                        // Overall progress adds the bytes of earlier queue items, for example
                        // baseDone 100 MB plus 50 MB over a 400 MB total gives 375.
                        int t = baseTotal > 0 ? (int) ((baseDone + total) * 1000L / baseTotal) : f;
                        updateUI("Đang tải: " + item.path,
                                formatMB(total) + " / " + formatMB(item.size > 0 ? item.size : total) +
                                        "  •  " + String.format(Locale.US, "%.2f MB/s", mbps) +
                                        "  •  Tổng: " + String.format(Locale.US, "%.1f%%", t / 10.0),
                                f, t, false, false, false);
                        speedBytes = 0;
                        speedMark = now;
                    }
                }
                raf.close();
            } catch (Throwable tt) {
                raf.close();
                throw tt;
            }
        } finally {
            conn.disconnect();
        }
        // Checked after the connection closes, so a cancelled transfer keeps its .part file for a
        // later resume but is never renamed into place.
        if (mCancelled) throw new RuntimeException("Đã hủy tải.");

        if (item.sha256 != null && !item.sha256.isEmpty()) {
            updateUI("Đang kiểm tra SHA-256: " + item.path, "Xác thực tính toàn vẹn gói dữ liệu...",
                    1000, 985, false, false, false);
            String got = sha256File(part);
            // On a hash mismatch the part file is deleted, so the next attempt starts from zero
            // instead of resuming from corrupt data.
            if (!got.equalsIgnoreCase(item.sha256)) {
                part.delete();
                throw new RuntimeException("Sai mã SHA-256 ở " + item.path + ", vui lòng thử lại.");
            }
        } else if (item.size > 0 && part.length() < item.size) {
            throw new RuntimeException("Tải chưa đủ dữ liệu ở " + item.path + ", vui lòng thử lại.");
        }
        if (target.exists()) target.delete();
        if (!part.renameTo(target))
            throw new RuntimeException("Không thể lưu tệp: " + target.getAbsolutePath());
    }

    private void extractZipForAndroid(File zipFile, File outRoot) throws Exception {
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            byte[] buf = new byte[262144];
            while (!mCancelled && entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName().replace('\\', '/');
                if (entryName.contains("..")) continue;
                String lower = entryName.toLowerCase(Locale.US);
                if (lower.endsWith(".exe") || lower.endsWith(".dll") || lower.endsWith(".chm")) continue;

                File out = new File(outRoot, entryName);
                if (!isInsideDir(outRoot, out)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates missing parent folders, because archives need not list directory entries
                // before the files inside them.
                if (out.getParentFile() != null && !out.getParentFile().exists())
                    out.getParentFile().mkdirs();

                InputStream is = zf.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                } finally {
                    fos.close();
                    is.close();
                }
            }
            if (mCancelled) throw new RuntimeException("Đã hủy giải nén.");
        } finally {
            zf.close();
        }
    }

    private void runSyncPipeline() {
        File gameDiskRoot = resolveGameRootDir();
        // Recorded before any network call, so a failed manifest fetch can still launch an already
        // installed game.
        boolean configsPckReady = new File(gameDiskRoot, "element/configs.pck").exists();

        updateUI("Đang kết nối máy chủ Thế Giới Hoàn Mỹ...", "Kiểm tra bản cập nhật mới nhất",
                0, 0, false, false, false);

        String manifestText;
        try {
            // The system property tghm.manifest.url overrides the decoded endpoint. The decoded
            // URL is still computed each time, because Java evaluates arguments before the call.
            manifestText = httpGetText(System.getProperty("tghm.manifest.url", decodeEndpointUrl()));
        } catch (Exception e) {
            // When the manifest cannot be fetched but configs.pck exists, the game starts offline.
            // Otherwise an error with a retry button is shown.
            if (configsPckReady) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { launchNativeGame(); }
                });
                return;
            }
            updateUI("Không thể kết nối máy chủ cập nhật!",
                    "Kiểm tra mạng Internet rồi bấm THỬ LẠI.", 0, 0, false, true, true);
            return;
        }

        try {
            JSONObject manifest = new JSONObject(manifestText);
            // The version string is used only for the label. A manifest without one shows the
            // given default.
            final String gameVer = manifest.optString("version", "1.5.1");
            runOnUiThread(new Runnable() {
                @Override public void run() { mTvVersion.setText("Phiên bản Mobile Online: " + gameVer); }
            });

            JSONArray files = manifest.optJSONArray("files");
            List<PackItem> queue = new ArrayList<>();
            long totalBytes = 0;
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject entry = files.getJSONObject(i);
                    PackItem item = new PackItem();
                    item.path = entry.optString("path", "").replace('\\', '/');
                    item.url = entry.optString("url", "");
                    item.size = entry.optLong("size", 0);
                    item.sha256 = entry.optString("sha256", "").toLowerCase(Locale.US);
                    item.extractZip = entry.optBoolean("extract_zip", false);
                    // Entries lacking a path or URL are dropped, as are paths that would resolve
                    // outside the game root.
                    if (item.path.isEmpty() || item.url.isEmpty()) continue;
                    if (!isInsideDir(gameDiskRoot, new File(gameDiskRoot, item.path))) continue;

                    String lower = item.path.toLowerCase(Locale.US);
                    // Loose .exe and .dll files are never queued. Inside archives,
                    // extractZipForAndroid filters them by name instead.
                    if (!item.extractZip && (lower.endsWith(".exe") || lower.endsWith(".dll"))) continue;

                    if (item.extractZip) {
                        // The marker key is the first 16 hex digits of the hash, or "pack" plus
                        // the index when the hash is shorter, for example "pack3" for entry 3
                        // without a hash.
                        String packKey = item.sha256.length() >= 16 ? item.sha256.substring(0, 16) : ("pack" + i);
                        item.packKey = packKey;
                        File marker = new File(gameDiskRoot, ".pack_" + packKey + ".ok");
                        // A pack counts as installed only when its marker exists and configs.pck
                        // is present.
                        if (marker.exists() && new File(gameDiskRoot, "element/configs.pck").exists())
                            continue;
                        // resolveGameRootDir returns /sdcard/tghm only when configs.pck is already
                        // there, so archive packs are not queued for that folder.
                        if (gameDiskRoot.getAbsolutePath().equals("/sdcard/tghm") && configsPckReady)
                            continue;
                        queue.add(item);
                        totalBytes += item.size;
                        continue;
                    }

                    File out = new File(gameDiskRoot, item.path);
                    // A plain file is skipped when its length matches the manifest, or the
                    // manifest has no size, and its hash matches or none is given. Otherwise it is
                    // downloaded again.
                    if (out.exists() && (item.size == 0 || out.length() == item.size)) {
                        if (item.sha256.isEmpty() || sha256File(out).equalsIgnoreCase(item.sha256))
                            continue;
                    }
                    queue.add(item);
                    totalBytes += item.size;
                }
            }

            // With nothing to fetch, the game starts if configs.pck exists. Otherwise the manifest
            // offers nothing usable yet, and a retry is offered.
            if (queue.isEmpty()) {
                if (new File(gameDiskRoot, "element/configs.pck").exists()) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { launchNativeGame(); }
                    });
                    return;
                }
                updateUI("Máy chủ đang chuẩn bị gói dữ liệu tải về!",
                        "Vui lòng quay lại sau ít phút.", 0, 0, false, true, true);
                return;
            }

            long doneBytes = 0;
            for (int i = 0; i < queue.size(); i++) {
                PackItem item = queue.get(i);
                File out = new File(gameDiskRoot, item.path);
                downloadWithResume(item, out, doneBytes, totalBytes);
                // Adds the manifest size rather than bytes actually read, keeping the overall bar
                // consistent with totalBytes, which was summed the same way.
                doneBytes += item.size;

                if (item.extractZip) {
                    updateUI("Đang giải nén gói dữ liệu Mobile (" + (i + 1) + "/" + queue.size() + ")...",
                            "Đang bung gói " + item.path + " — Vui lòng không thoát ứng dụng",
                            1000, 960, false, false, false);
                    extractZipForAndroid(out, gameDiskRoot);
                    // The empty marker file is created only after a full extraction, then the
                    // archive is deleted to free space. An interrupted unzip leaves no marker, so
                    // the pack is fetched again.
                    new FileOutputStream(new File(gameDiskRoot, ".pack_" + item.packKey + ".ok")).close();
                    out.delete();
                }
            }

            // Only this path enables the play button. Every failure instead shows its message with
            // the retry button.
            updateUI("Đồng bộ dữ liệu hoàn tất 100%!",
                    "Bấm [ VÀO GAME NGAY ] để bước vào Đại Lục Hoàn Mỹ.",
                    1000, 1000, true, false, false);

        } catch (Exception e) {
            // Any exception from download, hash check, unzip or JSON parsing ends the run here,
            // and its message becomes the second status line.
            updateUI("Chưa hoàn tất tải dữ liệu!",
                    e.getMessage() != null ? e.getMessage() : e.toString(),
                    0, 0, false, true, true);
        }
    }

    private void launchNativeGame() {
        startActivity(new Intent(this, NativeGameActivity.class));
        // Finishes the updater so that Back from the game does not return to this screen.
        finish();
    }

    /**
     * One manifest entry: path is relative with forward slashes, size 0 means unknown, an empty
     * sha256 means no hash check, and packKey is set only for archive packs.
     */
    private static class PackItem {
        String path;
        String url;
        long size;
        String sha256;
        boolean extractZip;
        String packKey;
    }
}
