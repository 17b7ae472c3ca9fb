/*
 * Robolectric tests of MainActivity's chart list and preview player. The first test checks that
 * the chart shows 25 rows and that each row's texts and cover file match its song, with song ids
 * equal to the zero-based position plus 1001. The second test registers media info for previews
 * 1001 and 1002. It then taps rows and the sample button, checking main.player, its data source
 * and the play button's label after each step. It ends with a double tap while player creation is
 * slow, and a tap with the network off.
 */
package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    @Test
    public void chartRowsShowRankTitleAlbumArtistGenreAndCover() throws Exception {
        MainActivity main = App.launch();
        ListView list = main.findViewById(R.id.chart_list);
        assertEquals(25, list.getAdapter().getCount());
        // Position 1 is the second row, so its one-based rank reads "2" and its song id is 1002.
        View row = App.row(list, 1);
        assertEquals("2", App.text(row, R.id.song_index));
        assertEquals("Velvet Skies", App.text(row, R.id.title_text));
        assertEquals("Album of Velvet Skies", App.text(row, R.id.album_text));
        assertEquals("Mira Holt", App.text(row, R.id.artist_text));
        assertEquals("Rock", App.text(row, R.id.genre_text));
        // Cover files are named after the song id, so row 1 gives 1002.jpg in the app's files
        // folder.
        assertEquals(main.getFilesDir() + "/1002.jpg", App.coverPath(row.findViewById(R.id.cover_img)));

        // A row binds without waiting for its cover, which is set when decoded.
        assertEquals(main.getFilesDir() + "/1004.jpg", App.coverPath(App.newRowCover(list, 3)));
    }

    @Test
    public void tappingASongPlaysItsPreviewAndTheSampleButtonToggles() throws Exception {
        for (int id = 1001; id <= 1002; id++) {
            // The Robolectric shadow player rejects a data source with no registered media info.
            // MediaInfo(30000, 0) gives a 30000 ms preview that prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(preview(id),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        MainActivity main = App.launch();
        ListView list = main.findViewById(R.id.chart_list);
        list.performItemClick(App.row(list, 0), 0, 0);
        App.spin(() -> main.player != null && main.player.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_tab).getVisibility());
        assertEquals("Amber Skies Over The Quiet Harbour Town", App.text(main.getWindow().getDecorView(), R.id.pre_title));
        assertEquals("The Lanterns", App.text(main.getWindow().getDecorView(), R.id.pre_artist));
        assertEquals(main.getFilesDir() + "/1001.jpg", App.coverPath(main.findViewById(R.id.pre_image)));
        // The player was given the preview URL for the tapped row's id, 1001.
        assertEquals(preview(1001), dataSource(main));
        assertEquals("Pause", App.text(main.getWindow().getDecorView(), R.id.play_music));

        View sample = main.findViewById(R.id.play_sample_button);
        sample.performClick();
        // Stopping the sample drops the player to null rather than pausing it.
        App.spin(() -> main.player == null);
        assertEquals("Play", App.text(main.getWindow().getDecorView(), R.id.play_music));
        sample.performClick();
        App.spin(() -> main.player != null && main.player.isPlaying());
        assertEquals("Pause", App.text(main.getWindow().getDecorView(), R.id.play_music));

        // Tapping another row moves the same flow to preview 1002.
        list.performItemClick(App.row(list, 1), 1, 1);
        App.spin(() -> main.player != null && main.player.isPlaying()
                && dataSource(main).equals(preview(1002)));

        // Two quick taps on a slow device start the sample and stop it, with one player.
        sample.performClick();
        App.spin(() -> main.player == null);
        AtomicInteger created = new AtomicInteger();
        // Each MediaPlayer creation is counted and held for 200 ms, so both clicks land while the
        // first player is still being made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.incrementAndGet();
            LockSupport.parkNanos(200_000_000L);
        });
        sample.performClick();
        sample.performClick();
        // One second outlasts the 200 ms hold, so any second creation would have finished by now.
        Thread.sleep(1000);
        App.spin(() -> true);
        // A single creation means the second click stopped the pending start instead of making a
        // player.
        assertEquals(1, created.get());
        assertNull(main.player);
        assertEquals("Play", App.text(main.getWindow().getDecorView(), R.id.play_music));

        App.network(false);
        list.performItemClick(App.row(list, 2), 2, 2);
        App.spin(() -> "No Internet Connection!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.player);
    }

    private static DataSource preview(int id) {
        return DataSource.toDataSource(App.SAMPLE + "preview.wav?id=" + id);
    }

    private static DataSource dataSource(MainActivity main) {
        // Shadow.extract needs a non-null player, which is why the spin condition above tests
        // main.player first.
        return ((ShadowMediaPlayer) Shadow.extract(main.player)).getDataSource();
    }
}
