/*
 * Plays the launcher: it parses eight comma-separated numbers from -Dpanel and starts the start
 * screen with them as the "epdArray" extra. It then draws the laid-out window into an offscreen
 * bitmap and saves it as a PNG. It prints the panel that data now holds and the file's full path.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: plays the launcher and the panel. Starts activity_imageview with the panel from
 * -Dpanel= (eight comma-separated numbers) as its "epdArray" extra and draws its window into
 * target/screen.png. Run with: mvn -q test -Dtest=LaunchExample -Dpanel=0,128,1,40,2,0,290,0
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        // The fallback string is used when -Dpanel is not given. Trimming allows spaces after
        // commas, and any non-number throws NumberFormatException and fails the run.
        int[] panel = Arrays.stream(System.getProperty("panel", "0,128,1,40,2,0,290,0").split(","))
                .map(String::trim).mapToInt(Integer::parseInt).toArray();
        // The array goes in without a clone, and data stores the same reference.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("epdArray", panel);
        activity_imageview activity = Robolectric.buildActivity(activity_imageview.class, intent).setup().get();

        View window = activity.getWindow().getDecorView();
        // The window has its size only because setup() has already run the activity through
        // layout.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // This path is relative to the working directory. If target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Panel " + Arrays.toString(data.getEpdArray()) + ": " + file.getAbsolutePath());
    }
}
