/*
 * Robolectric tests that launch the app with App.launch and then drive MainActivity's genre
 * chevron, genre buttons and side menu, checking which tabs show and which charts load. Each tap
 * goes through click, which turns the main looper so the work the tap posted has run before any
 * assertion. Chart loads finish later, so the tests poll loaded with App.spin. The offline and
 * failure tests wait for rock.db in the files directory, delete it, and then either cut the
 * network or point the index at a failing feed.
 */
package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity main;

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return App.text(main.getWindow().getDecorView(), id);
    }

    /**
     * App.spin with a condition that is already true idles the looper for 10 ms and then until it
     * is idle, so every task the tap posted has run when click returns.
     */
    private void click(int id) {
        view(id).performClick();
        App.spin(() -> true);
    }

    /**
     * A chart counts as loaded only when it holds 25 titles starting with first, its tab shows,
     * the loading tab is hidden and the chevron is enabled again. A filled list behind a spinner
     * that still shows fails the check.
     */
    private boolean loaded(java.util.List<String> titles, String first, int tab) {
        return titles.size() == 25 && titles.get(0).equals(first) && view(tab).getVisibility() == View.VISIBLE
                && view(R.id.loading_tab).getVisibility() == View.INVISIBLE && view(R.id.chevron).isEnabled();
    }

    /**
     * Two chevron taps first show the genre list with an up arrow and then hide it with a down
     * arrow. Choosing Rock sets the header, loads the Rock chart and closes the list. The same
     * choice in Top Albums replaces Amber Echoes with Iron Anthems.
     */
    @Test
    public void genresLoadTheirChartInTheCurrentSection() throws Exception {
        main = App.launch();
        click(R.id.chevron);
        assertEquals(View.VISIBLE, view(R.id.GenresList).getVisibility());
        assertEquals("▲", text(R.id.chevron));
        click(R.id.chevron);
        assertEquals(View.INVISIBLE, view(R.id.GenresList).getVisibility());
        assertEquals("▼", text(R.id.chevron));

        click(R.id.chevron);
        click(R.id.rock_butt);
        assertEquals("Rock", text(R.id.header_text));
        App.spin(() -> loaded(main.TITLE, "Iron Stones Rock", R.id.chart_tab));
        assertEquals(View.INVISIBLE, view(R.id.GenresList).getVisibility());

        click(R.id.menu);
        click(R.id.button_top_albums);
        App.spin(() -> loaded(main.aTITLE, "Amber Echoes", R.id.albums_chart_tab));
        click(R.id.chevron);
        click(R.id.rock_butt);
        App.spin(() -> loaded(main.aTITLE, "Iron Anthems", R.id.albums_chart_tab));
        assertEquals("Rock", text(R.id.header_text));
    }

    @Test
    public void offlineAGenreLoadsOnlyWhenItsFeedIsCached() throws Exception {
        main = App.launch();
        // After rock.db appears, the looper turns once more, so nothing still queued runs after
        // the file is deleted and the network is cut.
        App.spin(() -> new File(main.getFilesDir(), "rock.db").isFile());
        App.spin(() -> true);
        new File(main.getFilesDir(), "rock.db").delete();
        App.network(false);
        click(R.id.chevron);
        click(R.id.rock_butt);
        // Offline and with no cached feed, Rock fails with the no-connection message; the wait
        // also requires the chevron and the menu to be enabled again.
        App.spin(() -> "No Internet Connection!".equals(text(R.id.progress)) && view(R.id.chevron).isEnabled()
                && view(R.id.menu).isEnabled());

        click(R.id.chevron);
        click(R.id.all_categories_butt);
        App.spin(() -> loaded(main.TITLE, "Amber Skies Over The Quiet Harbour Town", R.id.chart_tab));

        // With no index cached either, Top Songs says so once and stops loading.
        new File(main.getFilesDir(), "itunes_database.db").delete();
        click(R.id.menu);
        click(R.id.button_top_songs);
        App.spin(() -> "No Internet Connection!".equals(text(R.id.progress)) && view(R.id.menu).isEnabled());
        // The pause gives background threads time to post more work; an idle looper afterwards
        // shows that the failure is not retried in a loop.
        Thread.sleep(300);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void aGenreFeedThatFailsToDownloadShowsNoNetworkAndLeavesNoFile() throws Exception {
        main = App.launch();
        File rock = new File(main.getFilesDir(), "rock.db");
        App.spin(() -> rock.isFile());
        Thread.sleep(200);
        rock.delete();
        // A server that breaks off the feed after its first bytes.
        ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = cut.accept()) {
                    socket.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n{\"feed\":\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        for (String feed : new String[]{App.SAMPLE + "not_served.json", "http://127.0.0.1:" + cut.getLocalPort() + "/rock.json"}) {
            // Rewrites the cached index as a single Rock record whose last field is the feed URL,
            // so tapping Rock fetches that feed.
            Files.write(new File(main.getFilesDir(), "itunes_database.db").toPath(), ("1#songs#us#25#Rock#1#" + feed).getBytes());
            ((TextView) view(R.id.progress)).setText("");
            click(R.id.chevron);
            click(R.id.rock_butt);
            App.spin(() -> "No Internet Connection!".equals(text(R.id.progress)) && view(R.id.menu).isEnabled());
            // A failed or cut-off download leaves no rock.db behind.
            assertFalse(rock.exists());
        }
        cut.close();
    }

    @Test
    public void menuSwitchesSectionsAndHighlightsTheChosenOne() throws Exception {
        main = App.launch();
        int[] buttons = {R.id.button_top_songs, R.id.button_top_albums, R.id.button_favorites, R.id.button_about};
        int[] tabs = {R.id.chart_tab, R.id.albums_chart_tab, R.id.favorites_tab, R.id.about_tab};
        click(R.id.menu);
        assertEquals(View.VISIBLE, view(R.id.general_menu_tab).getVisibility());
        click(R.id.menu);
        assertEquals(View.INVISIBLE, view(R.id.general_menu_tab).getVisibility());
        // Picks About, Favorites, Top Albums and Top Songs in that order, waiting on the two chart
        // sections because they load. Ending on Top Songs means each button is seen both
        // highlighted and cleared.
        for (int chosen : new int[]{3, 2, 1, 0}) {
            click(R.id.menu);
            click(buttons[chosen]);
            if (chosen == 0) {
                App.spin(() -> loaded(main.TITLE, "Amber Skies Over The Quiet Harbour Town", R.id.chart_tab));
            } else if (chosen == 1) {
                App.spin(() -> loaded(main.aTITLE, "Amber Echoes", R.id.albums_chart_tab));
            }
            assertEquals(View.INVISIBLE, view(R.id.general_menu_tab).getVisibility());
            assertEquals(View.VISIBLE, view(tabs[chosen]).getVisibility());
            assertEquals(chosen < 2 ? View.VISIBLE : View.INVISIBLE, view(R.id.chevron).getVisibility());
            for (int b = 0; b < buttons.length; b++) {
                int color = ((ColorDrawable) view(buttons[b]).getBackground()).getColor();
                // Only the chosen button has the #98333333 background; the other three are
                // transparent.
                assertEquals(b == chosen ? Color.parseColor("#98333333") : Color.TRANSPARENT, color);
            }
        }
        assertEquals("All Categories", text(R.id.header_text));
    }

    @Test
    public void topAlbumsRowsShowRankTitleArtistGenreAndCover() throws Exception {
        main = App.launch();
        click(R.id.menu);
        click(R.id.button_top_albums);
        App.spin(() -> loaded(main.aTITLE, "Amber Echoes", R.id.albums_chart_tab));
        assertTrue(new File(main.getFilesDir(), "album_all_categories.db").isFile());
        ListView list = main.findViewById(R.id.albums_chart);
        assertEquals(25, list.getAdapter().getCount());
        // Position 1 is the second album, so its rank reads 2. App.row lays out the list first, so
        // the row exists as a child view.
        View row = App.row(list, 1);
        assertEquals("2", App.text(row, R.id.song_index));
        assertEquals("Velvet Echoes", App.text(row, R.id.title_text));
        assertEquals("Mira Holt", App.text(row, R.id.artist_text));
        assertEquals("Rock", App.text(row, R.id.genre_text));
        assertEquals(main.getFilesDir() + "/3002.jpg", App.coverPath(row.findViewById(R.id.cover_img)));

        // A row binds without waiting for its cover, which is set when decoded.
        assertEquals(main.getFilesDir() + "/3004.jpg", App.coverPath(App.newRowCover(list, 3)));
    }
}
