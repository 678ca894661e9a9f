/*
 * Checks the rules the jobs rest on, each in isolation. cropView sets the panel in data, then lays
 * out and draws a CropView so its first box is placed. touch events then move or resize that box,
 * and the test reads the result back from data through box. Dithering is tested through the static
 * findClosestColor, spreadError and applyDithering2. Note layout is tested by reading rows of the
 * shown bitmap.
 */
package com.example.myapplication;

import static com.example.myapplication.JobsTest.colours;
import static com.example.myapplication.JobsTest.openNote;
import static com.example.myapplication.JobsTest.shown;
import static com.example.myapplication.JobsTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** The rules the jobs rest on: the crop box, the dithering and the note's text layout. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The box is read in the order x, y, width, height, the same order the expected arrays use.
     */
    static int[] box() {
        return new int[]{data.getX(), data.getY(), data.getW(), data.getH()};
    }

    /** A crop box for the panel, laid out in a 1080 x 1800 view and drawn, as the image screen shows it. */
    static CropView cropView(int[] panel) {
        // The panel must be stored before the view is drawn, because drawing places the first box
        // from it.
        data.setEpdArray(panel);
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 1800);
        // Drawing is what sets the box. Without it, hit tests would see no box.
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1800, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void firstBoxFollowsThePanel() {
        cropView(new int[]{0, 128, 1, 40, 2, 0, 290, 0});
        // For BW290 the box is 512 x 1184, a ratio of 2.3125, set at (400, 600).
        assertArrayEquals(new int[]{400, 600, 512, 1184}, box());
        cropView(new int[]{1, 144, 1, 44, 3, 0, 420, 0});
        assertArrayEquals(new int[]{200, 400, 800, 600}, box());
        // 800 x 480: 750 wide or more, one screen pixel a panel pixel, sides swapped.
        cropView(new int[]{3, 32, 1, 224, 2, 0, 750, 0});
        assertArrayEquals(new int[]{200, 400, 480, 800}, box());
    }

    @Test
    public void dragLeavingTheViewIsRefusedAndNotAddedToLaterSteps() {
        CropView view = cropView(JobsTest.BW290);
        touch(view, MotionEvent.ACTION_DOWN, 500, 700);
        // Moving by -500 would put the box's left edge at -100, outside the view, so the box stays
        // at x = 400.
        touch(view, MotionEvent.ACTION_MOVE, 0, 700);
        assertEquals(400, data.getX());
        // The refused move still becomes the reference point, so going from 0 to 10 adds +10,
        // which gives 410.
        touch(view, MotionEvent.ACTION_MOVE, 10, 700);
        assertEquals(410, data.getX());
    }

    @Test
    public void cornerGrabResizesKeepingTheRatioInsideTheViewAndRefusesBelow100() {
        CropView view = cropView(JobsTest.BW290);
        // The right edge is 400 + 512 = 912 and the bottom is 600 + 1184 = 1784, so this touch
        // grabs the bottom-right corner.
        touch(view, MotionEvent.ACTION_DOWN, 902, 1774);
        // 576 wide would make the box 1332 tall, past the view's bottom at 1800.
        touch(view, MotionEvent.ACTION_MOVE, 966, 1774);
        assertArrayEquals(new int[]{400, 600, 512, 1184}, box());
        // Going from 966 back to 902 is -64, so the width is 448 and the height is 448 × 2.3125 =
        // 1036.
        touch(view, MotionEvent.ACTION_MOVE, 902, 1774);
        assertArrayEquals(new int[]{400, 600, 448, 1036}, box());
        // Moving by -480 would leave a width of -32, below 100, so the box is kept as it is.
        touch(view, MotionEvent.ACTION_MOVE, 422, 1774);
        assertArrayEquals(new int[]{400, 600, 448, 1036}, box());
    }

    @Test
    public void closestColourIsTheNearestAndTheEarlierOnATie() {
        int[] blackWhite = {Color.BLACK, Color.WHITE};
        // Grey 0x80 is 128 away from black and 127 away from white in each channel, so white is
        // nearer. For 0x7F it is the other way round.
        assertEquals(Color.WHITE, activity_imageprocessing.findClosestColor(0xFF808080, blackWhite));
        assertEquals(Color.BLACK, activity_imageprocessing.findClosestColor(0xFF7F7F7F, blackWhite));
        // 0x010101 is equally far from both entries, so the one listed first wins.
        assertEquals(0xFF000000, activity_imageprocessing.findClosestColor(0xFF010101, new int[]{0xFF000000, 0xFF020202}));
        assertEquals(0xFF020202, activity_imageprocessing.findClosestColor(0xFF010101, new int[]{0xFF020202, 0xFF000000}));
    }

    @Test
    public void spreadErrorClampsAndGreyDithersToBlackAndWhite() {
        Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        image.setPixel(0, 0, Color.rgb(250, 10, 128));
        // Each channel gains error × 0.5 and is clamped to 0..255. Red becomes 250 + 50 = 300,
        // clamped to 255, green becomes 10 - 50 = -40, clamped to 0, and blue becomes 128 + 8 =
        // 136.
        activity_imageprocessing.spreadError(image, 0, 0, 100, -100, 16, 0.5f);
        assertEquals(Color.rgb(255, 0, 136), image.getPixel(0, 0));

        Bitmap grey = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        // Flat mid-grey must come out as a mix of both colours, not as a single one.
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colours(activity_imageprocessing.applyDithering2(grey)));
    }

    @Test
    public void noteWithoutTextLayoutKeepsItsBackground() {
        activity_text note = openNote(new int[]{0, 88, 0, 184, 2, 0, 97, 0});
        ((EditText) note.findViewById(R.id.editText)).setText("Hello");
        // For this panel the typed text never reaches the bitmap, so the preview stays all white.
        assertEquals(Set.of(Color.WHITE), colours(shown(note)));
    }

    @Test
    public void textLongerThanALineGoesOnASecondLineBelow() {
        activity_text note = openNote(new int[]{0, 122, 0, 250, 2, 0, 213, 0});
        EditText editText = note.findViewById(R.id.editText);
        // Twenty X's stay in rows 0 to 51, and twenty-five X's push ink into rows 52 and below.
        editText.setText("XXXXXXXXXXXXXXXXXXXX");
        // The copy keeps the one-line image fixed even if the next setText redraws into the same
        // bitmap.
        Bitmap oneLine = shown(note).copy(Bitmap.Config.ARGB_8888, false);
        editText.setText("XXXXXXXXXXXXXXXXXXXXXXXXX");
        Bitmap twoLines = shown(note);
        assertTrue(dark(oneLine, 0, 51));
        assertFalse(dark(oneLine, 52, 122));
        assertTrue(dark(twoLines, 52, 122));
    }

    /**
     * This returns true if any pixel in the rows from fromRow up to but not including toRow is not
     * pure white.
     */
    static boolean dark(Bitmap bitmap, int fromRow, int toRow) {
        for (int y = fromRow; y < toRow; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) != Color.WHITE) return true;
        return false;
    }
}
