/*
 * Resolves the app's launcher activity through the package manager as a launcher would, then
 * creates and lays it out with setup(). It prints the meter switch's label and state, draws the
 * window's decor view into a bitmap and saves it as a PNG.
 */
package com.zalravex.internetspeedmeter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;

import com.madmaxinc.ism.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on Robolectric, which plays Android here: does the launcher's part, prints what
 * the main screen shows and writes it to target/main-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app's own launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo;
        // Naming the class makes the Intent explicit, as a launcher's start Intent is.
        launch.setClassName(launcher.packageName, launcher.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

        Switch meterSwitch = activity.findViewById(R.id.meter_switch);
        System.out.println("Main screen: \"" + meterSwitch.getText() + "\" switch is "
                + (meterSwitch.isChecked() ? "on" : "off"));

        View window = activity.getWindow().getDecorView();
        // The size comes from the layout done by setup(); a width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileNotFoundException is thrown.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
