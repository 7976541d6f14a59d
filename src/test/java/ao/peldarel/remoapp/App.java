package ao.peldarel.remoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import stubs.AdapterStub;

/**
 * The host's part for the app's tests: the stand-ins on loopback, MainActivity created and resumed,
 * the main looper run while the replies come in, and taps as a user makes them.
 */
public final class App {
    private static App current;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Starts the stand-ins (once a run) and MainActivity, resumed and shown, as on a fresh install:
     * the library's session outlives a test, so its terms-of-use flag is set back to not accepted.
     */
    public static App start() throws Exception {
        StandIns.session().loginStore.termsOfUse = false;
        if (current != null) {
            current.close();
        }
        portFree();
        current = new App(Robolectric.buildActivity(MainActivity.class).setup());
        return current;
    }

    /** Ends the activity an earlier test left running, with its screens' reloads. */
    private void close() {
        for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
            try {
                step.run();
            } catch (RuntimeException e) {
                // the test ended this step itself
            }
        }
    }

    /**
     * Ends the library's poll and discovery of an earlier test: a discovery binds UDP port 30000,
     * so two at once find nothing.
     */
    private static void portFree() throws InterruptedException {
        DeviceSession.getDispatcher().stop();
        DeviceSession.getDispatcher().cancelRefresh();
        for (int i = 0; i < 100; i++) {
            try (DatagramSocket port = new DatagramSocket(30000)) {
                return;
            } catch (SocketException taken) {
                Thread.sleep(100);
            }
        }
    }

    /** Sets the region as the session stores and reads it; returns the one it replaces. */
    public static Region useRegion(Region region) throws Exception {
        DeviceSession session = StandIns.session();
        Region before = session.region;
        session.preferences.edit().putString("region", region.toString()).commit();
        session.region = region;
        RegionUtil.setRegion(region);
        return before;
    }

    /** Starts the app and accepts the terms of use: the home list with every stand-in unit on it. */
    public static App startHome() throws Exception {
        App app = start();
        app.acceptTerms();
        return app;
    }

    /** Scrolls the terms to their end, taps Accept and waits for every stand-in unit on the home list. */
    public void acceptTerms() {
        find(R.id.license_agreement_text).scrollTo(0, 100000);
        find(R.id.buttonAccept).performClick();
        waitFor("the stand-in's units on the home list", 40000, () -> {
            List<String> texts = screenTexts();
            for (AdapterStub.Unit unit : StandIns.adapter.units()) {
                if (!texts.contains(unit.get("name"))) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Waits for the end of the home list's discovery and the start of its poll: a screen opened
     * while it runs begins its own, which can find too few units.
     */
    public void waitForTheHomeSearch() {
        waitFor("the home list's poll", 40000, () -> DeviceSession.getDispatcher().running && !DeviceSession.getDispatcher().isBusy());
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
    }

    /** Runs the main looper for a while, as time passes. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /** A picture of the screen, 480 x 800 px: the decor view measured, laid out and drawn, as a frame does. */
    public Bitmap picture() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    public View find(int id) {
        return activity.findViewById(id);
    }

    /** A tap as the touch listeners see it: down, then up, inside the view. */
    public void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public List<String> screenTexts() {
        return texts(activity.getWindow().getDecorView());
    }
}
