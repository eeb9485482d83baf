package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.splash.SplashActivity;
import com.elrotia.noellay.photopette.helpers.CommonHelper;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

import host.Photometer;

/** What a user does, step by step, from the app's start. */
public final class Steps {
    private Steps() {
    }

    /** Starts the app from its launcher activity; on a first launch the tutorial is skipped. */
    public static MainActivity launch() {
        Activity activity = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        if (!(activity instanceof MainActivity)) {
            activity.findViewById(R.id.btnSkip).performClick();
            activity = next(activity);
        }
        return (MainActivity) activity;
    }

    /** The activity that the given one started, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        idle(0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (T) Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

    /** The row of the device list that shows the given name. */
    public static View row(Activity devices, String name) {
        ListView list = devices.findViewById(R.id.lvDevice);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) item.findViewById(R.id.tvDeviceName)).getText().toString())) return item;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Measurement tab, Device row, tap the photometer's row: connects and returns to the tab. */
    public static void connect(MainActivity main, Photometer photometer) {
        Activity devices = deviceList(main);
        row(devices, photometer.name).findViewById(R.id.rlDeviceItem).performClick();
        idle(5000);
        assertTrue("device list closes after connecting", devices.isFinishing());
    }

    /** No device connected yet: clears the session that an earlier test's connection left in the statics. */
    public static void noDeviceConnected() {
        BluetoothSession.getInstance().mBluetoothLeService = null;
        BluetoothSession.getInstance().deviceList = new ArrayList<>();
        CommonHelper.doACTION_GATT_DISCONNECTED();
    }
}
