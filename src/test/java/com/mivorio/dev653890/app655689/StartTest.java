/*
 * Starts the app the way the launcher does and saves a picture of its first screen. The package
 * manager resolves this package's MAIN/LAUNCHER activity, and a real AudioService's binder is
 * registered for bindService. Robolectric then builds and sets up that activity and drains the
 * main looper, and the test checks that the application counted one activity start. Finally it
 * draws the decor view into a bitmap and writes it as a PNG. The binder must be registered before
 * setup() runs the activity's lifecycle.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as Android does it: the application from the manifest, then the manifest's launcher
 * activity. Saves a picture of the first screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsTheLauncherAndSavesAPicture() throws Exception {
        // The cast throws ClassCastException if the manifest names another application class.
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // With setPackage only this app's activities can match; resolveActivity returns null when
        // none does, which the next assert reports.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher in the manifest", launcher);
        // An explicit class name gives the activity the same MAIN/LAUNCHER intent a launcher would
        // send.
        main.setClassName(app, launcher.activityInfo.name);
        // Robolectric hands bindService no binder of its own: the screen binds to a real AudioService.
        Intent bind = new Intent("com.mivorio.dev653890.app655689.audio.action.START", null, app, AudioService.class);
        // The component name must be the one the screen binds to, or Robolectric hands it no
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Drains work posted to the main thread during setup before the start count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.activityStartCount);

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which a decor view that has no layout
        // size yet would give, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", "screen.png");
        // Without the directory the FileOutputStream would throw FileNotFoundException.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }
}
