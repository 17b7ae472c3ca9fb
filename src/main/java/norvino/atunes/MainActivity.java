/*
 * Shows chart lists of songs and albums for a chosen genre, a saved favourites list and an about
 * page, all as tabs of one screen, with song previews streamed through a MediaPlayer. A tap on a
 * menu or genre button starts a worker thread (_run or _albums_thread) that reads a cached index
 * file, downloads missing or stale files through _Download and _Downloader, parses each genre's
 * JSON feed and posts every row to the main thread through handler. Rows live in parallel
 * ArrayLists, where position i in each list describes row i, and the list adapters share those
 * lists. onCreate must run first, because it binds the static view fields, typefaces and adapters
 * that every other method uses.
 */
package norvino.atunes;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most view fields are static, so each onCreate rebinds them to the newest instance's views.
 * Worker threads reach the views only through handler posts or runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Backs chart_list and is built on the TITLE group of lists, so clearing or filling those
     * lists and then calling notifyDataSetChanged is how the song chart changes.
     */
    chart_item_class adapter;
    /**
     * Created in onCreate before _loadFavorites is called, so the refresh that _loadFavorites
     * posts always finds it set.
     */
    favorite_item_class favorites_adapter = null;
    album_chart_item_class album_adapter = null;

    /**
     * The activity is constructed on the main thread, so this Handler posts to the main looper.
     * Every handler.post in the class therefore runs on the UI thread, which is how worker threads
     * change lists and views.
     */
    Handler handler = new Handler();
    /**
     * Controls the spinning disc: auto_rotate keeps rescheduling itself while this is false. It is
     * set false when a load starts and true on success or by _setNO_NETWORK, from the main thread
     * and from worker threads alike.
     */
    public boolean _stopped = false;
    /**
     * The genre label a loader looks for in column 4 of the index rows, for example "Rock" or "All
     * Categories". genre_Click, _topSongs and _topAlbums set it just before they start a loader.
     */
    public String _searchCat = "";

    /**
     * Null when no preview is loaded. _playSong treats a non-null player as "playing" and releases
     * it, and treats null as "start the current row", so every path that stops playback also sets
     * it back to null.
     */
    MediaPlayer player;

    /**
     * Gate for showing interstitials. It starts true, and only the response to _ADS_VERIFY can
     * turn it off.
     */
    boolean _adsState = true;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    /**
     * List taps since the last interstitial was shown. _launchAds resets it to 0 only when an ad
     * is actually shown, so taps made while no ad is loaded keep counting.
     */
    int _clickCount;
    InterstitialAd mInterstitialAd;

    /**
     * Song chart rows in nine parallel lists. onCreate replaces all nine with the lists held by
     * BootActivity, so these empty initial lists are not used after that.
     */
    public ArrayList<String> TITLE = new ArrayList<>();
    public ArrayList<String> ALBUM = new ArrayList<>();
    public ArrayList<String> RELEASE_DATE = new ArrayList<>();
    public ArrayList<String> INDEX = new ArrayList<>();
    public ArrayList<String> COVER_IMG = new ArrayList<>();
    public ArrayList<String> GENRE = new ArrayList<>();
    public ArrayList<String> AUDIO = new ArrayList<>();
    public ArrayList<String> LINK = new ArrayList<>();
    public ArrayList<String> ARTIST = new ArrayList<>();

    /**
     * Album chart rows in six parallel lists, filled only by _albums_thread and shown through
     * album_adapter.
     */
    public ArrayList<String> aTITLE = new ArrayList<>();
    public ArrayList<String> aINDEX = new ArrayList<>();
    public ArrayList<String> aCOVER_IMG = new ArrayList<>();
    public ArrayList<String> aGENRE = new ArrayList<>();
    public ArrayList<String> aLINK = new ArrayList<>();
    public ArrayList<String> aARTIST = new ArrayList<>();

    /**
     * Favourite rows in nine parallel lists. Position i here matches entry i of _favorites, and
     * the remove path of _callMenu relies on that to delete the same position everywhere.
     */
    public ArrayList<String> fTITLE = new ArrayList<>();
    public ArrayList<String> fALBUM = new ArrayList<>();
    public ArrayList<String> fRELEASE_DATE = new ArrayList<>();
    public ArrayList<String> fINDEX = new ArrayList<>();
    public ArrayList<String> fCOVER_IMG = new ArrayList<>();
    public ArrayList<String> fGENRE = new ArrayList<>();
    public ArrayList<String> fAUDIO = new ArrayList<>();
    public ArrayList<String> fLINK = new ArrayList<>();
    public ArrayList<String> fARTIST = new ArrayList<>();

    /**
     * Each entry is one favourite, with nine fields joined by "#" in the order title, album,
     * release date, index, cover file, genre, audio URL, link, artist. writeFavorite stores the
     * entries joined by "|", and _loadFavorites splits them back in the same order.
     */
    public ArrayList<String> _favorites = new ArrayList<>();

    /**
     * Used only by _ADS_VERIFY, whose enqueue runs the request on the client's own threads.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so concurrent callers cannot create two trackers. The first call creates the
     * tracker and later calls return that same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        return mTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The tracker has to exist before _setScreenName, which calls mTracker directly.
        this.mTracker = getDefaultTracker();
        _setScreenName("Top Songs");

        // _ADS_VERIFY only enqueues the request and returns at once, so startup goes on with ads
        // enabled until the response arrives.
        try {
            _ADS_VERIFY(SHOW_ADS_URL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // mFirebaseAnalytics is still null during the _setScreenName call above; that method uses
        // only mTracker, and _logEvent swallows any exception.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Each closed ad triggers a fresh load, so an ad can be ready again by the time _launchAds
        // next reaches five taps.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        // The first load. _launchAds shows nothing until isLoaded reports true.
        requestNewInterstitial();

        // The three typefaces are loaded once here and kept in fields, because _callMenu styles
        // each new dialog with them as well.
        myriad_pro = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/myriad_pro.ttf");
        fontawesome = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        ionicons = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/ionicons.ttf");

        album_chart_list = (ListView) findViewById(R.id.albums_chart);
        favorites_list = (ListView) findViewById(R.id.favorites_list);

        TextView about_icon_fb = (TextView) findViewById(R.id.about_icon_fb);
        TextView about_icon_twitter = (TextView) findViewById(R.id.about_icon_twitter);
        TextView about_icon_google = (TextView) findViewById(R.id.about_icon_google);
        TextView about_icon_email = (TextView) findViewById(R.id.about_icon_email);
        TextView about_icon_website = (TextView) findViewById(R.id.about_icon_website);

        about_icon_fb.setTypeface(ionicons);
        about_icon_twitter.setTypeface(ionicons);
        about_icon_google.setTypeface(ionicons);
        about_icon_email.setTypeface(ionicons);
        about_icon_website.setTypeface(ionicons);

        TextView text_one = (TextView) findViewById(R.id.text_one);
        TextView text_two = (TextView) findViewById(R.id.text_two);
        TextView text_connect = (TextView) findViewById(R.id.text_connect);

        text_one.setTypeface(myriad_pro);
        text_two.setTypeface(myriad_pro);
        text_connect.setTypeface(myriad_pro);

        general_menu_tab = (RelativeLayout) findViewById(R.id.general_menu_tab);
        albums_chart_tab = (RelativeLayout) findViewById(R.id.albums_chart_tab);
        favorites_tab = (RelativeLayout) findViewById(R.id.favorites_tab);
        about_tab = (RelativeLayout) findViewById(R.id.about_tab);

        button_top_songs = (RelativeLayout) findViewById(R.id.button_top_songs);
        button_new_releases = (RelativeLayout) findViewById(R.id.button_new_releases);
        button_just_added = (RelativeLayout) findViewById(R.id.button_just_added);
        button_favorites = (RelativeLayout) findViewById(R.id.button_favorites);
        button_settings = (RelativeLayout) findViewById(R.id.button_settings);
        button_about = (RelativeLayout) findViewById(R.id.button_about);
        button_top_albums = (RelativeLayout) findViewById(R.id.button_top_albums);

        // This colour marks the selected menu entry. _topSongs, _topAlbums, _favorites and _about
        // apply the same value to the pressed view and clear the other buttons.
        button_top_songs.setBackgroundColor(Color.parseColor("#98333333"));

        text_top_songs = (TextView) findViewById(R.id.text_top_songs);
        icon_top_songs = (TextView) findViewById(R.id.icon_top_songs);
        text_new_releases = (TextView) findViewById(R.id.text_new_releases);
        icon_new_releases = (TextView) findViewById(R.id.icon_new_releases);
        text_just_added = (TextView) findViewById(R.id.text_just_added);
        icon_just_added = (TextView) findViewById(R.id.icon_just_added);
        text_favorites = (TextView) findViewById(R.id.text_favorites);
        icon_favorites = (TextView) findViewById(R.id.icon_favorites);
        text_settings = (TextView) findViewById(R.id.text_settings);
        icon_settings = (TextView) findViewById(R.id.icon_settings);
        icon_about = (TextView) findViewById(R.id.icon_about);
        text_about = (TextView) findViewById(R.id.text_about_at);
        text_top_albums = (TextView) findViewById(R.id.text_top_albums);
        icon_top_albums = (TextView) findViewById(R.id.icon_top_albums);

        text_top_songs.setTypeface(myriad_pro);
        icon_top_songs.setTypeface(ionicons);
        text_new_releases.setTypeface(myriad_pro);
        icon_new_releases.setTypeface(ionicons);
        text_just_added.setTypeface(myriad_pro);
        icon_just_added.setTypeface(ionicons);
        text_favorites.setTypeface(myriad_pro);
        icon_favorites.setTypeface(ionicons);
        text_settings.setTypeface(myriad_pro);
        icon_settings.setTypeface(ionicons);
        text_about.setTypeface(myriad_pro);
        icon_about.setTypeface(ionicons);
        text_top_albums.setTypeface(myriad_pro);
        icon_top_albums.setTypeface(ionicons);

        disc = (RelativeLayout) findViewById(R.id.disc);
        disc_music = (TextView) findViewById(R.id.disc_music);
        progress = (TextView) findViewById(R.id.progress);

        disc_music.setTypeface(ionicons);
        progress.setTypeface(myriad_pro);

        pre_image = (ImageView) findViewById(R.id.pre_image);
        pre_title = (TextView) findViewById(R.id.pre_title);
        pre_artist = (TextView) findViewById(R.id.pre_artist);
        play_music = (TextView) findViewById(R.id.play_music);
        play_sample_button = (RelativeLayout) findViewById(R.id.play_sample_button);

        pre_title.setTypeface(myriad_pro);
        pre_artist.setTypeface(myriad_pro);
        play_music.setTypeface(ionicons);

        // The lists, tabs and progress views bound here are the ones that the loader threads
        // change through handler posts.
        genresList = (ScrollView) findViewById(R.id.GenresList);
        chart_list = (ListView) findViewById(R.id.chart_list);
        chart_tab = (RelativeLayout) findViewById(R.id.chart_tab);
        loading_tab = (RelativeLayout) findViewById(R.id.loading_tab);
        player_tab = (RelativeLayout) findViewById(R.id.player_tab);

        header_text = (TextView) findViewById(R.id.header_text);
        chevron = (TextView) findViewById(R.id.chevron);
        menu = (TextView) findViewById(R.id.menu);

        header_text.setTypeface(myriad_pro);
        chevron.setTypeface(fontawesome);
        menu.setTypeface(ionicons);

        alternative_text = (TextView) findViewById(R.id.alternative_text);
        blues_text = (TextView) findViewById(R.id.blues_text);
        children_text = (TextView) findViewById(R.id.children_text);
        christian_text = (TextView) findViewById(R.id.christian_text);
        classical_text = (TextView) findViewById(R.id.classical_text);
        country_text = (TextView) findViewById(R.id.country_text);
        dance_text = (TextView) findViewById(R.id.dance_text);
        hiphop_text = (TextView) findViewById(R.id.hiphop_text);
        jazz_text = (TextView) findViewById(R.id.jazz_text);
        kpop_text = (TextView) findViewById(R.id.kpop_text);
        latino_text = (TextView) findViewById(R.id.latino_text);
        electronic_text = (TextView) findViewById(R.id.electronic_text);
        pop_text = (TextView) findViewById(R.id.pop_text);
        anime_text = (TextView) findViewById(R.id.anime_text);
        brazilian_text = (TextView) findViewById(R.id.brazilian_text);
        chinese_text = (TextView) findViewById(R.id.chinese_text);
        comedy_text = (TextView) findViewById(R.id.comedy_text);
        disney_text = (TextView) findViewById(R.id.disney_text);
        easy_listening_text = (TextView) findViewById(R.id.easy_listening_text);
        enka_text = (TextView) findViewById(R.id.enka_text);
        fitness_workout_text = (TextView) findViewById(R.id.fitness_workout_text);
        french_pop_text = (TextView) findViewById(R.id.french_pop_text);
        german_folk_text = (TextView) findViewById(R.id.german_folk_text);
        german_pop_text = (TextView) findViewById(R.id.german_pop_text);
        holiday_text = (TextView) findViewById(R.id.holiday_text);
        indian_text = (TextView) findViewById(R.id.indian_text);
        instrumental_text = (TextView) findViewById(R.id.instrumental_text);
        j_pop_text = (TextView) findViewById(R.id.j_pop_text);
        karaoke_text = (TextView) findViewById(R.id.karaoke_text);
        kayokyoku_text = (TextView) findViewById(R.id.kayokyoku_text);
        korean_text = (TextView) findViewById(R.id.koean_text);
        new_age_text = (TextView) findViewById(R.id.new_age_text);
        opera_text  = (TextView) findViewById(R.id.opera_text);
        rnb_soul_text = (TextView) findViewById(R.id.rnb_soul_text);
        reggae_text = (TextView) findViewById(R.id.reggae_text);
        rock_text = (TextView) findViewById(R.id.rock_text);
        singer_text = (TextView) findViewById(R.id.singer_songwriter_text);
        soundtrack_text = (TextView) findViewById(R.id.soundtrack_text);
        spoken_word_text = (TextView) findViewById(R.id.spocken_word_text);
        vocal_text = (TextView) findViewById(R.id.vocal_text);
        world_text = (TextView) findViewById(R.id.world_text);
        all_categories_text = (TextView) findViewById(R.id.all_categories_text);

        alternative_text.setTypeface(myriad_pro);
        soundtrack_text.setTypeface(myriad_pro);
        blues_text.setTypeface(myriad_pro);
        children_text.setTypeface(myriad_pro);
        christian_text.setTypeface(myriad_pro);
        classical_text.setTypeface(myriad_pro);
        country_text.setTypeface(myriad_pro);
        dance_text.setTypeface(myriad_pro);
        hiphop_text.setTypeface(myriad_pro);
        jazz_text.setTypeface(myriad_pro);
        kpop_text.setTypeface(myriad_pro);
        latino_text.setTypeface(myriad_pro);
        electronic_text.setTypeface(myriad_pro);
        pop_text.setTypeface(myriad_pro);
        anime_text.setTypeface(myriad_pro);
        brazilian_text.setTypeface(myriad_pro);
        chinese_text.setTypeface(myriad_pro);
        comedy_text.setTypeface(myriad_pro);
        disney_text.setTypeface(myriad_pro);
        easy_listening_text.setTypeface(myriad_pro);
        enka_text.setTypeface(myriad_pro);
        fitness_workout_text.setTypeface(myriad_pro);
        french_pop_text.setTypeface(myriad_pro);
        german_folk_text.setTypeface(myriad_pro);
        german_pop_text.setTypeface(myriad_pro);
        holiday_text.setTypeface(myriad_pro);
        indian_text.setTypeface(myriad_pro);
        instrumental_text.setTypeface(myriad_pro);
        j_pop_text.setTypeface(myriad_pro);
        karaoke_text.setTypeface(myriad_pro);
        kayokyoku_text.setTypeface(myriad_pro);
        korean_text.setTypeface(myriad_pro);
        new_age_text.setTypeface(myriad_pro);
        opera_text.setTypeface(myriad_pro);
        rnb_soul_text.setTypeface(myriad_pro);
        reggae_text.setTypeface(myriad_pro);
        rock_text.setTypeface(myriad_pro);
        singer_text.setTypeface(myriad_pro);
        spoken_word_text.setTypeface(myriad_pro);
        vocal_text.setTypeface(myriad_pro);
        world_text.setTypeface(myriad_pro);
        all_categories_text.setTypeface(myriad_pro);

        // Assignment shares the list objects; nothing is copied. The clears and adds in _run
        // therefore change the same lists BootActivity's fields point to.
        TITLE = BootActivity.bTITLE;
        ALBUM = BootActivity.bALBUM;
        RELEASE_DATE = BootActivity.bRELEASE_DATE;
        INDEX = BootActivity.bINDEX;
        COVER_IMG = BootActivity.bCOVER_IMG;
        GENRE = BootActivity.bGENRE;
        AUDIO = BootActivity.bAUDIO;
        LINK = BootActivity.bLINK;
        ARTIST = BootActivity.bARTIST;

        // Each adapter receives the row lists themselves, so notifyDataSetChanged after a change
        // to those lists is enough to redraw.
        adapter = new chart_item_class(this, TITLE, ALBUM, RELEASE_DATE, INDEX, COVER_IMG, GENRE, AUDIO, LINK, ARTIST);
        chart_list.setAdapter(adapter);

        album_adapter = new album_chart_item_class(this, aTITLE, aINDEX, aCOVER_IMG, aGENRE, aLINK, aARTIST);
        album_chart_list.setAdapter(album_adapter);

        favorites_adapter = new favorite_item_class(this, fTITLE, fALBUM, fRELEASE_DATE, fINDEX, fCOVER_IMG, fGENRE, fAUDIO, fLINK, fARTIST);
        favorites_list.setAdapter(favorites_adapter);

        // A long press on a song row counts toward the interstitial and opens the row menu.
        // _callMenu then reads the song lists, because the album tab is not visible.
        chart_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                _clickCount++;
                _launchAds();

                final Animation animation = new AlphaAnimation(0.8f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);
                _callMenu(false, i);

                // Returning true consumes the long press, so lifting the finger does not also
                // deliver onItemClick for the same row.
                return true;
            }
        });

        // Long presses on favourites do not count toward ads. They open the menu in remove mode,
        // which reads the f-lists.
        favorites_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                final Animation animation = new AlphaAnimation(0.8f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);
                _callMenu(true, i);

                return true;
            }
        });

        // Album rows use the same menu with _fromFavorites false. _callMenu sees that
        // albums_chart_tab is visible and reads the a-lists instead of the song lists.
        album_chart_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                _clickCount++;
                _launchAds();

                final Animation animation = new AlphaAnimation(0.8f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);
                _callMenu(false, i);

                return true;
            }
        });

        // A tap on an album row only counts toward ads and flashes the row; album rows have no
        // preview.
        album_chart_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                _clickCount++;
                _launchAds();

                final Animation animation = new AlphaAnimation(0.8f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);
            }
        });

        // A tap on a song row fills the preview panel, replaces any running preview and starts the
        // new one.
        chart_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                _clickCount++;
                _launchAds();

                final Animation animation = new AlphaAnimation(0.8f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);

                try {

                    // Row position i indexes the lists directly, because the adapter shows TITLE
                    // and the other lists in the same order.
                    pre_title.setText(TITLE.get(i));
                    pre_artist.setText(ARTIST.get(i));

                    // get() blocks the UI thread until the background decode of the cover file
                    // returns. decodeFile gives null when the file cannot be decoded, and that
                    // null is passed to the ImageView.
                    pre_image.setImageBitmap(
                            new _LoadImage().execute(i).get()
                    );

                    // With the previous player released and set to null here, the _playSong call
                    // below takes its start branch rather than toggling the old preview off.
                    if (player != null) {
                        player.release();
                        player = null;
                        play_music.setText(getResources().getString(R.string.play));
                    }

                    // The listener is replaced on every row tap and captures i, so the play button
                    // always toggles the row shown in the panel.
                    play_sample_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _playSong(i);
                        }
                    });

                    player_tab.setVisibility(View.VISIBLE);
                    // Playback starts at once. A tap on the play button then finds a non-null
                    // player and stops it.
                    _playSong(i);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }
        });

        // _loadFavorites only posts its work, so the favourites file is read after onCreate
        // returns.
        try {
            _loadFavorites();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        // Starts a prefetch of genre files that are not cached yet. It does not fill any list.
        new Thread(new MainActivity._backgroundLoader()).start();
    }

    /**
     * Empty body with the View parameter of a click handler, so assigning it to a view makes
     * clicks on it do nothing.
     */
    public void _justclick(View view) {}

    /**
     * Toggles the preview for row song_id on a new thread, because prepare() blocks until the
     * stream is ready. The label is posted before prepare, so the button reads "pause" while the
     * preview buffers.
     */
    public void _playSong(final int song_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One toggle at a time, so that two quick taps cannot both find no player and
                // start two, nor release a player that the other is still preparing.
                synchronized (MainActivity.this) {
                    try {

                        // Offline, the player is left unchanged and only a toast appears.
                        if (isConnected()) {
                            if (player != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        play_music.setText(getResources().getString(R.string.play));
                                    }
                                });
                                player.release();
                                player = null;
                            } else {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        play_music.setText(getResources().getString(R.string.pause));
                                    }
                                });
                                player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // The data source is the row's audio URL from AUDIO, which the
                                // loaders fill from the second "link" entry of each feed item.
                                player.setDataSource(AUDIO.get(song_id));
                                // prepare() blocks this worker until the stream can play. If it
                                // throws, the catch below releases the player and restores the
                                // play label.
                                player.prepare();
                                player.start();

                                _logEvent("song_name", TITLE.get(song_id), "listen_song");

                                // Completion only resets the label and leaves player non-null. The
                                // next tap therefore takes the release branch, and the tap after
                                // that starts the preview again.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                play_music.setText(getResources().getString(R.string.play));
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            _status("No Internet Connection!");
                        }

                    } catch (Exception e) {
                        // A preview that fails to load or play is dropped and the button goes
                        // back to "play", so that the next tap tries it again.
                        if (player != null) {
                            player.release();
                            player = null;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                play_music.setText(getResources().getString(R.string.play));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Stops any preview, maps the clicked view to a genre, toggles the genre list and reloads the
     * chart for the menu that is currently selected.
     */
    public void genre_Click(View view) throws InterruptedException {

        if (player != null) {
            player.release();
            player = null;
            play_music.setText(getResources().getString(R.string.play));
        }

        // The view's resource name has the form "norvino.atunes:id/<name>". Stripping the prefix
        // leaves a bare id such as "rock_butt" for lookup in genres_id. A view whose id is not
        // listed gets -1 and the click does nothing.
        String IdAsString = view.getResources().getResourceName(view.getId()).replace("norvino.atunes:id/", "");
        int res = indexOfString(IdAsString, genres_id);

        // res indexes genres_string as well as genres_id, so both arrays must keep the same order.
        // For example, "rock_butt" at position 35 selects "Rock" at position 35.
        if (res != -1) {
            header_text.setText(genres_string[res]);
            _searchCat = genres_string[res];
            if (!_searchCat.isEmpty()) {
                // A genre is normally picked while the list is open, so this usually closes the
                // list and re-enables the tabs.
                if (genresList.getVisibility() == View.VISIBLE) {
                    _setEnabled();
                    genresList.setVisibility(View.INVISIBLE);
                    chevron.setText(getResources().getString(R.string.chevron_down));

                } else {
                    genresList.setVisibility(View.VISIBLE);
                    _setDisabled();
                    chevron.setText(getResources().getString(R.string.chevron_up));
                    player_tab.setVisibility(View.GONE);
                }

                // Only the two chart menus reload. With Favorites or About selected, a genre pick
                // only changes the header text and _searchCat.
                if (_menuSelect == "Top Songs") {
                    // The post runs on the main thread after this method returns, so auto_rotate
                    // already sees _stopped as false.
                    handler.post(auto_rotate);
                    _stopped = false;
                    loading_tab.setVisibility(View.VISIBLE);
                    loading_tab.bringToFront();
                    new Thread(new MainActivity._run()).start();
                }

                if (_menuSelect == "Top Albums") {
                    handler.post(auto_rotate);
                    _stopped = false;
                    loading_tab.setVisibility(View.VISIBLE);
                    loading_tab.bringToFront();
                    new Thread(new MainActivity._albums_thread()).start();
                }
            }
        }
    }

    /**
     * Worker that rebuilds the song chart for _searchCat. It gets the index, finds the row of that
     * genre, gets the genre feed, parses the entries and posts each complete row to the main
     * thread. A final post then either shows the chart or reports the failure.
     */
    public class _run implements Runnable {
        public void run() {

            try {

                _progress_text("Downloading...");

                _setHeaderDisabled();
                _setDisabled();

                // Index cache rule: with no usable cached file it downloads; otherwise it
                // downloads again only when _renew reports the file older than twelve hours and a
                // network is up. A refresh that fails keeps the content already read in data.
                String data = _readDatabase("itunes_database.db");
                if (data == "") {
                    if (isConnected()) {
                        if (_Download(DATABASE_URL, "itunes_database.db")) {
                            data = _readDatabase("itunes_database.db");
                        } else {
                            _setNO_NETWORK();
                        }
                    } else {
                        _setNO_NETWORK();
                    }
                } else {
                    if (_renew("itunes_database.db")) {
                        if (isConnected()) {
                            if (_Download(DATABASE_URL, "itunes_database.db")) {
                                data = _readDatabase("itunes_database.db");
                            } else {
                                _setNO_NETWORK();
                            }
                        }
                    }
                }

                // Records in the index file are separated by "|". split takes a regular
                // expression, hence the escaped bar. An index that could not be had gives no
                // records.
                final String[] data_lines = data.isEmpty() ? new String[0] : data.split("\\|");

                // Posted first so that the clear runs on the main thread before any of the row
                // additions posted later; the queue keeps that order.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TITLE.clear();
                        ALBUM.clear();
                        COVER_IMG.clear();
                        GENRE.clear();
                        INDEX.clear();
                        RELEASE_DATE.clear();
                        ARTIST.clear();
                        AUDIO.clear();
                        LINK.clear();
                        adapter.clear();
                    }
                });

                // Each index record has "#"-separated fields. Field 4 is the genre label compared
                // with _searchCat, and field 6 is the URL of that genre's feed. A record with
                // fewer than seven fields throws and ends in the catch at the end.
                for (String s : data_lines) {
                    final String[] line_split = s.split("\\#");
                    if (line_split[4].equals(_searchCat)) {

                        // The genre label becomes a file name. "Hip-Hop/Rap" becomes
                        // "hip-hop/rap", then loses "-" and "/" to give "hiphoprap.db".
                        // "Children's Music" becomes "children's_music" and then
                        // "childrens_music.db".
                        String fileName = line_split[4].toLowerCase().replace(" ", "_").replace("'", "").replace("&", "").replace("-", "").replace("/", "");

                        String jsonData = _readDatabase(fileName + ".db");
                        if (jsonData == "") {
                            if (isConnected()) {
                                if (_Download(line_split[6], fileName + ".db")) {
                                    jsonData = _readDatabase(fileName + ".db");
                                } else {
                                    _setNO_NETWORK();
                                    // break leaves the loop over index records, so the header and
                                    // tabs are still re-enabled below.
                                    break;
                                }
                            } else {
                                _setNO_NETWORK();
                                break;
                            }
                        }

                        // Offline, a cached feed is used whatever its age. Online, a feed older
                        // than the limit is downloaded again, and a failed download stops the load
                        // with the no-network message.
                        if (isConnected()) {
                            if (_renew(fileName + ".db")) {
                                if (_Download(line_split[6], fileName + ".db")) {
                                    jsonData = _readDatabase(fileName + ".db");
                                } else {
                                    _setNO_NETWORK();
                                    break;
                                }
                            }
                        }

                        if (jsonData != "") {

                            // Feed shape read below: feed.entry is an array. Each entry keeps its
                            // values under "label" keys, or under "attributes" for the link id,
                            // genre and release date.
                            JSONObject jsonObj = new JSONObject(jsonData);

                            JSONObject feed = jsonObj.getJSONObject("feed");
                            JSONObject update = feed.getJSONObject("updated");

                            String updated = update.getString("label");
                            updated.substring(0, updated.indexOf("T"));

                            JSONArray entries = feed.getJSONArray("entry");

                            entryLoop:
                            for (int i = 0; i < entries.length(); i++) {

                                JSONObject c = entries.getJSONObject(i);

                                JSONObject key = c.getJSONObject("im:name");
                                final String title = key.getString("label"); /* Title */

                                JSONArray images = c.getJSONArray("im:image");
                                // The cover URL is the third image of the entry. An entry with
                                // fewer than three images throws, and the whole load ends in the
                                // catch at the end.
                                JSONObject img = images.getJSONObject(2);
                                String img_url = img.getString("label"); /* Poster Url */

                                JSONObject i_album_c = c.getJSONObject("im:collection");
                                JSONObject i_album_name = i_album_c.getJSONObject("im:name");

                                final String album_name = i_album_name.getString("label"); /* Album Name*/

                                // The preview URL is the href of the entry's second link element.
                                JSONArray audio_0 = c.getJSONArray("link");
                                JSONObject audio_1 = audio_0.getJSONObject(1);
                                JSONObject audio_2 = audio_1.getJSONObject("attributes");

                                final String audio_file = audio_2.getString("href"); /* Audio File */

                                JSONObject link_0 = c.getJSONObject("id");
                                JSONObject link_1 = link_0.getJSONObject("attributes");

                                // The link comes from id.label and the numeric id from
                                // id.attributes.im:id, and that id names the cover file.
                                final String link = link_0.getString("label"); /* iTunes Link */
                                String song_id = link_1.getString("im:id"); /* ID */

                                // Covers are cached by id, so id 12345 gives "12345.jpg". A name
                                // that would resolve outside the files directory is replaced by a
                                // random UUID with its dashes removed: 32 hex characters plus
                                // ".jpg".
                                String img_name = song_id + ".jpg";
                                if (img_name == "" || !_isInFilesDir(img_name)) {
                                    img_name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                                }

                                final String artist = c.getJSONObject("im:artist").getString("label"); /* Artist Name */
                                JSONObject genre_0 = c.getJSONObject("category");
                                JSONObject genre_1 = genre_0.getJSONObject("attributes");
                                final String genre = genre_1.getString("label"); /* Genre */

                                JSONObject release_0 = c.getJSONObject("im:releaseDate");
                                JSONObject release_1 = release_0.getJSONObject("attributes");
                                final String release_date = release_1.getString("label"); /* Release Date*/

                                // The rank is the 1-based feed position, so entry 0 is "1".
                                // Skipped entries keep their number, so shown ranks can have gaps.
                                final String index = "" + (i + 1);


                                // An entry with any empty field is left out of the chart, yet it
                                // still advances the progress text below.
                                if (!title.isEmpty() && !img_url.isEmpty() && !img_name.isEmpty() && !release_date.isEmpty() && !genre.isEmpty() && !artist.isEmpty() && !link.isEmpty()
                                        && !audio_file.isEmpty() && !album_name.isEmpty()) {
                                    final String finalImg_name = img_name;
                                    // A cover file that already exists is reused; otherwise it is
                                    // downloaded before the row is added, so COVER_IMG names only
                                    // files that exist.
                                    if (_readDatabase(img_name) == "") {
                                        if (isConnected()) {
                                            if (_Download(img_url, img_name)) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        TITLE.add(title);
                                                        ALBUM.add(album_name);
                                                        COVER_IMG.add(finalImg_name);
                                                        GENRE.add(genre);
                                                        INDEX.add(index);
                                                        RELEASE_DATE.add(release_date);
                                                        ARTIST.add(artist);
                                                        AUDIO.add(audio_file);
                                                        LINK.add(link);
                                                    }
                                                });
                                            } else {
                                                _setNO_NETWORK();
                                                // break entryLoop leaves only the entry loop. The
                                                // size check below still runs, so rows posted
                                                // before the failure are shown if there are more
                                                // than 20.
                                                break entryLoop;
                                            }
                                        } else {
                                            _setNO_NETWORK();
                                            break entryLoop;
                                        }
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TITLE.add(title);
                                                ALBUM.add(album_name);
                                                COVER_IMG.add(finalImg_name);
                                                GENRE.add(genre);
                                                INDEX.add(index);
                                                RELEASE_DATE.add(release_date);
                                                ARTIST.add(artist);
                                                AUDIO.add(audio_file);
                                                LINK.add(link);
                                            }
                                        });
                                    }
                                }
                                // The text is the rank followed by "%", so it reaches 100% only
                                // when the feed has 100 entries.
                                _progress_text(Integer.parseInt(index) + "%");
                            }

                            // More than 20 rows counts as a successful load: the list is refreshed
                            // and the spinner stops. 20 or fewer is handled like a network
                            // failure.
                            // Posted behind the rows' own posts, so that the count sees every row.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (TITLE.size() > 20) {
                                        adapter.notifyDataSetChanged();
                                        loading_tab.setVisibility(View.INVISIBLE);
                                        chart_tab.setVisibility(View.VISIBLE);
                                        _stopped = true;
                                    } else {
                                        _setNO_NETWORK();
                                    }
                                }
                            });
                        }
                    }
                }
                // Runs after the loop whether or not any record matched _searchCat, so the
                // controls come back even when nothing was loaded.
                _setHeaderEnabled();
                _setEnabled();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including malformed JSON or a short index record, starts a new
                // load from the beginning with the same _searchCat. The number of restarts has no
                // limit.
                new Thread(new MainActivity._run()).start();
            }
        }
    }

    /**
     * Prefetch worker. It fetches the index if needed, then every genre feed that has no cached
     * file. haveNetworkConnection blocks until a network is up, so this thread waits instead of
     * giving up while offline.
     */
    public class _backgroundLoader implements Runnable {
        @Override
        public void run() {

            try {

                String data = _readDatabase("itunes_database.db");

                if (data == "") {
                    if (haveNetworkConnection()) {
                        if (_Download(DATABASE_URL, "itunes_database.db")) {
                            // After the index arrives, a new loader instance reads it and fetches
                            // the genre files, the step this run skipped.
                            new Thread(new MainActivity._backgroundLoader()).start();
                        }
                    }
                } else {

                    // Unlike _run, every index record is handled here, not only the selected
                    // genre.
                    final String[] data_lines = data.split("\\|");

                    for (String s : data_lines) {
                        final String[] line_split = s.split("\\#");
                        String fileName = line_split[4].toLowerCase().replace(" ", "_").replace("'", "").replace("&", "").replace("-", "").replace("/", "");
                        String jsonData = _readDatabase(fileName + ".db");
                        if (jsonData == "") {
                            if (haveNetworkConnection()) {
                                // The result is ignored. A feed that failed here is fetched again
                                // on demand by _run or _albums_thread.
                                _Download(line_split[6], fileName + ".db");
                            }
                        }
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted to the main thread so that loader threads can call it. It covers only the three list
     * tabs; the header controls have their own pair of methods.
     */
    public void _setDisabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chart_tab.setEnabled(false);
                albums_chart_tab.setEnabled(false);
                favorites_tab.setEnabled(false);
            }
        });
    }

    public void _setEnabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chart_tab.setEnabled(true);
                albums_chart_tab.setEnabled(true);
                favorites_tab.setEnabled(true);
            }
        });
    }

    /**
     * Paired with _setHeaderDisabled. Loaders disable the header when they start and re-enable it
     * on completion or through _setNO_NETWORK.
     */
    public void _setHeaderEnabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chevron.setEnabled(true);
                menu.setEnabled(true);
            }
        });
    }

    public void _setHeaderDisabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chevron.setEnabled(false);
                menu.setEnabled(false);
            }
        });
    }

    /**
     * Toggles the genre picker. Opening it also hides the player panel and the general menu and
     * stops any preview; closing it only re-enables the tabs.
     */
    public void chevron_Click(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        if (genresList.getVisibility() == View.VISIBLE) {
            _setEnabled();
            genresList.setVisibility(View.INVISIBLE);
            chevron.setText(getResources().getString(R.string.chevron_down));

        } else {
            genresList.setVisibility(View.VISIBLE);
            genresList.bringToFront();
            _setDisabled();
            chevron.setText(getResources().getString(R.string.chevron_up));
            player_tab.setVisibility(View.GONE);
            general_menu_tab.setVisibility(View.INVISIBLE);

            if (player != null) {
                player.release();
                player = null;
                play_music.setText(getResources().getString(R.string.play));
            }

        }
    }

    /**
     * Toggles the general menu. Opening it hides the genre list and player panel and stops any
     * preview, so only one overlay is up at a time.
     */
    public void _openMenu(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        if (general_menu_tab.getVisibility() == View.VISIBLE) {
            _setEnabled();
            general_menu_tab.setVisibility(View.INVISIBLE);
        } else {
            general_menu_tab.setVisibility(View.VISIBLE);
            general_menu_tab.bringToFront();
            _setDisabled();
            genresList.setVisibility(View.INVISIBLE);
            player_tab.setVisibility(View.GONE);

            if (player != null) {
                player.release();
                player = null;
                play_music.setText(getResources().getString(R.string.play));
            }
        }
    }

    /**
     * Holds "Top Songs", "Top Albums", "Favorites" or "About", set by the menu handlers.
     * genre_Click reads it to choose which loader to start. Being static, it keeps its value
     * across activity instances in the same process.
     */
    static String _menuSelect = "Top Songs";

    /**
     * Switches to the song chart and reloads it for "All Categories", which replaces any genre
     * picked before.
     */
    public void _topSongs(View view) {

        _setScreenName("Top Songs");

        chevron.setVisibility(View.VISIBLE);
        _menuSelect = "Top Songs";
        view.setBackgroundColor(Color.parseColor("#98333333"));
        button_top_albums.setBackgroundColor(Color.TRANSPARENT);
        button_favorites.setBackgroundColor(Color.TRANSPARENT);
        button_about.setBackgroundColor(Color.TRANSPARENT);
        general_menu_tab.setVisibility(View.INVISIBLE);
        chart_tab.setVisibility(View.VISIBLE);
        albums_chart_tab.setVisibility(View.INVISIBLE);
        about_tab.setVisibility(View.INVISIBLE);
        // The loading tab stays up until the final post of _run shows the chart, or stays with the
        // no-network text on failure.
        loading_tab.setVisibility(View.VISIBLE);
        chart_tab.bringToFront();
        handler.post(auto_rotate);
        _stopped = false;

        _searchCat = "All Categories";
        header_text.setText("All Categories");
        new Thread(new MainActivity._run()).start();
        _logEvent("click", "click", "top_songs");
    }

    /**
     * The album tab is left hidden here; _albums_thread makes it visible only after a successful
     * load.
     */
    public void _topAlbums(View view) {

        _setScreenName("Top Albums");

        chevron.setVisibility(View.VISIBLE);
        _menuSelect = "Top Albums";
        view.setBackgroundColor(Color.parseColor("#98333333"));
        button_top_songs.setBackgroundColor(Color.TRANSPARENT);
        button_favorites.setBackgroundColor(Color.TRANSPARENT);
        button_about.setBackgroundColor(Color.TRANSPARENT);
        general_menu_tab.setVisibility(View.INVISIBLE);
        chart_tab.setVisibility(View.INVISIBLE);
        albums_chart_tab.setVisibility(View.INVISIBLE);
        about_tab.setVisibility(View.INVISIBLE);
        loading_tab.setVisibility(View.VISIBLE);
        albums_chart_tab.bringToFront();
        handler.post(auto_rotate);
        _stopped = false;

        _searchCat = "All Categories";
        header_text.setText("All Categories");
        new Thread(new MainActivity._albums_thread()).start();
        _logEvent("click", "click", "top_albums");
    }

    /**
     * Only switches tabs. The favourites rows were loaded at startup and are kept current by the
     * add and remove paths of _callMenu.
     */
    public void _favorites(View view) throws ExecutionException, InterruptedException {

        _setScreenName("Favorites");

        _menuSelect = "Favorites";
        header_text.setText(_menuSelect);

        chevron.setVisibility(View.INVISIBLE);
        view.setBackgroundColor(Color.parseColor("#98333333"));
        button_top_songs.setBackgroundColor(Color.TRANSPARENT);
        button_top_albums.setBackgroundColor(Color.TRANSPARENT);
        button_about.setBackgroundColor(Color.TRANSPARENT);
        general_menu_tab.setVisibility(View.INVISIBLE);
        chart_tab.setVisibility(View.INVISIBLE);
        albums_chart_tab.setVisibility(View.INVISIBLE);
        about_tab.setVisibility(View.INVISIBLE);
        favorites_tab.setVisibility(View.VISIBLE);
        favorites_tab.bringToFront();
    }

    /**
     * Shows the about page. The chevron is hidden because the genre picker does not apply to this
     * page.
     */
    public void _about(View view) {

        _setScreenName("About");

        _menuSelect = "About";
        header_text.setText(_menuSelect);

        chevron.setVisibility(View.INVISIBLE);
        view.setBackgroundColor(Color.parseColor("#98333333"));
        button_top_songs.setBackgroundColor(Color.TRANSPARENT);
        button_top_albums.setBackgroundColor(Color.TRANSPARENT);
        button_favorites.setBackgroundColor(Color.TRANSPARENT);
        general_menu_tab.setVisibility(View.INVISIBLE);
        chart_tab.setVisibility(View.INVISIBLE);
        albums_chart_tab.setVisibility(View.INVISIBLE);
        favorites_tab.setVisibility(View.INVISIBLE);
        about_tab.setVisibility(View.VISIBLE);
        about_tab.bringToFront();
        _logEvent("click", "click", "about");
    }

    /**
     * Remote sources: the song index, the album index and the text checked by _ADS_VERIFY. The
     * loaders fetch the per-genre feeds from URLs found inside the indexes.
     */
    public static String DATABASE_URL = "https://files.example/itunes_database.db";
    public static String ALBUMS_DATABASE_URL = "https://files.example/itunes_albums_database.db";
    public static String SHOW_ADS_URL = "https://files.example/show_ads";
    public static String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
    public static String FACEBOOK_PAGE_ID = "examplepage";

    /**
     * Builds the link to open the page. If the app is installed, its version code picks one of two
     * deep-link forms (at or above the threshold, a web-modal link wrapping FACEBOOK_URL); if not
     * installed, the plain web URL.
     */
    public String _startFacebook() {
        String facebookUrl;
        PackageManager packageManager = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // sends control to the web fallback.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                facebookUrl = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                facebookUrl = "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            facebookUrl = FACEBOOK_URL;
        }
        return facebookUrl;
    }

    /**
     * The app URI is tried first. If no activity handles it, startActivity throws and the web
     * profile opens instead.
     */
    public void _startTwitter(String username) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?screen_name=" + username));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/" + username)));
        }
    }

    /**
     * Targets one activity class inside the app by name. ActivityNotFoundException, which comes
     * when that app or class is absent, falls back to the web profile.
     */
    public void _startGooglePlus(String profile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.google.android.apps.plus", "com.google.android.apps.plus.phone.UrlGatewayActivity");
            intent.putExtra("customAppUri", profile);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + profile + "/posts")));
        }
    }

    /**
     * Opens a chooser for an ACTION_SEND with only the recipient filled in. Failures are
     * swallowed, so nothing happens when no app can send.
     */
    public void _startEmail(String Email) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Email});
            startActivity(Intent.createChooser(emailIntent, "Email Us"));
        } catch (Exception e) {
        }
    }

    public void _startWebsite(String Website) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Website));
            startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    /**
     * The URI from _startFacebook is started with no catch, so a device that cannot handle it
     * throws here.
     */
    public void _shareFacebook(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = _startFacebook();
        facebookIntent.setData(Uri.parse(facebookUrl));
        startActivity(facebookIntent);
        _logEvent("share", "share", "share_facebook");

    }

    public void _shareTwitter(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        _startTwitter("exampleuser");
        _logEvent("share", "share", "share_twitter");

    }

    public void _shareGooglePlus(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        _startGooglePlus("100000000000000000000");
        _logEvent("share", "share", "share_google");

    }

    public void _shareEmail(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        _startEmail("contact@mail.example");
        _logEvent("share", "share", "share_email");

    }

    public void _shareWebsite(View view) {

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);
        view.startAnimation(animation);

        _startWebsite("http://www.app.example");
        _logEvent("share", "share", "share_website");

    }

    public void _doVoid(View view) {
    }

    private GoogleApiClient appIndexClient;

    /**
     * Each start here has a matching end and disconnect in onStop, so the client stays connected
     * only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // appIndexClient is built in onCreate, which always runs before onStart, so it exists here.
        // The start here pairs with the end and disconnect in onStop.
        appIndexClient.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://norvino.atunes/http/host/path")
        );
        AppIndex.AppIndexApi.start(appIndexClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://norvino.atunes/http/host/path")
        );

        AppIndex.AppIndexApi.end(appIndexClient, viewAction);
        appIndexClient.disconnect();
    }

    /**
     * Posts the update, so loader threads can report progress without touching the view
     * themselves.
     */
    public void _progress_text(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progress.setText(msg);
            }
        });
    }

    /**
     * Shows the message, re-enables the header so another genre or menu can be chosen, and stops
     * the disc. The loading tab stays visible, showing the message.
     */
    public void _setNO_NETWORK() {
        _progress_text("No Internet Connection!");
        _setHeaderEnabled();
        _stopped = true;
    }

    /**
     * True when the cached file is more than twelve hours old. A missing file has lastModified 0,
     * so 0 plus the limit is far below the current time and the result is true.
     */
    public boolean _renew(String fileName) {

        boolean status = false;
        // 43,200,000 ms divided by 3,600,000 ms per hour is 12 hours, so a cached file last
        // modified more than 12 hours ago is due for renewal.
        int MAX_AGE_MS = 43200000;

        try {
            File file = new File(getFilesDir() + "/" + fileName);
            long lastDate = file.lastModified();
            // Example: a file modified at time T counts as stale once the current time passes T +
            // 43,200,000 ms.
            if (lastDate + MAX_AGE_MS < System.currentTimeMillis()) {
                status = true;
            }
        } catch (Exception e) {
            _renew(fileName);
        }
        return status;
    }

    /**
     * Posts a runnable that reads the favourites file on the main thread, rebuilds the nine
     * f-lists and appends each entry to _favorites. The adapter is refreshed even when the file is
     * missing or empty.
     */
    public void _loadFavorites() throws ExecutionException, InterruptedException {

        handler.post(new Runnable() {
            @Override
            public void run() {

                String data = null;
                try {
                    data = _readFavorites("_favorites.db");
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (data != null && !data.isEmpty()) {

                    // The file holds entries like "T#A#R#3#c.jpg#G#u#l#X|", one per favourite,
                    // with the nine fields in the order writeFavorite's callers built them.
                    String[] data_items = data.split("\\|");

                    fTITLE.clear();
                    fALBUM.clear();
                    fRELEASE_DATE.clear();
                    fINDEX.clear();
                    fCOVER_IMG.clear();
                    fGENRE.clear();
                    fAUDIO.clear();
                    fLINK.clear();
                    fARTIST.clear();

                    // An entry with fewer than nine "#" fields throws
                    // ArrayIndexOutOfBoundsException, which nothing in this runnable catches.
                    for (String item : data_items) {
                        if (!item.isEmpty()) {
                            String[] item_split = item.split("\\#");
                            _favorites.add(item);
                            fTITLE.add(item_split[0]);
                            fALBUM.add(item_split[1]);
                            fRELEASE_DATE.add(item_split[2]);
                            fINDEX.add(item_split[3]);
                            fCOVER_IMG.add(item_split[4]);
                            fGENRE.add(item_split[5]);
                            fAUDIO.add(item_split[6]);
                            fLINK.add(item_split[7]);
                            fARTIST.add(item_split[8]);
                        }
                    }
                }
                favorites_adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each call starts a new load. isLoaded stays false until that load finishes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Example: the fifth counted tap finds _clickCount at 5. If an ad is loaded and ads are
     * enabled it is shown, a new one is requested and the count returns to 0; otherwise the count
     * keeps growing and the next qualifying tap tries again.
     */
    public void _launchAds() {
        if (_clickCount >= 5) {
            if (mInterstitialAd.isLoaded()) {
                if (_adsState == true) {
                    mInterstitialAd.show();
                    requestNewInterstitial();
                    _clickCount = 0;
                }
            }
        }
    }

    /**
     * Any exception, such as a null tracker, is swallowed, so analytics never interrupts
     * navigation.
     */
    public void _setScreenName(String screen) {
        try {
            mTracker.setScreenName(screen);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {}
    }

    /**
     * Sends the same event to both analytics services. A value longer than 30 characters is cut to
     * its first 29: a 31-character title logs 29 characters, a 30-character title is kept whole.
     */
    public void _logEvent(String param, String value, String eventName) {

        try {
            if (value.length() > 30) {
                value = value.substring(0, 29);
            }

            Bundle params = new Bundle();
            params.putString(param, value);
            mFirebaseAnalytics.logEvent(eventName, params);

            mTracker.send(new HitBuilders.EventBuilder().setCategory(eventName).setAction(param).setLabel(value).build());

        } catch (Exception e) {}
    }

    /**
     * The check runs asynchronously. Until it answers, and whenever it fails, ads stay enabled. A
     * body containing "norvino:false" disables them even if it also contains "norvino:true", because
     * that test runs second. A body with neither marker leaves the current setting unchanged.
     */
    public void _ADS_VERIFY(final String url) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request leaves ads enabled.
                _adsState = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // This runs on an OkHttp thread, and string() reads the whole body into memory
                // before the marker checks.
                final String data = response.body().string();

                if (data != "") {

                    if (data.contains("norvino:true")) {
                        _adsState = true;
                    }

                    if (data.contains("norvino:false")) {
                        _adsState = false;
                    }

                } else {
                    _adsState = true;
                }
            }
        });
    }

    /**
     * Rewrites the whole file from arr, each entry followed by "|". ["a", "b"] becomes "a|b|".
     * MODE_PRIVATE replaces the earlier content, and a write failure is only logged.
     */
    private void writeFavorite(String file_name, ArrayList<String> arr, Context context) {
        try {
            StringBuilder builder = new StringBuilder();
            for (String s : arr) {
                builder.append(s + "|");
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file_name, Context.MODE_PRIVATE));
            outputStreamWriter.write(builder.toString());
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Builds the row menu for position _curPOS. Every button picks its source the same way: the
     * f-lists when _fromFavorites is true, otherwise the a-lists when the album tab is visible,
     * otherwise the song lists.
     */
    public void _callMenu(final boolean _fromFavorites, final int _curPOS) {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_layout);

        TextView icon_youtube = (TextView) dialog.findViewById(R.id.icon_youtube);
        TextView icon_favorite = (TextView) dialog.findViewById(R.id.icon_favorite);
        TextView icon_copy = (TextView) dialog.findViewById(R.id.icon_copy);
        TextView icon_google = (TextView) dialog.findViewById(R.id.icon_google);

        icon_youtube.setTypeface(ionicons);
        icon_favorite.setTypeface(ionicons);
        icon_copy.setTypeface(ionicons);
        icon_google.setTypeface(ionicons);

        TextView text_listen_youtube = (TextView) dialog.findViewById(R.id.text_listen_youtube);
        TextView text_add_favorite = (TextView) dialog.findViewById(R.id.text_add_favorite);
        TextView text_copy_song = (TextView) dialog.findViewById(R.id.text_copy_song);
        final TextView text_google_play = (TextView) dialog.findViewById(R.id.text_google_play);

        text_listen_youtube.setTypeface(myriad_pro);
        text_add_favorite.setTypeface(myriad_pro);
        text_copy_song.setTypeface(myriad_pro);
        text_google_play.setTypeface(myriad_pro);

        RelativeLayout button_listen_youtube = (RelativeLayout) dialog.findViewById(R.id.button_listen_youtube);
        RelativeLayout button_favorite = (RelativeLayout) dialog.findViewById(R.id.button_favorite);
        RelativeLayout button_copy = (RelativeLayout) dialog.findViewById(R.id.button_copy);
        RelativeLayout button_google_play = (RelativeLayout) dialog.findViewById(R.id.button_google_play);

        final Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1000);

        button_listen_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animation);

                if (_fromFavorites == true) {
                    watchYoutubeVideo(fTITLE.get(_curPOS) + " " + fARTIST.get(_curPOS));
                    _logEvent("song_name", fTITLE.get(_curPOS), "menu_listen_youtube");
                } else {
                    if (albums_chart_tab.getVisibility() == View.VISIBLE) {
                        watchYoutubeVideo(aTITLE.get(_curPOS) + " " + aARTIST.get(_curPOS));
                        _logEvent("song_name", aTITLE.get(_curPOS), "menu_listen_youtube");
                    } else {
                        watchYoutubeVideo(TITLE.get(_curPOS) + " " + ARTIST.get(_curPOS));
                        _logEvent("song_name", TITLE.get(_curPOS), "menu_listen_youtube");
                    }
                }
            }
        });

        // Albums cannot be favourited, so the favourite button is hidden and the other labels name
        // the album.
        if (albums_chart_tab.getVisibility() == View.VISIBLE) {
            button_favorite.setVisibility(View.GONE);
            text_google_play.setText("Share this Album");
            text_copy_song.setText("Copy Album's Name");
        } else {
            button_favorite.setVisibility(View.VISIBLE);
            text_google_play.setText("Share this Song");
            text_copy_song.setText("Copy Song's Name");
        }

        // Remove mode: the button deletes the pressed favourite from _favorites and from every
        // f-list, then saves the file.
        if (_fromFavorites == true) {
            text_add_favorite.setText("Remove");
            icon_favorite.setText(R.string.delete);
            button_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // onPostExecute already runs on the main thread. The post only moves
                            // the removal, refresh and dismissal to the next turn of the queue.
                            // The lists back the favourites adapter, so they change in the same
                            // turn as its refresh.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The contains test only decides whether anything is removed.
                                    // The removal itself uses _curPOS, the pressed position, in
                                    // _favorites and in all nine f-lists, so they stay aligned.
                                    for (String item : _favorites) {
                                        if (item.contains(fTITLE.get(_curPOS))) {
                                            _favorites.remove(_curPOS);
                                            fTITLE.remove(_curPOS);
                                            fARTIST.remove(_curPOS);
                                            fLINK.remove(_curPOS);
                                            fALBUM.remove(_curPOS);
                                            fAUDIO.remove(_curPOS);
                                            fCOVER_IMG.remove(_curPOS);
                                            fGENRE.remove(_curPOS);
                                            fINDEX.remove(_curPOS);
                                            fRELEASE_DATE.remove(_curPOS);
                                            // The file is rewritten from the remaining _favorites
                                            // entries, so the saved order matches the f-lists.
                                            writeFavorite("_favorites.db", _favorites, MainActivity.this);
                                            // the list was modified, so iteration must stop here
                                            break;
                                        }
                                    }
                                    favorites_adapter.notifyDataSetChanged();
                                    Toast.makeText(MainActivity.this, "Removed from favorites!", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }.execute();
                }
            });
        } else {
            text_add_favorite.setText("Add to Favorites");
            icon_favorite.setText(R.string.favorite);
            // Add mode: copies song row _curPOS into _favorites and the f-lists and saves, unless
            // _searchFavorites finds the title already stored.
            button_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.startAnimation(animation);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // The search and the change run on the main thread, which owns the
                            // lists behind the favourites adapter, in the same turn as its refresh.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A song whose title appears anywhere inside a stored
                                        // entry counts as already present, so nothing is added or
                                        // toasted.
                                        if (_searchFavorites(TITLE.get(_curPOS), _favorites) == false) {

                                            // Fields are joined in the order that _loadFavorites
                                            // splits them back: title, album, release date, index,
                                            // cover, genre, audio, link, artist.
                                            _favorites.add(
                                                    TITLE.get(_curPOS) + "#" + ALBUM.get(_curPOS) + "#" + RELEASE_DATE.get(_curPOS) +
                                                            "#" + INDEX.get(_curPOS) + "#" + COVER_IMG.get(_curPOS) + "#" +
                                                            GENRE.get(_curPOS) + "#" + AUDIO.get(_curPOS) + "#" + LINK.get(_curPOS) +
                                                            "#" + ARTIST.get(_curPOS)
                                            );
                                            fTITLE.add(TITLE.get(_curPOS));
                                            fALBUM.add(ALBUM.get(_curPOS));
                                            fRELEASE_DATE.add(RELEASE_DATE.get(_curPOS));
                                            fINDEX.add(INDEX.get(_curPOS));
                                            fCOVER_IMG.add(COVER_IMG.get(_curPOS));
                                            fGENRE.add(GENRE.get(_curPOS));
                                            fAUDIO.add(AUDIO.get(_curPOS));
                                            fLINK.add(LINK.get(_curPOS));
                                            fARTIST.add(ARTIST.get(_curPOS));
                                            writeFavorite("_favorites.db", _favorites, MainActivity.this);
                                            favorites_adapter.notifyDataSetChanged();
                                            Toast.makeText(MainActivity.this, "Added to favorites!", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return null;
                        }
                    }.execute();
                    // The log and the dismissal run in this click, before the posted add runs on a
                    // later turn of the main queue.
                    _logEvent("song_name", TITLE.get(_curPOS), "menu_add_favorite");
                    dialog.dismiss();
                }
            });
        }

        // Copies "title artist" from the chosen source list as plain text and shows the copied
        // text in a toast.
        button_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animation);

                String copy_data;

                if (_fromFavorites == true) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    copy_data = fTITLE.get(_curPOS) + " " + fARTIST.get(_curPOS);
                    ClipData clip = ClipData.newPlainText("song_name", copy_data);
                    clipboard.setPrimaryClip(clip);
                } else {
                    if (albums_chart_tab.getVisibility() == View.VISIBLE) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        copy_data = aTITLE.get(_curPOS) + " " + aARTIST.get(_curPOS);
                        ClipData clip = ClipData.newPlainText("song_name", copy_data);
                        clipboard.setPrimaryClip(clip);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        copy_data = TITLE.get(_curPOS) + " " + ARTIST.get(_curPOS);
                        ClipData clip = ClipData.newPlainText("song_name", copy_data);
                        clipboard.setPrimaryClip(clip);
                    }
                }
                Toast.makeText(MainActivity.this, copy_data, Toast.LENGTH_LONG).show();
            }
        });

        // The share subject is the row title and the body is title, artist and link on separate
        // lines, all read from the source list chosen by the same rule as the other buttons.
        button_google_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                intent.putExtra(Intent.EXTRA_SUBJECT, (_fromFavorites ? fTITLE : albums_chart_tab.getVisibility() == View.VISIBLE ? aTITLE : TITLE).get(_curPOS));

                if (_fromFavorites == true) {
                    intent.putExtra(Intent.EXTRA_TEXT, fTITLE.get(_curPOS) + "\n" +
                            fARTIST.get(_curPOS) + "\n" + fLINK.get(_curPOS) + "\nDiscovered by aTunes App.");
                } else {
                    if (albums_chart_tab.getVisibility() == View.VISIBLE) {
                        intent.putExtra(Intent.EXTRA_TEXT, aTITLE.get(_curPOS) + "\n" +
                                aARTIST.get(_curPOS) + "\n" + aLINK.get(_curPOS) + "\nDiscovered by aTunes App.");
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, TITLE.get(_curPOS) + "\n" +
                                ARTIST.get(_curPOS) + "\n" + LINK.get(_curPOS) + "\nDiscovered by aTunes App.");
                    }
                }

                startActivity(Intent.createChooser(intent, "Song Sharing"));

            }
        });


        dialog.show();
    }

    /**
     * Substring match over stored entries, so the title is found in any field. The first hit
     * returns true; an empty list gives false.
     */
    public boolean _searchFavorites (String song_title, ArrayList<String> _array) throws ExecutionException, InterruptedException {
        for (String item : _array) {
            if (item.contains(song_title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the read on an AsyncTask and blocks the caller in get() until it finishes. Default
     * AsyncTasks run one at a time, so this read queues behind any running download. A file that
     * cannot be opened or read yields "".
     */
    public String _readDatabase(final String db_name) throws ExecutionException, InterruptedException {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String> () {
            @Override
            protected String doInBackground(String... strings) {

                File file = new File(getFilesDir(), db_name);

                StringBuilder data = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    // readLine strips line terminators, so "a\nb" comes back as "ab". Only the "|"
                    // and "#" separators carry structure.
                    while ((line = br.readLine()) != null) {
                        data.append(line);
                    }
                    br.close();
                    return data.toString();
                } catch (IOException e) {}
                return "";
            }
        };
        return task.execute().get();
    }

    /**
     * Same read as _readDatabase, but on the calling thread. It is called from the runnable that
     * _loadFavorites posts to the main thread.
     */
    public String _readFavorites(final String db_name) throws ExecutionException, InterruptedException {

        File file = new File(getFilesDir(), db_name);

        StringBuilder data = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                data.append(line);
            }
            br.close();
            return data.toString();
        } catch (IOException e) {}
        return "";
    }

    /**
     * Resolves the name against the files directory and requires the result to lie under it.
     * "12345.jpg" passes, "../x.jpg" fails, and "" resolves to the directory itself, which lacks
     * the trailing separator, so it fails too.
     */
    private boolean _isInFilesDir(String file_name) {
        try {
            String base = getFilesDir().getCanonicalPath();
            String path = new File(getFilesDir(), file_name).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocks the calling thread for each attempt, so callers are the loader threads. A name
     * outside the files directory is refused before any request. Offline, all three tries are
     * skipped and the result is false.
     */
    public boolean _Download(String url, String file_name) throws ExecutionException, InterruptedException {
        if (!_isInFilesDir(file_name)) {
            return false;
        }
        // Up to three tries while connected; false when none of them succeeds.
        for (int tries = 0; tries < 3; tries++) {
            try {
                if (isConnected()) {
                    // _Downloader returns "200" only after the whole body has been copied to the
                    // file, and null on any failure.
                    if (new _Downloader().execute(url, file_name).get() == "200") {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("_DOWNLOAD", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Tries an in-app search in the YouTube app. If it is not installed, startActivity throws
     * ActivityNotFoundException and a web search opens instead, with the query encoded, so "Song
     * Artist" becomes "Song%20Artist".
     */
    public void watchYoutubeVideo(String query){
        Intent appIntent = new Intent(Intent.ACTION_SEARCH);
        appIntent.setPackage("com.google.android.youtube");
        appIntent.putExtra("query", query);

        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/results?search_query=" + Uri.encode(query)));

        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    /**
     * Linear search that returns the first position whose entry equals searchString, or -1 when
     * none does.
     */
    public int indexOfString(String searchString, String[] domain) {

        for (int i=0; i<domain.length; i++) {
            if (searchString.equals(domain[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * runOnUiThread lets worker threads such as the one in _playSong show toasts.
     */
    public void _status(final String status) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, status, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loops until a Wi-Fi or mobile network reports connected, blocking the calling thread
     * meanwhile. The toast appears once per call, on the first failed check. Only the prefetch
     * thread calls it.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        boolean entered = false;
        boolean state;

        for (;;) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }

            if (haveConnectedWifi != true && haveConnectedMobile != true) {
                state = false;
            } else {
                state = true;
            }

            if (state) {
                return state;
            } else {
                if (!entered) {
                    _status("No Internet Connection! Retrying...");
                    entered = true;
                }
            }
        }
    }

    /**
     * A single check: true when any network whose type name is WIFI or MOBILE reports connected.
     * Other network types never count.
     */
    private boolean isConnected() {
        boolean state;
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }

        if (haveConnectedWifi == true || haveConnectedMobile == true) {
            state = true;
        } else {
            state = false;
        }

        return state;
    }

    /**
     * Album counterpart of _run. It follows the same steps, with file names prefixed "album_" and
     * six fields per row. A cover download that fails skips only that row, and being offline at a
     * cover sets the no-network message but does not end the loop.
     */
    public class _albums_thread implements Runnable {
        public void run() {

            try {

                _progress_text("Downloading...");

                _setHeaderDisabled();
                _setDisabled();

                String data = _readDatabase("itunes_albums_database.db");
                if (data == "") {
                    if (isConnected()) {
                        if (_Download(ALBUMS_DATABASE_URL, "itunes_albums_database.db")) {
                            data = _readDatabase("itunes_albums_database.db");
                        } else {
                            _setNO_NETWORK();
                        }
                    } else {
                        _setNO_NETWORK();
                    }
                } else {
                    if (_renew("itunes_albums_database.db")) {
                        if (isConnected()) {
                            if (_Download(ALBUMS_DATABASE_URL, "itunes_albums_database.db")) {
                                data = _readDatabase("itunes_albums_database.db");
                            } else {
                                _setNO_NETWORK();
                            }
                        }
                    }
                }

                // An index that could not be read gives no records, so the loop below does
                // nothing.
                final String[] data_lines = data.isEmpty() ? new String[0] : data.split("\\|");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        aTITLE.clear();
                        aCOVER_IMG.clear();
                        aGENRE.clear();
                        aINDEX.clear();
                        aARTIST.clear();
                        aLINK.clear();
                        album_adapter.clear();
                    }
                });

                for (String s : data_lines) {
                    final String[] line_split = s.split("\\#");
                    if (line_split[4].equals(_searchCat)) {

                        // Example: "Rock" becomes "album_rock.db", so album feeds never share a
                        // file with the song feed "rock.db".
                        String fileName = "album_" + line_split[4].toLowerCase().replace(" ", "_").replace("'", "").replace("&", "").replace("-", "").replace("/", "");

                        String jsonData = _readDatabase(fileName + ".db");
                        if (jsonData == "") {
                            if (isConnected()) {
                                if (_Download(line_split[6], fileName + ".db")) {
                                    jsonData = _readDatabase(fileName + ".db");
                                } else {
                                    _setNO_NETWORK();
                                    break;
                                }
                            } else {
                                _setNO_NETWORK();
                                break;
                            }
                        }

                        if (isConnected()) {
                            if (_renew(fileName + ".db")) {
                                if (_Download(line_split[6], fileName + ".db")) {
                                    jsonData = _readDatabase(fileName + ".db");
                                } else {
                                    _setNO_NETWORK();
                                    break;
                                }
                            }
                        }

                        if (jsonData != "") {

                            JSONObject jsonObj = new JSONObject(jsonData);

                            JSONObject feed = jsonObj.getJSONObject("feed");

                            JSONArray entries = feed.getJSONArray("entry");

                            for (int i = 0; i < entries.length(); i++) {

                                JSONObject c = entries.getJSONObject(i);

                                JSONObject key = c.getJSONObject("im:name");
                                final String title = key.getString("label"); /* Title */

                                JSONArray images = c.getJSONArray("im:image");
                                JSONObject img = images.getJSONObject(2);
                                String img_url = img.getString("label"); /* Poster Url */

                                JSONObject link_0 = c.getJSONObject("id");
                                JSONObject link_1 = link_0.getJSONObject("attributes");

                                final String link = link_0.getString("label"); /* iTunes Link */
                                String song_id = link_1.getString("im:id"); /* ID */

                                String img_name = song_id + ".jpg";
                                if (img_name == "" || !_isInFilesDir(img_name)) {
                                    img_name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                                }

                                final String artist = c.getJSONObject("im:artist").getString("label"); /* Artist Name */
                                JSONObject genre_0 = c.getJSONObject("category");
                                JSONObject genre_1 = genre_0.getJSONObject("attributes");
                                final String genre = genre_1.getString("label"); /* Genre */

                                final String index = "" + (i + 1);


                                if (!title.isEmpty() && !img_url.isEmpty() && !img_name.isEmpty() && !genre.isEmpty() && !artist.isEmpty() && !link.isEmpty()) {
                                    final String finalImg_name = img_name;
                                    // Unlike the song loader, a failed cover download here skips
                                    // the row without breaking the loop.
                                    if (_readDatabase(img_name) == "") {
                                        if (isConnected()) {
                                            if (_Download(img_url, img_name)) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        aTITLE.add(title);
                                                        aCOVER_IMG.add(finalImg_name);
                                                        aGENRE.add(genre);
                                                        aINDEX.add(index);
                                                        aARTIST.add(artist);
                                                        aLINK.add(link);
                                                    }
                                                });
                                            }
                                        } else {
                                            _progress_text("No Internet Connection!");
                                            _setHeaderEnabled();
                                            _stopped = true;
                                        }
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                aTITLE.add(title);
                                                aCOVER_IMG.add(finalImg_name);
                                                aGENRE.add(genre);
                                                aINDEX.add(index);
                                                aARTIST.add(artist);
                                                aLINK.add(link);
                                            }
                                        });
                                    }
                                }
                                _progress_text(Integer.parseInt(index) + "%");
                            }

                            // Posted behind the rows' own posts, so that the count sees every row.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The same rule as the song chart: more than 20 rows shows the
                                    // list, 20 or fewer counts as a failure.
                                    if (aTITLE.size() > 20) {
                                        album_adapter.notifyDataSetChanged();
                                        loading_tab.setVisibility(View.INVISIBLE);
                                        albums_chart_tab.setVisibility(View.VISIBLE);
                                        _stopped = true;
                                    } else {
                                        _setNO_NETWORK();
                                    }
                                }
                            });
                        }
                    }
                }
                _setHeaderEnabled();
                _setEnabled();
            } catch (Exception e) {
                e.printStackTrace();
                // As in _run, any exception restarts the whole album load with no limit on
                // attempts.
                new Thread(new MainActivity._albums_thread()).start();
            }
        }
    }

    /**
     * Copies the body at f_url[0] into the file f_url[1] under the files directory, in 1 KB
     * chunks. Any earlier file of that name is replaced; a download that fails partway leaves no
     * file.
     */
    class _Downloader extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... f_url) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                connection = (HttpURLConnection) url.openConnection();
                // The static call sets the process-wide default for every later HttpURLConnection,
                // not just this one.
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                connection.connect();

                // getInputStream throws for HTTP error statuses, so a 404 or 500 ends in the catch
                // and never opens the output file.
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                // Opening the stream truncates any existing file of that name.
                output = new FileOutputStream(getFilesDir().toString() + "/" + f_url[1]);

                byte data[] = new byte[1024];

                int count = 0;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // This "200" means the copy finished; it is not read from the server's response
                // code.
                return "200";

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // The file is deleted only when it had been opened. A failure before that point,
                // such as a bad URL or an error status, leaves any earlier cached copy in place.
                if (output != null) {
                    new File(getFilesDir(), f_url[1]).delete();
                }
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                }
                if (connection != null) connection.disconnect();
            }
            return null;
        }
    }

    /**
     * Static view references set in onCreate. Loader threads and menu methods reach them through
     * these fields, so they point to the most recently created instance's layout.
     */
    static RelativeLayout button_favorites;
    static RelativeLayout button_settings;
    static RelativeLayout button_about;
    static RelativeLayout button_top_songs;
    static RelativeLayout button_new_releases;
    static RelativeLayout button_just_added;
    static RelativeLayout button_top_albums;
    static RelativeLayout button_about_email;
    static RelativeLayout button_about_fb;
    static RelativeLayout button_about_google;
    static RelativeLayout button_about_twitter;
    static RelativeLayout button_about_website;
    static TextView icon_top_songs;
    static TextView icon_new_releases;
    static TextView icon_just_added;
    static TextView icon_favorites;
    static TextView icon_settings;
    static TextView icon_about;
    static TextView icon_top_albums;
    static TextView text_favorites;
    static TextView text_settings;
    static TextView text_about;
    static TextView text_top_albums;
    static TextView text_top_songs;
    static TextView text_new_releases;
    static TextView text_just_added;

    static RelativeLayout disc;

    Typeface myriad_pro;
    Typeface fontawesome;
    Typeface ionicons;

    static TextView header_text;
    static TextView chevron;
    static TextView menu;

    static RelativeLayout general_menu_tab;
    static RelativeLayout chart_tab;
    static RelativeLayout albums_chart_tab;
    static RelativeLayout favorites_tab;
    static RelativeLayout about_tab;
    static RelativeLayout player_tab;
    static RelativeLayout loading_tab;
    static ScrollView genresList;

    static RelativeLayout play_sample_button;
    static ListView favorites_list;
    static ListView album_chart_list;

    /**
     * The labels that _searchCat compares against index field 4 and that the header shows.
     * Position k corresponds to genres_id[k]; both arrays hold 42 entries.
     */
    static final String[] genres_string =
            {"Alternative", "Blues", "Children's Music", "Christian & Gospel", "Classical", "Country", "Dance", "Hip-Hop/Rap", "Jazz", "K-Pop", "Latino", "Electronic","Pop","Anime","Brazilian","Chinese","Comedy","Disney","Easy Listening","Enka",
                    "Fitness & Workout", "French Pop", "German Folk", "German Pop","Holiday","Indian","Instrumental","J-Pop", "Karaoke", "Kayokyoku", "Korean", "New Age", "Opera", "R&B/Soul", "Reggae", "Rock", "Singer/Songwriter", "Soundtrack",
                    "Spoken Word", "Vocal", "World", "All Categories"};

    /**
     * View id names, without their package prefix, that genre_Click maps to genres_string by
     * position.
     */
    static final String[] genres_id =
            {"alternative_butt", "blues_butt", "children_butt", "christian_butt", "classical_butt", "country_butt", "dance_butt", "hiphop_butt", "jazz_butt",
                    "kpop_butt", "latino_butt", "electronic_butt","pop_butt","anime_butt","brazilian_butt","chinese_butt","comedy_butt","disney_butt","easy_listening_butt","enka_butt",
                    "fitness_workout_butt", "french_pop_butt", "german_folk_butt", "german_pop_butt","holiday_butt","indian_butt","instrumental_butt","j_pop_butt", "karaoke_butt", "kayokyoku_butt",
                    "korean_butt", "new_age_butt", "opera_butt", "rnb_soul_butt", "reggae_butt", "rock_butt", "singer_songwriter_butt", "soundtrack_butt",
                    "spoken_word_butt", "vocal_butt", "world_butt", "all_categories_butt"};

    static TextView alternative_text;
    static TextView blues_text;
    static TextView children_text;
    static TextView christian_text;
    static TextView classical_text;
    static TextView country_text;
    static TextView dance_text;
    static TextView hiphop_text;
    static TextView jazz_text;
    static TextView kpop_text;
    static TextView latino_text;
    static TextView electronic_text;
    static TextView pop_text;
    static TextView anime_text;
    static TextView brazilian_text;
    static TextView chinese_text;
    static TextView comedy_text;
    static TextView disney_text;
    static TextView easy_listening_text;
    static TextView enka_text;
    static TextView fitness_workout_text;
    static TextView french_pop_text;
    static TextView german_folk_text;
    static TextView german_pop_text;
    static TextView holiday_text;
    static TextView indian_text;
    static TextView instrumental_text;
    static TextView j_pop_text;
    static TextView karaoke_text;
    static TextView kayokyoku_text;
    static TextView korean_text;
    static TextView new_age_text;
    static TextView opera_text;
    static TextView rnb_soul_text;
    static TextView reggae_text;
    static TextView rock_text;
    static TextView singer_text;
    static TextView soundtrack_text;
    static TextView spoken_word_text;
    static TextView vocal_text;
    static TextView world_text;
    static TextView all_categories_text;

    static TextView pre_title;
    static TextView pre_artist;
    static TextView play_music;

    static ListView chart_list;
    static TextView progress;
    static TextView disc_music;
    static TextView about_icon_fb;
    static TextView about_icon_twitter;
    static TextView about_icon_google;
    static TextView about_icon_email;
    static TextView about_icon_website;
    static TextView text_connect;
    static TextView text_one;
    static TextView text_two;

    static ImageView pre_image;

    /**
     * Decodes the cover file of row positions[0] at full size, since inSampleSize 1 means no
     * downscaling. It is run with get() from the row tap, so the UI thread waits for it.
     */
    private class _LoadImage extends AsyncTask<Integer, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... positions) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(getFilesDir() + "/" + COVER_IMG.get(positions[0]), options);
        }
    }

    /**
     * Redraws the song chart on every return to the activity, so rows added while it was paused
     * are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the disc 10 degrees every 20 ms, which is 500 degrees per second, and reschedules
     * itself until _stopped is true. Every handler.post(auto_rotate) starts another chain, so two
     * chains running together turn it twice as fast.
     */
    Runnable auto_rotate = new Runnable() {
        @Override
        public void run() {
            if (_stopped == false) {
                float rotation = disc.getRotation();
                disc.setRotation(rotation + 10);
                handler.postDelayed(auto_rotate, 20);
            }
        }
    };
}
