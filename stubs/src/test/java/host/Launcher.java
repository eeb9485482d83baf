// Stand-in for the Android home screen (the app's host): the README's start command runs this class under
// Robolectric. It resolves the manifest's launcher intent, starts that activity, follows each activity it starts
// (paging through the tutorial on a first launch), and saves a PNG of every screen under target/screens/. The phone
// has Bluetooth on and one stand-in photometer (model 1001) in range.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {
    private final File dir = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Phone.setUp();
        Photometer.model1001().putInRange();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        follow(launch);   // first launch
        follow(launch);   // a later launch
    }

    private void follow(Intent intent) throws Exception {
        while (intent != null) {
            Activity activity = Screens.start(intent);
            save(activity);
            View next = activity.findViewById(activity.getResources().getIdentifier("btnNext", "id", activity.getPackageName()));
            while (next instanceof Button && !activity.isFinishing()) {   // a tutorial: page on to its end
                next.performClick();
                ShadowLooper.idleMainLooper();
                if (!activity.isFinishing()) save(activity);
            }
            intent = shadowOf(activity).getNextStartedActivity();
            Screens.settle();
        }
    }

    private void save(Activity activity) throws IOException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // lets a page's scroll finish
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
