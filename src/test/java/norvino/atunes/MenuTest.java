/*
 * Robolectric tests of the long-press dialog on song, album and favourite rows: listening on
 * YouTube, copying, sharing, and adding or removing favourites. longPress calls the list's
 * long-click listener on a laid-out row and returns the newest dialog. press taps a dialog button,
 * turns the looper and returns the activity the app started, which assertShared unwraps from its
 * chooser.
 */
package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity main;

    private Dialog longPress(int listId, int position) {
        ListView list = main.findViewById(listId);
        // Calls the listener directly with the row at position, passing position as the id as
        // well.
        list.getOnItemLongClickListener().onItemLongClick(list, App.row(list, position), position, position);
        App.spin(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    private Intent press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        App.spin(() -> true);
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertShared(Intent chooser, String title, String artist, String link) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text starts with the title, artist and store link on separate lines; anything
        // after them is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n" + artist + "\n" + link));
    }

    private void assertCopied(Dialog dialog, String text) {
        press(dialog, R.id.button_copy);
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied text is also what the toast shows.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressMenuListensCopiesAndSharesSongsAndAlbums() throws Exception {
        main = App.launch();
        // With checkActivities(true), only intents that an installed activity resolves can start,
        // so the browser and the chooser are installed first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.install("browser", Intent.ACTION_VIEW, "http");
        App.install("chooser", Intent.ACTION_CHOOSER, null);
        Dialog song = longPress(R.id.chart_list, 1);
        assertEquals(View.VISIBLE, song.findViewById(R.id.button_favorite).getVisibility());
        // With no YouTube app installed, the search opens as a web URL with spaces encoded as %20.
        // Once an app that handles ACTION_SEARCH is installed, the intent targets its package and
        // carries the query as an extra.
        assertEquals("http://www.youtube.com/results?search_query=Velvet%20Skies%20Mira%20Holt",
                press(song, R.id.button_listen_youtube).getDataString());
        App.install("com.google.android.youtube", Intent.ACTION_SEARCH, null);
        Intent search = press(song, R.id.button_listen_youtube);
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Velvet Skies Mira Holt", search.getStringExtra("query"));
        assertCopied(song, "Velvet Skies Mira Holt");
        assertShared(press(song, R.id.button_google_play), "Velvet Skies", "Mira Holt", App.SAMPLE + "store.html?id=1002");

        App.showAlbums(main);
        Dialog album = longPress(R.id.albums_chart, 2);
        // Album dialogs hide the favourite button and relabel share and copy for albums.
        assertEquals(View.GONE, album.findViewById(R.id.button_favorite).getVisibility());
        assertEquals("Share this Album", App.text(album.getWindow().getDecorView(), R.id.text_google_play));
        assertEquals("Copy Album's Name", App.text(album.getWindow().getDecorView(), R.id.text_copy_song));
        assertEquals("Silver Echoes Okra Beat", press(album, R.id.button_listen_youtube).getStringExtra("query"));
        assertCopied(album, "Silver Echoes Okra Beat");
        assertShared(press(album, R.id.button_google_play), "Silver Echoes", "Okra Beat", App.SAMPLE + "store.html?id=3003");
    }

    @Test
    public void favouritesAreAddedOnceSavedReloadedAndRemoved() throws Exception {
        main = App.launch();
        File saved = new File(main.getFilesDir(), "_favorites.db");
        for (int twice = 0; twice < 2; twice++) {
            // Adding the same song twice still leaves one favourite. The wait is met at once on
            // the second pass, so the pause and the extra looper turn let any duplicate show up
            // before the count is checked.
            longPress(R.id.chart_list, 2).findViewById(R.id.button_favorite).performClick();
            App.spin(() -> saved.isFile() && main.favorites_adapter.getCount() == 1);
        }
        Thread.sleep(200);
        App.spin(() -> true);
        assertEquals(1, main.favorites_adapter.getCount());
        // The saved record joins the song's fields with # and ends with |.
        String record = "Silver Skies#Album of Silver Skies#2026-11-03T00:00:00-07:00#3#1003.jpg#Dance#"
                + App.SAMPLE + "preview.wav?id=1003#" + App.SAMPLE + "store.html?id=1003#Okra Beat|";
        assertEquals(record, new String(Files.readAllBytes(saved.toPath())));

        // A new launch reads the favourite back from _favorites.db.
        main = App.launch();
        main.findViewById(R.id.menu).performClick();
        main.findViewById(R.id.button_favorites).performClick();
        App.spin(() -> true);
        ListView favorites = main.findViewById(R.id.favorites_list);
        assertEquals("Silver Skies", App.text(App.row(favorites, 0), R.id.title_text));

        Dialog favorite = longPress(R.id.favorites_list, 0);
        // In the favourites list, the dialog offers Remove instead.
        assertEquals("Remove", App.text(favorite.getWindow().getDecorView(), R.id.text_add_favorite));
        assertShared(press(favorite, R.id.button_google_play), "Silver Skies", "Okra Beat", App.SAMPLE + "store.html?id=1003");
        favorite.findViewById(R.id.button_favorite).performClick();
        // Its parent moves the list, which lays it out without measuring it, before the removal's
        // turn comes: the rows must still match the lists.
        Thread.sleep(200);
        favorites.layout(0, 1, 480, 4001);
        App.spin(() -> main.favorites_adapter.getCount() == 0);
        // Removing the only favourite leaves the file empty rather than deleting it.
        assertEquals("", new String(Files.readAllBytes(saved.toPath())));
    }
}
