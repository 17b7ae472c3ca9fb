package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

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
        App.answer(boot, PackageManager.PERMISSION_DENIED);
        App.spin(() -> true);
        assertEquals("Permission Denied!", ((TextView) boot.findViewById(R.id.status_text)).getText().toString());
        assertEquals(200, shadowOf(boot).getLastRequestedPermission().requestCode);
        assertNotSame(first, shadowOf(boot).getLastRequestedPermission());
        Thread.sleep(300);
        App.spin(() -> true);
        assertTrue(BootActivity.bTITLE.isEmpty());
        assertTrue(!new File(files, "itunes_database.db").exists());
    }

    @Test
    public void freshCacheIsUsedAndStaleIndexIsDownloadedAgain() throws Exception {
        String served = new String(Files.readAllBytes(new File("stubs/www/itunes_database.db").toPath()));
        String cachedIndex = "0#songs#us#25#All Categories#0#" + App.SAMPLE + "not_served.json";
        String feed = new String(Files.readAllBytes(new File("stubs/www/feeds/all_categories.json").toPath()));
        Files.write(new File(files, "itunes_database.db").toPath(), cachedIndex.getBytes());
        Files.write(new File(files, "all_categories.db").toPath(), feed.replace("Velvet Skies", "Cached Song").getBytes());
        App.launch();
        assertEquals("Cached Song", BootActivity.bTITLE.get(1));
        assertEquals(cachedIndex, read("itunes_database.db"));

        File index = new File(files, "itunes_database.db");
        index.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
        App.launch();
        assertEquals(served.trim(), read("itunes_database.db").trim());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()));
    }
}
