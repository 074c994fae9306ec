package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmelia.client.android.VDOWebActivity;
import com.rentavik.lib.component.IAdaptorListener;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the parts of the phone that Robolectric leaves to the test. */
public final class Host {

    private Host() {
    }

    /** The app's adaptor listener, writing each call into events. */
    public static IAdaptorListener recorder(List<String> events) {
        return new IAdaptorListener() {
            public void didLoad(String network, boolean isInterstitial) {
                events.add("didLoad " + network + " " + isInterstitial);
            }

            public void failedToLoad(String network, boolean isInterstitial, String message) {
                events.add("failedToLoad " + network + " " + isInterstitial + " " + message);
            }

            public void didClick(String viewId, String network) {
                events.add("didClick " + viewId + " " + network);
            }
        };
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds: ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleFor(20);
        }
    }

    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the ad activity that the SDK asked for and lets the ad slide in. */
    public static ActivityController<VDOWebActivity> show(Intent intent) {
        ActivityController<VDOWebActivity> controller = Robolectric.buildActivity(VDOWebActivity.class, intent).setup();
        idleFor(1500);
        return controller;
    }

    /** Taps Done once it has appeared, lets the ad slide out and destroys the finished activity. */
    public static void tapDone(ActivityController<VDOWebActivity> controller) {
        idleFor(1500);
        View done = find(controller.get().getWindow().getDecorView(),
                v -> v instanceof Button && "Done".contentEquals(((Button) v).getText()));
        done.performClick();
        idleFor(1000);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
