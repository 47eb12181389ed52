/*
 * Tests the file and cache helpers, the debug log and the interstitial queue under Robolectric.
 * Assets are read from the app built by Robolectric. Downloads run against local HTTP servers on
 * free ports, and results are written into a temporary folder. Each download test checks the
 * MIACacheError code for a good bundle and for a failing one.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.ads.InterstitialManager;
import com.zentetix.miacore.cache.MIACacheError;
import com.zentetix.miacore.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StandInServer;

/**
 * The helpers that nothing in the app calls yet: files and the cache download (against the
 * stand-in server's cache bundles), the debug log, the interstitial queue.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Gives each test a new folder that is removed after it, so the downloaded trees never mix
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric app, whose AssetManager supplies the fonts and the settings JSON.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetsAndDownloadsLandInStorageAndJsonIsReadFromAssets() throws Exception {
        Storage storage = new Storage();
        // Ends with a slash because the helpers and asserts build paths by plain string
        // concatenation.
        String target = folder.getRoot().getPath() + "/";
        // The asset folder is copied under its own name, so the font lands at target +
        // "fonts/Roboto-Bold.ttf". All four files in the folder are expected.
        assertTrue(FileUtils.copyAssetTo(app, "fonts", storage, target));
        assertArrayEquals(assetBytes("fonts/Roboto-Bold.ttf"), Files.readAllBytes(new File(target + "fonts/Roboto-Bold.ttf").toPath()));
        assertEquals(4, new File(target + "fonts").list().length);

        assertTrue(FileUtils.readJSONFromAssets("settings.json").has("controllers"));
        // A missing asset gives an empty JSONObject with length 0, not an exception.
        assertEquals(0, FileUtils.readJSONFromAssets("no-such.json").length());

        // Port 0 lets the OS pick a free port, which is read back from the server's address.
        HttpServer server = StandInServer.start(0, new File("stubs/server/products.json"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/cache/";
        String cache = target + "cache/welcome";
        MIACacheError ok = FileUtils.downloadFileAndUnzip(storage, cache, base + "welcome.zip");
        MIACacheError missing = FileUtils.downloadFileAndUnzip(storage, target + "cache/other", base + "other.zip");
        // Stopped once both downloads are done, before the asserts run.
        server.stop(0);
        assertEquals(MIACacheError.Code.OK, ok.getCodeValue());
        assertEquals("Gate rules", new JSONObject(new String(Files.readAllBytes(new File(cache, "pages/rules.json").toPath()), StandardCharsets.UTF_8)).getString("title"));
        assertTrue(new File(cache, "readme.txt").isFile());
        // A 404 reply maps to the HTTP code. Its text carries the status, and no folder is left at
        // the target.
        assertEquals(MIACacheError.Code.HTTP, missing.getCodeValue());
        assertEquals("HTTP (404)", missing.toString());
        assertFalse(new File(target + "cache/other").exists());
    }

    @Test
    public void aBundleWithoutLengthOrWithFoldersIsUnzippedAndACutOneFails() throws Exception {
        // The directory entry "pages/" comes before its file, so the unzip must handle folder
        // entries as well as files.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pages/"));
            out.putNextEntry(new ZipEntry("pages/rules.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zip.toByteArray();
        // Sent chunked, with no length (0), or with its length but only half of it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // For /cut.zip the full length is declared but only half the bytes are written. For
        // example, a 200 byte zip is announced as 200 and only 100 are sent, so the client sees
        // the body end early.
        server.createContext("/", exchange -> {
            boolean cut = exchange.getRequestURI().getPath().equals("/cut.zip");
            exchange.sendResponseHeaders(200, cut ? bytes.length : 0);
            exchange.getResponseBody().write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
            // Closing the exchange ends the response, including a short one.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String target = folder.getRoot().getPath() + "/";
        MIACacheError whole = FileUtils.downloadFileAndUnzip(new Storage(), target + "whole", base + "whole.zip");
        MIACacheError cut = FileUtils.downloadFileAndUnzip(new Storage(), target + "cut", base + "cut.zip");
        server.stop(0);
        assertEquals(MIACacheError.Code.OK, whole.getCodeValue());
        assertEquals("{}", new String(Files.readAllBytes(new File(target + "whole/pages/rules.json").toPath()), StandardCharsets.UTF_8));
        // A truncated body gives INTERNAL_ERROR rather than OK or HTTP.
        assertEquals(MIACacheError.Code.INTERNAL_ERROR, cut.getCodeValue());
    }

    /**
     * Reads the asset through the app's AssetManager so the copied file can be compared byte for
     * byte.
     */
    private byte[] assetBytes(String asset) throws Exception {
        return org.apache.commons.io.IOUtils.toByteArray(app.getAssets().open(asset));
    }

    @Test
    public void theDebugLogNamesItsCallersOnlyOutsideReleaseMode() {
        // Without FLAG_DEBUGGABLE the app counts as release mode, so nothing is logged under the
        // "miacore" tag.
        ApplicationUtils.setReleaseMode(app);
        Debugger.log("scan failed");
        assertTrue(ShadowLog.getLogsForTag("miacore").isEmpty());

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // setReleaseMode is called again after the flag is set, which shows the mode is read when
        // that method is called and not on each log.
        ApplicationUtils.setReleaseMode(app);
        Debugger.log("scan failed");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("miacore");
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertTrue(logs.get(0).msg.endsWith("scan failed"));
        // The second entry must name the calling test's fully qualified class and method.
        assertTrue(logs.get(1).msg.contains(FileUtilsTest.class.getName() + ".theDebugLogNamesItsCallersOnlyOutsideReleaseMode"));
    }

    @Test
    public void queuedInterstitialsShowInTheirOrderAndOnlyWhenLoaded() {
        List<String> shown = new ArrayList<>();
        // A shared singleton, so its queue is the same one across every test that uses
        // getInstance.
        InterstitialManager ads = InterstitialManager.getInstance();
        ads.enqueue(ad("first", true, shown));
        // A plain ad whose isLoaded returns false. Its pop must be skipped without showing
        // anything.
        ads.enqueue(new PublisherInterstitialAd());
        ads.enqueue(ad("third", true, shown));
        ads.pop();
        ads.pop();
        ads.pop();
        // A fourth pop on a queue that held three ads must not fail.
        ads.pop();
        assertEquals(List.of("first", "third"), shown);
    }

    /**
     * The ad reports the given loaded state and records its name when shown, so the order of shows
     * can be checked.
     */
    private static PublisherInterstitialAd ad(String name, boolean loaded, List<String> shown) {
        return new PublisherInterstitialAd() {
            @Override public boolean isLoaded() { return loaded; }
            @Override public void show() { shown.add(name); }
        };
    }
}
