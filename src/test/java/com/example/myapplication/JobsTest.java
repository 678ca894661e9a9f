/*
 * Drives the app through its screens as a user would, one test per job. start launches the start
 * screen with a panel, and open clicks one of its buttons. next then builds whichever activity the
 * previous one asked for and checks its class, which chains the screens together. pickImage
 * answers the image screen's gallery request with a generated picture. Most checks read the bitmap
 * shown in R.id.imageView or the static values in data, which persist between screens and between
 * tests.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One test a job (../shared/JOBS.md), through the app's screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final int[] BW290 = {0, 128, 1, 40, 2, 0, 290, 1};
    static final int[] BWR420 = {1, 144, 1, 44, 3, 0, 420, 1};

    /** The launcher starting activity_imageview with the panel's description. */
    static activity_imageview start(int[] panel) {
        // The clone matters because data keeps the array it is given. A screen that writes into
        // the stored panel, as the note test sees with index 7, would otherwise change these
        // shared constants.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("epdArray", panel.clone());
        return Robolectric.buildActivity(activity_imageview.class, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for, checking its class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This pops the last started intent, so each call consumes one start. If nothing was
        // started it returns null, and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent that was sent, so its extras and flags reach
        // the new screen.
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    static Bitmap shown(Activity activity) {
        // The cast throws if the view holds no BitmapDrawable, for example when the screen set no
        // bitmap.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Opens the image screen from the start and answers its gallery pick with red, yellow, black and white quadrants. */
    static activity_imageprocessing pickImage(int[] panel) {
        activity_imageprocessing screen = open(panel, R.id.image_button, activity_imageprocessing.class);
        // The image screen asks for a pick as soon as it is created, so the request is already
        // queued here.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        int[] quadrants = {Color.RED, Color.YELLOW, Color.BLACK, Color.WHITE};
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 120; x++)
                picture.setPixel(x, y, quadrants[(y / 60) * 2 + x / 60]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // A supplier gives a fresh stream on every open, so the screen may read the picture more
        // than once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The window is drawn before the box is touched: CropView hit-tests the rect it drew.
        shadowOf(Looper.getMainLooper()).idle();
        View window = screen.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return screen;
    }

    /**
     * This collects the distinct ARGB values, so it compares palettes whatever the pixel counts
     * are.
     */
    static Set<Integer> colours(Bitmap bitmap) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                colours.add(bitmap.getPixel(x, y));
        return colours;
    }

    @Test
    public void startStoresPanelShowsResultAndOpensBothScreens() {
        Bitmap result = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The result is stored before the start, because onCreate reads the bitmap only once.
        data.setBitmap(result);
        activity_imageview start = start(BWR420);
        assertEquals(420, data.getEpdArray()[6]);
        assertSame(result, shown(start));
        start.findViewById(R.id.image_button).performClick();
        assertEquals(activity_imageprocessing.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.text_button).performClick();
        assertEquals(activity_text.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickDragAndCutHandsADitheredPanelImageToTheStart() {
        activity_imageprocessing screen = pickImage(BW290);
        ImageView imageView = screen.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, screen.cropView.getVisibility());
        assertEquals(imageView.getWidth(), shown(screen).getWidth());
        assertEquals(imageView.getHeight(), shown(screen).getHeight());

        // The drag moves by (-50, +20). That takes the first box for this panel from (400, 600) to
        // (350, 620).
        touch(screen.cropView, MotionEvent.ACTION_DOWN, 500, 700);
        touch(screen.cropView, MotionEvent.ACTION_MOVE, 450, 720);
        touch(screen.cropView, MotionEvent.ACTION_UP, 450, 720);
        assertEquals(350, data.getX());
        assertEquals(620, data.getY());

        screen.findViewById(R.id.screenshot_button).performClick();
        // Cutting finishes the image screen and starts the start screen, which shows the result.
        assertTrue(screen.isFinishing());
        Bitmap result = shown(next(screen, activity_imageview.class));
        assertEquals(128, result.getWidth());
        assertEquals(296, result.getHeight());
        // Only black and white remain, so the red and yellow quadrants were dithered into the
        // two-colour palette.
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colours(result));
    }

    @Test
    public void cutDithersToThePaletteOfEachColourMode() {
        List<Set<Integer>> palettes = List.of(Set.of(Color.BLACK, Color.WHITE), Set.of(Color.BLACK, Color.WHITE, Color.RED),
                Set.of(Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW));
        // Each mode maps to palettes.get(mode - 2). Mode 2 gives black and white, mode 3 adds red
        // and mode 4 adds yellow.
        for (int mode = 2; mode <= 4; mode++) {
            int[] panel = BW290.clone();
            panel[4] = mode;
            activity_imageprocessing screen = pickImage(panel);
            screen.findViewById(R.id.screenshot_button).performClick();
            assertEquals("mode " + mode, palettes.get(mode - 2), colours(shown(next(screen, activity_imageview.class))));
        }
    }

    @Test
    public void cancelledEmptyOrUnreadablePickBackButtonAndBackKeyReturnToTheStart() {
        // There are five ways to leave: cancel, OK with no data, the back button, the back key and
        // an unreadable stream. Each one must end back at the start screen.
        for (int way = 0; way < 5; way++) {
            activity_imageprocessing screen = open(BW290, R.id.image_button, activity_imageprocessing.class);
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            if (way == 0) shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
            if (way == 1) shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, null);
            if (way == 2) screen.findViewById(R.id.back_button).performClick();
            if (way == 3) screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if (way == 4) {
                Uri uri = Uri.parse("content://media/external/images/media/8");
                // A single registered stream is read once, and its bytes do not decode as an
                // image.
                shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("not an image".getBytes()));
                shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            }
            assertBackToStart(screen);
        }
    }

    /** The screen started activity_imageview with CLEAR_TOP and finished. */
    static void assertBackToStart(Activity screen) {
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(activity_imageview.class.getName(), back.getComponent().getClassName());
        // This is a bitmask test, so other flags may be set as well.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** Starts activity_imageview with the panel and clicks one of its buttons. */
    static <T extends Activity> T open(int[] panel, int button, Class<T> type) {
        activity_imageview start = start(panel);
        start.findViewById(button).performClick();
        return next(start, type);
    }

    static activity_text openNote(int[] panel) {
        return open(panel, R.id.text_button, activity_text.class);
    }

    @Test
    public void noteIsDrawnAndSavedAsIsOn420AndTurnedOn290() {
        activity_text note = openNote(BWR420);
        ((EditText) note.findViewById(R.id.editText)).setText("Hello panel");
        // More than one colour means the typed text is drawn into the preview at once, before
        // saving.
        assertTrue(colours(shown(note)).size() > 1);
        note.findViewById(R.id.saveButton).performClick();
        Bitmap saved = shown(next(note, activity_imageview.class));
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        assertNotEquals(Set.of(Color.WHITE), colours(saved));

        note = openNote(BW290);
        ((EditText) note.findViewById(R.id.editText)).setText("Hello");
        note.findViewById(R.id.saveButton).performClick();
        // The preview bitmap is still usable after saving.
        assertFalse(shown(note).isRecycled());
        saved = shown(next(note, activity_imageview.class));
        // Saving started exactly one activity, because the one pop above left nothing queued.
        assertNull(shadowOf(note).getNextStartedActivity());
        assertEquals(128, saved.getWidth());
        assertEquals(296, saved.getHeight());
        // BW290 has 1 at index 7, but the panel stored after saving reads 0. Because start passed
        // a clone, the constant itself is unchanged.
        assertEquals(0, data.getEpdArray()[7]);

        note = openNote(BW290);
        note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackToStart(note);
    }
}
