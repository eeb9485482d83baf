package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.splash.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Photometer;
import host.Screens;

/** What a user does, step by step, from the app's start. */
public final class Steps {
    private Steps() {
    }

    /**
     * Starts the app from its launcher activity, in a new process (its session singletons start anew); on a first
     * launch the tutorial is skipped.
     */
    public static MainActivity launch() {
        Activity activity = next(Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)));
        if (!(activity instanceof MainActivity)) {
            activity.findViewById(R.id.btnSkip).performClick();
            activity = next(activity);
        }
        return (MainActivity) activity;
    }

    /** The activity that the given one started, created and shown. */
    public static <T extends Activity> T next(Activity from) {
        idle(0);
        return Screens.next(from);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (Screens.settle()) shadowOf(Looper.getMainLooper()).idle();
    }

    public static View tab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        idle(0);
        return main.findViewById(R.id.viewpager);
    }

    /** Measurement tab, Device row: the device list, after its scan. */
    public static Activity deviceList(MainActivity main) {
        main.findViewById(R.id.tableRowDevice).performClick();
        Activity devices = next(main);
        idle(100);
        return devices;
    }

    /** The row on screen of the device list that shows the given name. */
    public static View row(Activity devices, String name) {
        ListView list = devices.findViewById(R.id.lvDevice);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View item = item(list, i);
            if (name.equals(((TextView) item.findViewById(R.id.tvDeviceName)).getText().toString())) return item;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The row on screen at a list's position, scrolled into view. */
    public static View item(ListView list, int position) {
        list.setSelection(position);
        idle(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Measurement tab, Device row, tap the photometer's row: connects and returns to the tab. */
    public static void connect(MainActivity main, Photometer photometer) {
        Activity devices = deviceList(main);
        row(devices, photometer.name).findViewById(R.id.rlDeviceItem).performClick();
        idle(5000);
        assertTrue("device list closes after connecting", devices.isFinishing());
    }

    /** The toolbar's Up button. */
    public static void up(Activity activity) {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle(0);
    }

    /** Measurement tab, Measurement type: the type list. */
    public static <T extends Activity> T types(MainActivity main) {
        main.findViewById(R.id.tableRowMeasurementType).performClick();
        return next(main);
    }

    /** Measurement tab, Measurement type: taps the named type (a group's row expands it). */
    public static void pick(MainActivity main, String name) {
        Activity types = types(main);
        View row = typeRow(types, name);
        ExpandableListView list = (ExpandableListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /** The row of the type list that shows the given name. */
    public static View typeRow(Activity types, String name) {
        for (View view : find(types.findViewById(R.id.explvMeasurementType), TextView.class, name)) {
            if (view.getId() == R.id.tvExpandedListName) {
                while (!(view.getParent() instanceof ExpandableListView)) view = (View) view.getParent();
                return view;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The views of the given class under a view (with the given text, unless null), top down. */
    public static List<View> find(View view, Class<? extends View> type, String text) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type, text));
        }
        return found;
    }

    /** Measurement tab, Start measurement (beside Calibrate on a 3001 or 4001): after the beep, the next screen. */
    public static Activity startMeasurement(MainActivity main) {
        View start = main.findViewById(R.id.tableRowStartMeasurement);
        if (!start.isShown()) start = main.findViewById(R.id.llStartMeasurement);
        assertTrue("Start measurement shows", start.isShown());
        start.performClick();
        idle(100);
        return next(main);
    }

    /** Start measurement, then Auto-zero with the blank: the measurement screen. */
    public static <T extends Activity> T autoZero(MainActivity main) {
        Activity zero = startMeasurement(main);
        zero.findViewById(R.id.btnAutozero).performClick();
        idle(1000);
        return next(zero);
    }

    /** The ambient-light error with its code: Back leaves it showing, as it waits for its OK, which closes it. */
    public static void ambientLightError(Activity screen, String title) {
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(error).getTitle().toString());
        assertEquals(screen.getString(R.string.ambientLightErrorMessage2), shadowOf(error).getMessage().toString());
        error.onBackPressed();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types a value into a number picker, as a user who taps its number does. */
    public static void type(NumberPicker picker, int value) {
        EditText input = picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        input.requestFocus();
        input.setText(String.valueOf(value));
        input.clearFocus();
    }

    /** The panel shown over the screen, with the note it opened with; types the new one and saves. */
    public static void note(FragmentActivity screen, String was, String note) {
        EditText text = panel(screen).findViewById(R.id.edNote);
        assertEquals(was, text.getText().toString());
        text.setText(note);
        panel(screen).findViewById(R.id.btnSaveNote).performClick();
        idle(0);
    }

    public static View panel(FragmentActivity screen) {
        List<Fragment> shown = screen.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView();
    }
}
