// Stand-in for the phone the app runs on (the Android host under Robolectric): it has Bluetooth LE, which is on, and a
// camera with autofocus, the app's permissions are allowed, binding the app's BluetoothLeService creates the service and
// hands back its binder, as the system does, the app's external files lie in the external storage that FileProvider
// shares from, and the app's process starts fresh: its static state is what a new process has (Robolectric keeps one
// JVM for all tests). locate() gives its GPS a fix (Robolectric keeps a location per LocationManager: the caller names
// the screen).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.FileProvider;

import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.fragment.DatasetsFragment;
import com.elrotia.noellay.photopette.controller.fragment.TutorialFragment;
import com.elrotia.noellay.photopette.helpers.AutoZeroHelper;
import com.elrotia.noellay.photopette.helpers.MeasurementTypeHelper;
import com.elrotia.noellay.photopette.service.BluetoothLeService;
import com.elrotia.noellay.photopette.singletons.BluetoothSession;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.viewpager.CustomViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Map;

public final class Phone {
    private Phone() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BluetoothSession.class, "sharedInstance", ReflectionHelpers.callConstructor(BluetoothSession.class));
        ReflectionHelpers.setStaticField(MeasurementSetting.class, "sharedInstance", ReflectionHelpers.callConstructor(MeasurementSetting.class));
        MeasurementTypeHelper.wavelengths.clear();
        MeasurementTypeHelper.measurementTypes.clear();
        MeasurementTypeHelper.methodTypes.clear();
        DatasetsFragment.datasetList = new ArrayList<>();
        LanguageActivity.newLocale = null;
        AutoZeroHelper.counter = -1;
        TutorialFragment.pendingVisibleTutorialId = 0;
        BluetoothLeService.currentRGB = 4;
        CustomViewPager.currentPosition = 0;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);   // the system calls it only when a service dies
        // As on a phone, the app's external files (<storage>/Android/data/<package>) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath().resolve("../../..").normalize());
        // Each test has its own storage, but FileProvider keeps the roots it found first in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static void locate(Context screen, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(location);
    }
}
