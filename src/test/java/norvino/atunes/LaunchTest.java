/*
 * Robolectric tests of BootActivity's start-up: granting, denying and interrupting the permission
 * request, leaving the splash early, and reusing or refreshing the cached index and feed in the
 * files directory. Each test opens the splash through App.openSplash, which empties the static
 * song lists, so counts such as 25 titles come from this test's loads alone.
 */
package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Allowing loads 25 songs, caches the feed and the first cover, finishes the splash and opens
     * MainActivity on All Categories.
     */
    @Test
    public void allowLoadsTheChartAndOpensMainActivity() throws Exception {
        BootActivity boot = App.openSplash();
        App.allow(boot);
        MainActivity main = App.open(boot);
        assertTrue(boot.isFinishing());
        assertEquals(25, BootActivity.bTITLE.size());
        assertEquals("All Categories", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        assertTrue(new File(files, "all_categories.db").isFile());
        assertTrue(new File(files, "1001.jpg").isFile());
    }

    @Test
    public void denyShowsPermissionDeniedAndAsksAgain() throws Exception {
        BootActivity boot = App.openSplash();
        ShadowActivity.PermissionsRequest first = shadowOf(boot).getLastRequestedPermission();
        // After a denial Android shows the request again, with a rationale.
        shadowOf(boot.getPackageManager()).setShouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE, true);
        // A denial while the rationale flag is set shows the message and asks again with request
        // code 200, as a new request object.
        App.answer(boot, PackageManager.PERMISSION_DENIED);
        App.spin(() -> true);
        assertEquals("Permission Denied!", ((TextView) boot.findViewById(R.id.status_text)).getText().toString());
        assertEquals(200, shadowOf(boot).getLastRequestedPermission().requestCode);
        assertNotSame(first, shadowOf(boot).getLastRequestedPermission());

        // "Don't ask again": Android refuses at once, so asking again would loop; an interrupted
        // request comes back with no results.
        ShadowActivity.PermissionsRequest second = shadowOf(boot).getLastRequestedPermission();
        shadowOf(boot.getPackageManager()).setShouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE, false);
        // With the rationale flag cleared, a denial followed by an interrupted request with null
        // data does not ask again.
        App.answer(boot, PackageManager.PERMISSION_DENIED);
        App.dispatch(boot, null);
        App.spin(() -> true);
        assertSame(second, shadowOf(boot).getLastRequestedPermission());
        assertEquals("Permission Denied!", ((TextView) boot.findViewById(R.id.status_text)).getText().toString());
        // The pause and the extra looper turn let late work show up before the test checks that
        // nothing was loaded or downloaded.
        Thread.sleep(300);
        App.spin(() -> true);
        assertTrue(BootActivity.bTITLE.isEmpty());
        assertTrue(!new File(files, "itunes_database.db").exists());
    }

    @Test
    public void aSplashLeftEarlyOpensNothingAndOneOpenedAgainLoadsTheChartOnce() throws Exception {
        BootActivity asking = App.openSplash();
        // Destroying the splash while it asks for permissions removes its pending auto_rotate
        // callback.
        App.splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(asking.handler.hasCallbacks(asking.auto_rotate));

        BootActivity loading = App.openSplash();
        App.allow(loading);
        // Destroyed after allowing, the splash still loads the chart, but it starts no activity
        // with a component, so MainActivity is not opened.
        App.splash.pause().stop().destroy();
        App.spin(() -> "Starting up...".equals(((TextView) loading.findViewById(R.id.status_text)).getText().toString()));
        Thread.sleep(200);
        App.spin(() -> true);
        for (Intent started; (started = shadowOf(loading).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertEquals(25, BootActivity.bTITLE.size());

        // A new splash opens MainActivity from the lists already loaded; the count staying at 25
        // shows that they are not filled twice.
        MainActivity main = App.open(Robolectric.buildActivity(BootActivity.class).setup().get());
        assertEquals(25, BootActivity.bTITLE.size());
        assertEquals(25, main.TITLE.size());
    }

    @Test
    public void freshCacheIsUsedAndStaleIndexIsDownloadedAgain() throws Exception {
        String served = new String(Files.readAllBytes(new File("stubs/www/itunes_database.db").toPath()));
        // A cached index whose feed URL ends in not_served.json, so a chart that holds Cached Song
        // has to come from the cached feed.
        String cachedIndex = "0#songs#us#25#All Categories#0#" + App.SAMPLE + "not_served.json";
        String feed = new String(Files.readAllBytes(new File("stubs/www/feeds/all_categories.json").toPath()));
        Files.write(new File(files, "itunes_database.db").toPath(), cachedIndex.getBytes());
        feed = feed.replace("Velvet Skies", "Cached Song");
        // The last song's cover is not served: that song is left out and the rest still open.
        int lastCover = feed.lastIndexOf("covers/");
        // Inserts missing/ before the last covers/ path in the feed, which breaks only the last
        // song's cover URL.
        feed = feed.substring(0, lastCover) + "missing/" + feed.substring(lastCover);
        Files.write(new File(files, "all_categories.db").toPath(), feed.getBytes());
        App.launch();
        assertEquals("Cached Song", BootActivity.bTITLE.get(1));
        // 24 of 25 songs: the song with the broken cover is dropped, and the fresh index is not
        // downloaded again.
        assertEquals(24, BootActivity.bTITLE.size());
        assertEquals(cachedIndex, read("itunes_database.db"));

        File index = new File(files, "itunes_database.db");
        // Backdating the index by 13 hours makes the next launch download it again; trim ignores
        // differences in trailing whitespace.
        index.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
        App.launch();
        assertEquals(served.trim(), read("itunes_database.db").trim());
    }

    /**
     * Reads a whole file from the files directory using the platform charset.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()));
    }
}
