/*
 * Starts the app's launcher activity under Robolectric with native graphics, lets the main looper
 * run for about two seconds of wall time, then draws the window into a bitmap and writes it as a
 * PNG under target/. The activity is found at run time by resolving a MAIN/LAUNCHER intent limited
 * to the app's own package, so the test follows whichever activity the manifest marks.
 */
package com.alnolio.icarus.alnolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part: Robolectric creates the application named in the manifest; this starts the
 * manifest's MAIN/LAUNCHER activity, lets the main looper run and saves a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Throws IndexOutOfBoundsException if no activity in the package answers the intent; if
        // several do, the first one returned is taken.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view is laid out with a real size to draw.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();
        // Twenty rounds of idling, each followed by a 100 ms real sleep, give work on other
        // threads about two seconds to post its results back to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the window's width or height is still 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; it is made absolute so the printed
        // location can be found.
        File png = new File("target/app-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App window saved to " + png);
    }
}
