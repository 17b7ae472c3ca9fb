package norvino.atunes;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.StubServer;

/**
 * The host's part of a run: the stub data server, the launcher starting BootActivity, a user
 * answering the permission request, and a main looper that keeps turning while the loaders work.
 */
public final class App {
    static final String[] PERMISSIONS = {permission.READ_EXTERNAL_STORAGE, permission.INTERNET,
            permission.ACCESS_NETWORK_STATE, permission.WAKE_LOCK};
    static final String SAMPLE = "http://127.0.0.1:" + StubServer.SAMPLE_PORT + "/";
    private static boolean serving;
    /** The MainActivity that the last launch opened, to move it through its lifecycle. */
    static ActivityController<MainActivity> shown;
    /** The splash that the last openSplash opened, to move it through its lifecycle. */
    static ActivityController<BootActivity> splash;

    /** Starts the sample data server once and points the app's data URLs at it. */
    static synchronized void serveSampleData() throws Exception {
        if (!serving) {
            StubServer.serve(new File("stubs/www").getAbsoluteFile(), StubServer.SAMPLE_PORT);
            serving = true;
        }
        BootActivity.DATABASE_URL = SAMPLE + "itunes_database.db";
        MainActivity.DATABASE_URL = SAMPLE + "itunes_database.db";
        MainActivity.ALBUMS_DATABASE_URL = SAMPLE + "itunes_albums_database.db";
        MainActivity.SHOW_ADS_URL = SAMPLE + "show_ads";
    }

    /** The device's Wi-Fi, connected when online, and its mobile network, never connected. */
    static void network(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = online && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    /** Opens the splash as the launcher does, online, on a new process's empty song lists. */
    static BootActivity openSplash() throws Exception {
        serveSampleData();
        network(true);
        for (java.util.List<String> list : java.util.Arrays.asList(BootActivity.bTITLE, BootActivity.bALBUM,
                BootActivity.bRELEASE_DATE, BootActivity.bINDEX, BootActivity.bCOVER_IMG, BootActivity.bGENRE,
                BootActivity.bAUDIO, BootActivity.bLINK, BootActivity.bARTIST)) {
            list.clear();
        }
        MainActivity._menuSelect = "Top Songs";
        splash = Robolectric.buildActivity(BootActivity.class).setup();
        return splash.get();
    }

    /** The user taps Allow, when asked: the permissions are granted and the splash is told so. */
    static void allow(BootActivity boot) {
        if (shadowOf(boot).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            answer(boot, PackageManager.PERMISSION_GRANTED);
        }
    }

    /** Android hands the user's answer to the permission request to the activity. */
    static void answer(BootActivity boot, int result) {
        int[] results = {result, result, result, result};
        dispatch(boot, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Android hands the request's outcome to the activity; null data is a request interrupted. */
    static void dispatch(BootActivity boot, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, boot, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 200), ClassParameter.from(Intent.class, data));
    }

    /** Launches the app, allows the permissions and returns the MainActivity the splash opens. */
    static MainActivity launch() throws Exception {
        BootActivity boot = openSplash();
        allow(boot);
        return open(boot);
    }

    /** Waits for the splash to open MainActivity, then creates it from that intent. */
    static MainActivity open(BootActivity boot) {
        Intent[] next = new Intent[1];
        spin(() -> {
            Intent started = shadowOf(boot).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        shown = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        spin(() -> true);
        return shown.get();
    }

    /** Keeps the main looper turning, as the device's UI thread does, until done holds (60 s at most). */
    static void spin(BooleanSupplier done) {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.nanoTime() < end);
        throw new AssertionError("timed out");
    }

    /** Opens Top Albums from the side menu and waits for its chart to show. */
    static void showAlbums(MainActivity main) {
        main.findViewById(R.id.menu).performClick();
        main.findViewById(R.id.button_top_albums).performClick();
        spin(() -> main.findViewById(R.id.albums_chart_tab).getVisibility() == View.VISIBLE);
    }

    /** The text of the TextView id under parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The file that the image view's bitmap was decoded from, once the decode has set it. */
    static String coverPath(ImageView image) {
        spin(() -> image.getDrawable() != null);
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /** Binds a new row for position and returns its cover, still empty until the decode sets it. */
    static ImageView newRowCover(ListView list, int position) {
        ImageView cover = list.getAdapter().getView(position, null, list).findViewById(R.id.cover_img);
        assertNull(cover.getDrawable());
        return cover;
    }

    /** Lays out the list and returns the row shown at position. */
    static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Installs an app whose activity takes action (on scheme, when given). */
    static void install(String pkg, String action, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
