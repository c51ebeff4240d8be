/*
 * Boots the app the way a launcher would and reports what ends up on screen; it asserts nothing.
 * It starts the conference server class, hands the log service's binder to bindService and applies
 * optional resource qualifiers. It then sets up the first launcher activity and, for app.seconds
 * (default 8), advances the main looper in 50 ms steps. Each round it calls follow, which creates
 * requested services and sets up newly started activities, so top tracks the latest one.
 * Afterwards it prints engine status and the view trees of top and any showing dialog, then
 * renders both into a PNG.
 */
package org.linphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.conference.ConferenceManager;
import org.linphone.conference.remote.MessengerService;
import standin.server.ConferenceServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric: mvn -q -Prun-app test [-Dapp.seconds=N
 * -Dapp.qualifiers=w640dp-h360dp-land -Dapp.screenshot=FILE]. Prints the screen's views and writes a PNG of it.
 * It starts the server stand-in first and plays the Android system's part that Robolectric leaves out: it creates
 * the services the app starts and follows the activities it starts.
 * Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMain {
    @Test
    public void run() throws Exception {
        // Started before any activity, so the server is running for the whole looper loop.
        ConferenceServerStandIn.start();
        // The log service HomeActivity binds (BIND_AUTO_CREATE): made and its binder handed over, as the system does.
        Service log = Robolectric.buildService(MessengerService.class).create().get();
        // Robolectric gives bindService a binder only when one is registered for the component.
        // Registering the created service's onBind result makes the bind succeed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MessengerService.class), log.onBind(null));
        // Qualifiers such as w640dp-h360dp-land change the emulated configuration; they are
        // applied before the activity is built so that its layout uses them.
        String qualifiers = System.getProperty("app.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package manager resolves MAIN/LAUNCHER within this package; get(0) throws if none is
        // declared and picks the first when there are several.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        System.out.println("launcher activities: " + launchers.size());
        Class<? extends Activity> cls = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity top = Robolectric.buildActivity(cls, main).setup().get();
        // app.seconds is read as a Long in seconds; 8 gives an 8000 ms wall-clock window. Each
        // round idles 50 ms of looper time and sleeps 50 ms, so the default allows at most about
        // 80 rounds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 8);
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // follow runs every round, so services and activities requested by the work just run
            // are created before the next round.
            top = follow(top);
            Thread.sleep(50);
        }
        System.out.println("service ready=" + LinphoneService.isReady() + " socket connected="
                + ConferenceManager.ins().isConnect() + " login status=" + ConferenceManager.ins().getStatus());
        View decor = top.getWindow().getDecorView();
        System.out.println("=== screen of " + top.getClass().getName() + " title=" + top.getTitle());
        print(decor, "  ");
        // getLatestDialog can return a dialog that was already dismissed, so isShowing decides
        // whether it is printed and drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (over != null) {
            System.out.println("=== dialog");
            print(over, "  ");
        }
        String file = System.getProperty("app.screenshot", "target/screen.png");
        // A decor that has not been laid out has zero size; createBitmap needs positive
        // dimensions, so no image is written then.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (over != null) {
                // Centres the dialog by shifting the canvas by half the size difference; a
                // 1280x720 screen with a 600x400 dialog moves it by 340 and 160.
                canvas.translate((decor.getWidth() - over.getWidth()) / 2f, (decor.getHeight() - over.getHeight()) / 2f);
                over.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + " -> " + file);
        }
    }

    /**
     * Keyed by service class name and static, so across the whole run each service is created
     * once; later start intents only call startCommand on it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates the services started since the last call (once each, as Android does) and sets up started activities. */
    private static Activity follow(Activity top) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        // Services are drained before activities; every startCommand uses flags 0 and start id 0.
        while ((next = app.getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
            }
            services.get(name).startCommand(0, 0);
        }
        while ((next = app.getNextStartedActivity()) != null) {
            try {
                // An intent with no component yields the string "null", which Class.forName cannot
                // find, so such intents are printed and skipped like unknown classes.
                Class<? extends Activity> cls = Class.forName(String.valueOf(next.getComponent() == null ? null
                        : next.getComponent().getClassName())).asSubclass(Activity.class);
                // Activities are set up in the order they were started; the last one becomes top.
                top = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                System.out.println("not started: " + next);
            }
        }
        return top;
    }

    private static void print(View v, String indent) {
        // Each line holds the class, id name, text, visibility, window position and size. Children
        // are printed with two more spaces of indent.
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id with no resource entry; the number is
                // printed instead.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
                sb.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) {
            sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        sb.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
