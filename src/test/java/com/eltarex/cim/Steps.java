package com.eltarex.cim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.SeekBar;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.tracking.TrackingServer;

/** What a user does with the app: a phone, with the tracking stand-in serving a fresh copy of its data. */
class Steps {
    static Path data;

    static void setUp() throws IOException {
        // A new directory for each test, so fixes and accounts appended by one test never reach
        // the next.
        data = Files.createTempDirectory("tracking");
        Path source = Paths.get("stubs/tracking-server/data");
        try (var files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists the root first, and copying it would fail because the target
                // exists. Directories come before their contents, so each is created before its
                // files are copied.
                if (!file.equals(source))
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
        // The server reads its data from the directory named by this property.
        System.setProperty("tracking.data", data.toString());
        TrackingServer.start();
        // Each AsyncTask's background part runs as it is started; its onPostExecute waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // This device ID is the one getLoginURL receives in LoginTest.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The app's shared state outlives a test in this process, as it outlives an activity on a phone.
        GlobalStatics.clearData();
        // Reports left over from an earlier test would otherwise show up in this test's alert
        // dialog.
        GlobalStatics.pendingReports.clear();
    }

    static void idle() {
        // Runs every queued main-thread task, including each AsyncTask's onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity loginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static MainActivity logIn(String user, String pass) {
        MainActivity main = loginScreen();
        ((EditText) main.findViewById(R.id.am_editText_user)).setText(user);
        ((EditText) main.findViewById(R.id.am_editText_pass)).setText(pass);
        main.findViewById(R.id.am_button_logIn).performClick();
        // Without this, the login task's result is never delivered and no screen is started.
        idle();
        return main;
    }

    /** Logs in as the account with several vehicles and opens the map it leads to. */
    static ActivityController<MapActivity> openMap() {
        // If the login failed, no activity was started and this throws.
        Intent next = shadowOf(logIn("flota", "clave123")).getNextStartedActivity();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, next).setup();
        idle();
        return map;
    }

    static MapView mapView(MapActivity activity) {
        return (MapView) activity.findViewById(R.id.map);
    }

    static void tap(MapView map, Point mapPoint) {
        // MapView takes touches in screen pixels, so the map point is converted first.
        Point screen = map.toScreenPoint(mapPoint);
        touch(map, MotionEvent.ACTION_DOWN, screen);
        touch(map, MotionEvent.ACTION_UP, screen);
        idle();
    }

    static void longPress(MapView map, Point mapPoint) {
        Point screen = map.toScreenPoint(mapPoint);
        touch(map, MotionEvent.ACTION_DOWN, screen);
        // Moves the clock 100 ms past the long-press timeout, so the long press fires before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(map, MotionEvent.ACTION_UP, screen);
        idle();
    }

    /** Long press at a point, then name the zone and set its radius bar in the dialog that opens. */
    static Geofence drawZone(MapView map, Point point, String name, int progress) {
        longPress(map, point);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dg_editText)).setText(name);
        ((SeekBar) dialog.findViewById(R.id.dg_seekBar)).setProgress(progress);
        dialog.findViewById(R.id.dg_button_ok).performClick();
        idle();
        // A new zone is appended, so it is the last in the list.
        return GlobalStatics.geofences.get(GlobalStatics.geofences.size() - 1);
    }

    private static void touch(MapView map, int action, Point screen) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, (float) screen.getX(), (float) screen.getY(), 0);
        map.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }

    /** Records a new fix in the stand-in's data, as a vehicle reporting its position would. */
    static void addFix(String line) throws IOException {
        // Appended, so the newest fix for a vehicle is the last line for it.
        Files.write(data.resolve("posiciones.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }
}
