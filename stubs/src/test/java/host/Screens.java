// Stand-in for Android's activity manager, which Robolectric leaves out: it keeps the app's activity stack. Starting
// an activity pauses and stops the one below it; an activity that finishes is destroyed, and the one below it is
// restarted, given the finished one's result when it asked for one, and resumed; the top one has the window focus.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public final class Screens {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Integer> requestCodes = new ArrayList<>();
    private static Application app;

    private Screens() {
    }

    /** Starts the activity that the intent names, on top of the others. */
    public static <T extends Activity> T start(Intent intent) {
        return start(intent, -1);
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && !started.intent.filterEquals(intent));
        return start(intent, started == null ? -1 : started.requestCode);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent, int requestCode) {
        if (app != RuntimeEnvironment.getApplication()) {   // a new test: a new process
            app = RuntimeEnvironment.getApplication();
            stack.clear();
            requestCodes.clear();
        }
        settle();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true);
            stack.add(controller);
            requestCodes.add(requestCode);
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Destroys the activities that finished; the one left on top is resumed. Returns whether any finished. */
    public static boolean settle() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            if (top) stack.get(i).pause().stop();
            stack.get(i).destroy();
            ActivityController<? extends Activity> below = i > 0 ? stack.get(i - 1) : null;
            if (top && below != null) below.restart();
            if (below != null && requestCodes.get(i) >= 0) {
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (top && below != null) below.resume().windowFocusChanged(true);
            stack.remove(i);
            requestCodes.remove(i);
            any = true;
        }
        return any;
    }
}
