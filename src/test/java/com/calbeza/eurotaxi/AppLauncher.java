/*
 * Seeds the app's saved settings from system properties, grants permissions, builds the main
 * activity and then runs the service that activity asked to start. A loop then alternates
 * advancing the paused main looper with real sleeps, builds any activity the app starts, and
 * prints the text of the topmost open screen, the overlay windows and the latest toast each time
 * that description changes.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.service.OrderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command of the README, not a test: runs the app under Robolectric the way the device
 * would (application, launcher activity with its service, main looper) for app.seconds, pointed
 * at app.host / app.httpPort / app.udpPort with app.callSign / app.password, and prints what the
 * screen shows whenever it changes. Overlay and location permission are granted as a driver would,
 * and HttpURLConnection is OkHttp's, as on Android.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        TestPeers.installOkHttp();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the settings are stored before the activity is built
        // below; the defaults apply when a property is absent.
        new AppSettings(app).getSharedPreferences().edit()
                .putString("host", System.getProperty("app.host", "127.0.0.1"))
                .putInt("httpPort", Integer.getInteger("app.httpPort", 8080))
                .putInt("udpPort", Integer.getInteger("app.udpPort", 41337))
                .putString("callSign", System.getProperty("app.callSign", "101"))
                .putString("password", System.getProperty("app.password", "1111"))
                .commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);

        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        // Robolectric records the startService call made during setup instead of running the
        // service, so the recorded intent is used to build it by hand.
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildService(OrderService.class, service).create().startCommand(0, 1);

        // With the default of 60 the loop ends 60000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60);
        String shown = "";
        List<Activity> screens = new ArrayList<>(List.of(controller.get()));
        while (System.currentTimeMillis() < end) {
            // idleFor runs main-looper tasks due within the next 200 ms of looper time, while the
            // real sleep gives background threads time to deliver work for the next round.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
            // Each recorded activity start is returned once, so each new screen is built exactly
            // once.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) { // the system opens the screens the app starts
                screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            }
            String screen = describe(screens);
            if (!screen.equals(shown)) {
                System.out.println("---- screen at " + new java.util.Date() + "\n" + screen);
                shown = screen;
            }
        }
        // Only the main activity is torn down; screens built in the loop are left as they are.
        controller.pause().stop().destroy();
    }

    /** The top screen still open (the main screen first), the popups over other apps and the last toast. */
    private static String describe(List<Activity> screens) {
        // The last non-finishing screen in start order wins; if all are finishing, the main screen
        // is kept. Example: the main screen followed by a finishing details screen gives the main
        // screen.
        Activity activity = screens.get(0);
        for (Activity screen : screens) {
            activity = screen.isFinishing() ? activity : screen;
        }
        StringBuilder out = new StringBuilder(activity == screens.get(0) ? "[main screen]\n" : "[" + activity.getClass().getSimpleName() + "]\n");
        texts(activity.getWindow().getDecorView(), out);
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
        // Copied so the loop works on a snapshot of the window manager's view list.
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadows.shadowOf(windowManager)).getViews());
        for (View window : windows) {
            // Windows that are an activity's decor view are screens, not overlays, and are
            // skipped.
            if (screens.stream().anyMatch(screen -> window == screen.getWindow().getDecorView())) {
                continue;
            }
            out.append("[overlay window]\n");
            texts(window, out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("[last toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Any view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // \r\n is replaced before \n so no stray \r remains; "12:00\r\n(tomorrow)" prints as
            // "12:00 / (tomorrow)".
            out.append("  ").append(((TextView) view).getText().toString().replace("\r\n", " / ").replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
