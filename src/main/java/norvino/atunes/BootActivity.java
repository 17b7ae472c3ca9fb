/*
 * Shows a splash screen with a spinning disc while a background loader fills the static b* lists,
 * then opens MainActivity. The loader reads a chart index file from the files directory,
 * downloading it when absent or older than twelve hours, and then reads or downloads the JSON feed
 * named by the index record whose fifth field is "All Categories". Each feed entry whose fields
 * are all non-empty is appended to every b* list at one shared position, but only once its cover
 * image file is present or has been downloaded. On API 23 and up the loader waits for a granted
 * permission result whenever a request was needed. onDestroy sets _stopped, so a loader that
 * outlives the splash opens nothing.
 */
package norvino.atunes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootActivity extends AppCompatActivity {
    ImageView disc_icon;
    RelativeLayout disc;
    TextView status_text;
    TextView music;
    /**
     * Built during field setup on the main thread, so runnables posted to it run on the UI thread
     * and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Source of the chart index, saved as itunes_database.db in the files directory.
     */
    public static String DATABASE_URL = "https://www.dropbox.com/s/4w3l1ju8y05lvm8/itunes_database.db?dl=1";
    /**
     * Volatile because it is written by the UI thread in onDestroy and by the loader thread, and
     * read by both the rotation runnable and the loader.
     */
    volatile boolean _stopped = false;
    /**
     * Parallel lists: position k in every b* list describes the same chart entry, because the
     * loader appends to all nine together or not at all. Being static, they outlive this activity.
     */
    public static ArrayList<String> bTITLE = new ArrayList<>();
    public static ArrayList<String> bALBUM = new ArrayList<>();
    public static ArrayList<String> bRELEASE_DATE = new ArrayList<>();
    public static ArrayList<String> bINDEX = new ArrayList<>();
    public static ArrayList<String> bCOVER_IMG = new ArrayList<>();
    public static ArrayList<String> bGENRE = new ArrayList<>();
    public static ArrayList<String> bAUDIO = new ArrayList<>();
    public static ArrayList<String> bLINK = new ArrayList<>();
    public static ArrayList<String> bARTIST = new ArrayList<>();
    /**
     * Held by a loader while it fills the b* lists, so that a second loader, as after a rotation,
     * waits for the first instead of appending at the same time.
     */
    static final ReentrantLock loading = new ReentrantLock();
    /**
     * Turns the disc 20 degrees and reposts itself every 50 ms, about 400 degrees a second, and
     * stops reposting once _stopped is true.
     */
    Runnable auto_rotate = new Runnable() {
        public void run() {
            if (!_stopped) {
                float rotation = disc.getRotation();
                disc.setRotation(rotation + 20);
                handler.postDelayed(auto_rotate, 50);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        final Typeface myriad_pro = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/myriad_pro.ttf");
        final Typeface ionicons = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/ionicons.ttf");
        status_text = (TextView) findViewById(R.id.status_text);
        music = (TextView) findViewById(R.id.music);
        disc = (RelativeLayout) findViewById(R.id.disc);
        status_text.setTypeface(myriad_pro);
        music.setTypeface(ionicons);
        handler.postDelayed(auto_rotate, 50);
        // The loader runs on its own thread because it blocks on AsyncTask results and network
        // waits. Posting it 2000 ms later keeps the splash up for at least that long.
        Runnable run = new Runnable() {
            public void run() {
                new Thread(new _run()).start();
            }
        };
        _status("Loading...");
        // apply_permission returns true when it has asked for permissions. In that case the loader
        // is started from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!apply_permission()) {
                handler.postDelayed(run, 2000);
            }
        } else {
            handler.postDelayed(run, 2000);
        }
    }

    /**
     * Reads the named file from the files directory on an AsyncTask and blocks the caller until it
     * is done. readLine drops line breaks, so the lines are joined with no separator. A missing or
     * unreadable file, like an empty one, gives "", which the loader treats as absent.
     */
    public String _readDatabase(final String db_name) throws ExecutionException, InterruptedException {
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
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
                } catch (IOException e) {
                }
                return "";
            }
        }.execute();
        // get() blocks the calling thread, so this is called only from the loader thread and never
        // from the UI thread.
        return asyncTask.get();
    }

    /**
     * The loader thread cannot touch views, so the text change is handed to the UI thread.
     */
    public void _status(final String status) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                status_text.setText(status);
            }
        });
    }

    /**
     * Loops with no delay until Wi-Fi or mobile is connected, showing a retry status on each pass.
     * It returns false only when no network is up and the splash was left.
     */
    private boolean haveNetworkConnection() {
        boolean state = false;
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        while (true) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnected()) haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) if (ni.isConnected()) haveConnectedMobile = true;
            }
            state = (haveConnectedWifi || haveConnectedMobile) ? true : false;
            if (state == true) {
                return state;
            } else if (_stopped) {
                return false;
            } else {
                _status("No Internet Connection! Retrying...");
            }
        }
    }

    /**
     * Checks once with no retry. The loader uses it on the stale-index path, so an offline device
     * keeps its cached index instead of waiting.
     */
    private boolean isConnected() {
        boolean state = false;
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnected()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) if (ni.isConnected()) haveConnectedMobile = true;
        }
        state = (haveConnectedWifi || haveConnectedMobile) ? true : false;
        return state;
    }

    /**
     * The file is stale when its last-modified time plus 12 hours is before now; for example, a
     * file written 13 hours ago is stale. For a missing file lastModified gives 0, so it counts as
     * stale. The int constant is widened to long in the sum.
     */
    public boolean _renew(final String fileName) {
        boolean stale = false;
        // 12 hours in milliseconds
        int MAX_AGE_MS = 43200000;
        try {
            File file = new File(getFilesDir() + "/" + fileName);
            long lastDate = file.lastModified();
            if (lastDate + MAX_AGE_MS < System.currentTimeMillis()) stale = true;
        } catch (Exception e) {
            _renew(fileName);
        }
        return stale;
    }

    /**
     * Canonicalizes both paths, so a name that resolves anywhere but directly inside the files
     * directory gives false. For example, "a/b.jpg" has the parent files/a, which does not match,
     * and a name containing ".." that leaves the directory does not match either.
     */
    private boolean isInFilesDir(final String name) {
        try {
            File base = getFilesDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does the same job as _status, but reaches the UI thread through the handler.
     */
    public void _progress_text(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                status_text.setText(msg);
            }
        });
    }

    /**
     * Any result other than "200", or any exception, starts the same download again, up to three
     * tries in all. It returns false when all three fail.
     */
    public boolean _Download(final String url, final String file_name) throws ExecutionException, InterruptedException {
        for (int tries = 0; tries < 3; tries++) {
            try {
                // Each try builds a new _Downloader, because an AsyncTask instance can execute
                // only once. get() blocks until that try ends.
                AsyncTask<String, String, String> asyncTask = new _Downloader().execute(url, file_name);
                if (asyncTask.get() == "200") {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Asks for all four permissions, but only when running on API 23 or later and one of the three
     * checked permissions is missing. Returns true only when it made that request. Request code
     * 200 is the code onRequestPermissionsResult handles.
     */
    public boolean apply_permission() {
        // Request Permissions
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"};
        int permsRequestCode = 200;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int p1 = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
            int p2 = ContextCompat.checkSelfPermission(this, "android.permission.INTERNET");
            int p3 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE");
            if (p1 != PackageManager.PERMISSION_GRANTED || p2 != PackageManager.PERMISSION_GRANTED || p3 != PackageManager.PERMISSION_GRANTED) {
                // Sets the view directly, so this must run on the UI thread, which holds for
                // onCreate and the permission callback.
                status_text.setText("Requesting Permissions...");
                requestPermissions(perms, permsRequestCode);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        boolean accepted = false;
        switch (permsRequestCode) {
            case 200:
                // Only the first result decides, which is READ_EXTERNAL_STORAGE, the first entry
                // of perms. An interrupted request has no results and counts as a denial.
                accepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (accepted) {
                    status_text.setText("Permission Granted");
                    new Thread(new _run()).start();
                } else {
                    // Asks again on denial, so the loader does not start until permission is
                    // granted. After "don't ask again" Android refuses each request at once, so
                    // it is not asked again then.
                    if (shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                        apply_permission();
                    }
                    status_text.setText("Permission Denied!");
                }
                break;
        }
    }

    /**
     * Saves f_url[0] into the files directory as f_url[1], replacing any existing file. Returns
     * "200" on success and null on any exception, after which no partial file is left.
     */
    class _Downloader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                // This static call changes the default for every HttpURLConnection later created
                // in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                connection.connect();
                // The bytes come from the connection connected above.
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                // The output file is opened only after the connection and its input stream
                // succeed. A failed connection therefore leaves any existing file untouched, and
                // the delete in the catch runs only when the file was opened.
                output = new FileOutputStream(getFilesDir().toString() + "/" + f_url[1]);
                byte data[] = new byte[1024];
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return "200";
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                if (output != null) {
                    new File(getFilesDir(), f_url[1]).delete();
                }
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                }
                // Disconnects only after both streams are closed, on success and on failure alike.
                if (connection != null) connection.disconnect();
            }
            // Reached only after an exception, and _Download counts a null result as a failed try.
            return null;
        }
    }

    public class _run implements Runnable {
        public void run() {
            // Locked before the lists are cleared, so a second loader cannot clear them while the
            // first is still appending.
            loading.lock();
            try {
                // A splash opened again in a living process starts from empty lists.
                bTITLE.clear();
                bALBUM.clear();
                bRELEASE_DATE.clear();
                bINDEX.clear();
                bCOVER_IMG.clear();
                bGENRE.clear();
                bAUDIO.clear();
                bLINK.clear();
                bARTIST.clear();
                // A cached index is used first, and a download happens only when no readable file
                // exists.
                String data = _readDatabase("itunes_database.db");
                if (data == "") {
                    if (haveNetworkConnection()) {
                        if (_Download(DATABASE_URL, "itunes_database.db")) {
                            _status("Loading Database...");
                            data = _readDatabase("itunes_database.db");
                        }
                    }
                } else {
                    // A stale index is refreshed only when a network is up at this moment. If the
                    // download fails, data keeps the cached content.
                    if (_renew("itunes_database.db")) {
                        if (isConnected()) {
                            if (_Download(DATABASE_URL, "itunes_database.db")) {
                                data = _readDatabase("itunes_database.db");
                            }
                        }
                    }
                }
                // Records are separated by "|" and fields by "#". Field 4 is the chart name and
                // field 6 is the feed URL. When data is still empty, the split yields one empty
                // record, indexing field 4 throws, and the catch at the end stops the loader with
                // the splash left open.
                String[] data_lines = data.split("\\|");
                _status("Loading Charts...");
                for (String line : data_lines) {
                    String[] line_split = line.split("\\#");
                    String chart_name = line_split[4];
                    // Only the record with this name is loaded, and every other record is skipped.
                    if (chart_name.equals("All Categories")) {
                        // Derives the cache name: lower case, spaces become underscores, and ' & -
                        // / are dropped. "All Categories" gives all_categories.db.
                        String fileName = chart_name.toLowerCase();
                        fileName = fileName.replace(" ", "_");
                        fileName = fileName.replace("'", "");
                        fileName = fileName.replace("&", "");
                        fileName = fileName.replace("-", "");
                        fileName = fileName.replace("/", "");
                        String jsonData = _readDatabase(fileName + ".db");
                        // A cached feed is downloaded only when absent and is never refreshed for
                        // age, unlike the index.
                        if (jsonData == "") {
                            if (haveNetworkConnection()) {
                                if (_Download(line_split[6], fileName + ".db")) {
                                    jsonData = _readDatabase(fileName + ".db");
                                }
                            }
                        }
                        // If the feed is still "", JSONObject throws, and the catch ends the
                        // loader.
                        JSONObject jsonObj = new JSONObject(jsonData);
                        JSONObject feed = jsonObj.getJSONObject("feed");
                        JSONObject update = feed.getJSONObject("updated");
                        String updated = update.getString("label");
                        // Keeps the text before the first "T", so "YYYY-MM-DDThh:mm" gives
                        // "YYYY-MM-DD". A label with no "T" makes substring throw.
                        String chart_date = updated.substring(0, updated.indexOf("T"));
                        JSONArray entries = feed.getJSONArray("entry");
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject c = entries.getJSONObject(i);
                            // TITLE
                            JSONObject key = c.getJSONObject("im:name");
                            String title = key.getString("label");
                            // COVER_IMAGE
                            JSONArray images = c.getJSONArray("im:image");
                            // Takes the third entry of im:image as the cover URL, so an array with
                            // fewer than three entries throws.
                            JSONObject img = images.getJSONObject(2);
                            String img_url = img.getString("label");
                            // ALBUM
                            JSONObject album_0 = c.getJSONObject("im:collection");
                            JSONObject album_1 = album_0.getJSONObject("im:name");
                            String album_name = album_1.getString("label");
                            // AUDIO FILE
                            JSONArray audio_0 = c.getJSONArray("link");
                            // Takes the second entry of the link array as the audio URL.
                            JSONObject audio_1 = audio_0.getJSONObject(1);
                            JSONObject audio_2 = audio_1.getJSONObject("attributes");
                            String audio_file = audio_2.getString("href");
                            // LINK + SONG_KEY
                            JSONObject link_0 = c.getJSONObject("id");
                            JSONObject link_1 = link_0.getJSONObject("attributes");
                            String link = link_0.getString("label");
                            String song_id = link_1.getString("im:id");
                            // The cover is cached under the song id. When that name would not land
                            // directly in the files directory, a random 32-hex-character name is
                            // used instead.
                            String img_name = song_id + ".jpg";
                            if (img_name == "" || !isInFilesDir(img_name)) {
                                img_name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                            }
                            // ARTIST NAME
                            JSONObject artist_0 = c.getJSONObject("im:artist");
                            String artist = artist_0.getString("label");
                            //GENRE
                            JSONObject genre_0 = c.getJSONObject("category");
                            JSONObject genre_1 = genre_0.getJSONObject("attributes");
                            String genre = genre_1.getString("label");
                            //RELEASE DATE
                            JSONObject release_0 = c.getJSONObject("im:releaseDate");
                            JSONObject release_1 = release_0.getJSONObject("attributes");
                            String release_date = release_1.getString("label");
                            // INDEX
                            String index = (i + 1) + "";
                            if (!title.isEmpty() && !img_url.isEmpty() && !img_name.isEmpty() && !release_date.isEmpty() && !genre.isEmpty() && !artist.isEmpty() && !link.isEmpty() && !audio_file.isEmpty() && !album_name.isEmpty()) {
                                // Reading the cover as text only tests whether it exists: a
                                // missing or empty file gives "" and triggers a download. An entry
                                // whose cover download fails on all three tries is dropped from
                                // every list.
                                if (_readDatabase(img_name) == "") {
                                    if (_Download(img_url, img_name)) {
                                        bTITLE.add(title);
                                        bALBUM.add(album_name);
                                        bCOVER_IMG.add(img_name);
                                        bGENRE.add(genre);
                                        bINDEX.add(index);
                                        bRELEASE_DATE.add(release_date);
                                        bARTIST.add(artist);
                                        bAUDIO.add(audio_file);
                                        bLINK.add(link);
                                    }
                                } else {
                                    bTITLE.add(title);
                                    bALBUM.add(album_name);
                                    bCOVER_IMG.add(img_name);
                                    bGENRE.add(genre);
                                    bINDEX.add(index);
                                    bRELEASE_DATE.add(release_date);
                                    bARTIST.add(artist);
                                    bAUDIO.add(audio_file);
                                    bLINK.add(link);
                                }
                            }
                            // Shows the entry count, not a true percentage. It reaches "100%" only
                            // for a feed of 100 entries; with 50 entries it stops at "50%".
                            _progress_text((i + 1) + "%");
                        }
                    }
                }
                _status("Starting up...");
                // A splash that was left before loading ended opens nothing.
                if (_stopped) {
                    return;
                }
                // Set before MainActivity starts, which stops the disc rotation.
                _stopped = true;
                Intent myIntent = new Intent(BootActivity.this, MainActivity.class);
                BootActivity.this.startActivity(myIntent);
                BootActivity.this.finish();
            } catch (Exception e) {
                // Any IO, JSON or index error ends the loader here. The splash stays on its last
                // status, and the lists may hold partial entries.
                e.printStackTrace();
            } finally {
                // Unlocked in finally, so a failed loader never blocks the next one.
                loading.unlock();
            }
        }
    }

    /**
     * Stops the disc rotation and keeps a loader that outlives this splash from opening the chart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _stopped = true;
    }
}
