/*
 * Robolectric tests for the About links, the ads switch, analytics and the background feed
 * prefetch, run against the sample server. open taps a view and returns the intent the activity
 * started. Ads and analytics are checked only through the messages logged under their tags, which
 * logs collects from ShadowLog. The ads test sets MainActivity.SHOW_ADS_URL between openSplash and
 * allow, so MainActivity reads the switch from a server that serves a different file.
 */
package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    private MainActivity main;

    private Intent open(int link) {
        main.findViewById(link).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Facebook versions 3002850 and 3002849 get the two app URL forms, and with the app removed
     * the link opens the web page. After checkActivities(true), only resolvable intents start;
     * with only an https browser installed, the Twitter and Google links fall back to their web
     * pages.
     */
    @Test
    public void aboutLinksOpenTheAppsOrTheirWebPages() throws Exception {
        main = App.launch();
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        for (int version : new int[]{3002850, 3002849}) {
            PackageInfo facebook = new PackageInfo();
            facebook.packageName = "com.facebook.katana";
            facebook.versionCode = version;
            packages.installPackage(facebook);
            assertEquals(version == 3002850 ? "fb://facewebmodal/f?href=https://www.facebook.com/examplepage/"
                    : "fb://page/examplepage", open(R.id.button_about_fb).getDataString());
        }
        packages.removePackage("com.facebook.katana");
        assertEquals("https://www.facebook.com/examplepage/", open(R.id.button_about_fb).getDataString());
        assertEquals("twitter://user?screen_name=exampleuser", open(R.id.button_about_twitter).getDataString());
        Intent plus = open(R.id.button_about_google);
        assertEquals("com.google.android.apps.plus.phone.UrlGatewayActivity", plus.getComponent().getClassName());
        Intent email = open(R.id.button_about_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("http://www.app.example", open(R.id.button_about_website).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.install("browser", Intent.ACTION_VIEW, "https");
        assertEquals("https://twitter.com/exampleuser", open(R.id.button_about_twitter).getDataString());
        assertEquals("https://plus.google.com/100000000000000000000/posts", open(R.id.button_about_google).getDataString());
    }

    /**
     * The last AppIndex message; this throws if none was logged.
     */
    private static String lastAppIndex() {
        List<String> appIndex = logs("AppIndex");
        return appIndex.get(appIndex.size() - 1);
    }

    /**
     * Clicks rows 0 to times - 1, passing each row's position as its id as well.
     */
    private void clickAlbums(int times) {
        ListView albums = main.findViewById(R.id.albums_chart);
        for (int i = 0; i < times; i++) {
            albums.performItemClick(App.row(albums, i), i, i);
        }
    }

    @Test
    public void adsFollowTheRemoteSwitchAndHitsReachAnalytics() throws Exception {
        // A show_ads file saying false, served on a free port, turns ads off: twelve album clicks
        // then log no interstitial.
        File off = Files.createTempDirectory("ads").toFile();
        Files.write(new File(off, "show_ads").toPath(), "norvino:false".getBytes());
        HttpServer server = StubServer.serve(off, 0);
        BootActivity boot = App.openSplash();
        // Set after openSplash, which points it at the sample server, and before allow, so
        // MainActivity fetches this server's switch.
        MainActivity.SHOW_ADS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/show_ads";
        App.allow(boot);
        main = App.open(boot);
        App.spin(() -> !main._adsState);
        App.showAlbums(main);
        clickAlbums(12);
        assertTrue(logs("InterstitialAd").isEmpty());
        server.stop(0);

        // The second launch uses the sample switch: the fifth album click logs one interstitial,
        // and the next four add none.
        main = App.launch();
        assertTrue(lastAppIndex().matches("start .* Main Page .*"));
        App.showAlbums(main);
        clickAlbums(4);
        assertTrue(logs("InterstitialAd").isEmpty());
        clickAlbums(1);
        assertEquals(1, logs("InterstitialAd").size());
        clickAlbums(4);
        assertEquals(1, logs("InterstitialAd").size());
        assertTrue(logs("Tracker").contains("screen=Top Albums {type=screenview}"));

        // Registers a 30000 ms duration with no preparation delay for song 1001's preview, so
        // ShadowMediaPlayer can prepare that source when the first song is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.SAMPLE + "preview.wav?id=1001"),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        main.findViewById(R.id.menu).performClick();
        main.findViewById(R.id.button_top_songs).performClick();
        App.spin(() -> main.findViewById(R.id.loading_tab).getVisibility() == View.INVISIBLE);
        ListView songs = main.findViewById(R.id.chart_list);
        songs.performItemClick(App.row(songs, 0), 0, 0);
        // The test expects the logged song name to be the title cut to its first 29 characters.
        App.spin(() -> logs("FirebaseAnalytics").contains("listen_song Bundle[{song_name=Amber Skies Over The Quiet Ha}]"));
        // Pausing and stopping MainActivity logs the AppIndex end record.
        App.shown.pause().stop();
        assertTrue(lastAppIndex().matches("end .* Main Page .*"));
    }

    @Test
    public void backgroundPrefetchFetchesOnlyUncachedGenreFeeds() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File cached = new File(files, "all_categories.db");
        Files.copy(new File("stubs/www/feeds/all_categories.json").toPath(), cached.toPath());
        // Ages the cached all-categories feed by 13 hours: 13 * 3600 * 1000 = 46,800,000 ms.
        long old = System.currentTimeMillis() - 13 * 3600 * 1000L;
        cached.setLastModified(old);
        main = App.launch();
        App.spin(() -> new File(files, "rock.db").isFile());
        Thread.sleep(200);
        // Comparing whole seconds avoids failures from coarser file-system timestamps. An
        // unchanged time shows that the cached feed was not fetched again, while rock.db was.
        assertEquals(old / 1000, cached.lastModified() / 1000);
    }
}
