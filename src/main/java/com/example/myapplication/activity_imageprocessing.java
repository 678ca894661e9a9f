/*
 * Lets the user pick a gallery image, shows it center-cropped in the ImageView, and turns a chosen
 * rectangle of it into a bitmap reduced to a small e-paper palette at panel size. onCreate reads
 * the panel width, height and color mode from data.getEpdArray(), then opens the picker at once.
 * onActivityResult installs the displayed thumbnail as sourceBitmap and reveals cropView. The
 * screenshot button calls SendBitmap, which reads the crop rectangle from data, cuts it out,
 * stretches it to width0 by height0, runs the error-diffusion pass for EPDmode and stores the
 * result with data.setBitmap. The back button, the back key, a failed pick and SendBitmap all
 * start activity_imageview with FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
 */
package com.example.myapplication;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class activity_imageprocessing extends AppCompatActivity{
    //相册请求码
    private static final int PICK_IMAGE_REQUEST = 1;
    private ImageView imageView;
    public CropView cropView;
    /**
     * After a successful pick this holds the thumbnail shown in imageView, not the full-size
     * decode, so crop coordinates are in view pixels.
     */
    private Bitmap sourceBitmap;
    /**
     * SendBitmap reassigns this only for modes 2, 3 and 4; for any other mode the earlier value,
     * null at first, is what gets stored.
     */
    private Bitmap ditheredImage;
    /**
     * Replaced in onCreate by the array from data; indices 0 to 3 are combined into width and
     * height, 4 is the color mode and 5 is copied to EPDic.
     */
    public int[] epdArray=new int[100];
    /**
     * Static, so every instance shares the panel size, which holds whatever the latest onCreate
     * computed.
     */
    public static int width0, height0;
    public int EPDmode,EPDic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_imageprocessing);

        imageView = findViewById(R.id.imageView);
        cropView = findViewById(R.id.cropView);
        ImageView backButton = findViewById(R.id.back_button);
        ImageView screenshotButton = findViewById(R.id.screenshot_button);

        backButton.setImageDrawable(ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material));
        screenshotButton.setImageDrawable(ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_menu_cut_mtrl_alpha));

        // Stays hidden until onActivityResult has put an image under it.
        cropView.setVisibility(View.GONE);

        epdArray = data.getEpdArray();
        // Each dimension is built from two entries as a*256+b; for example, entries 1 and 40 give
        // 1*256+40 = 296 pixels.
        width0 = epdArray[0] * 256 + epdArray[1];
        height0 = epdArray[2] * 256 + epdArray[3];
        // Picks the palette in SendBitmap: 2 gives black and white, 3 adds red, 4 adds red and
        // yellow.
        EPDmode=epdArray[4];
        EPDic=epdArray[5];


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_imageprocessing.this, activity_imageview.class);
                // With CLEAR_TOP, an activity_imageview already in the task is brought forward
                // with the screens above it closed, and finish() drops this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBitmap();
            }
        });
        // The picker opens as soon as the screen is created, so nothing can be cropped until its
        // result arrives.
        openAlbum();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, activity_imageview.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true; // 事件已处理，不需要系统默认的返回行为
        }
        return super.onKeyDown(keyCode, event); // 调用系统默认的返回行为
    }

    //打开相册
    private void openAlbum() {
        // The result comes back through onActivityResult under PICK_IMAGE_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    //读取所选图片，并在ImageView上显示
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
        super.onActivityResult(requestCode, resultCode, datas);

        // A cancelled pick, a missing result or an image that can't be read returns to
        // activity_imageview instead of leaving an empty crop screen.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && datas != null) {
            Uri selectedImageUri = datas.getData();
            if (selectedImageUri != null) {
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream stream = contentResolver.openInputStream(selectedImageUri);
                    sourceBitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // The stream is opened again because the first decode used it up; bitmap2
                    // feeds the thumbnail, and the first decode of sourceBitmap is replaced below.
                    stream = contentResolver.openInputStream(selectedImageUri);
                    Bitmap bitmap2 = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // The view's size is stored in data; it equals the thumbnail size, so the
                    // rectangle SendBitmap reads must fit inside it.
                    data.setImageView_width(imageView.getWidth());
                    data.setImageView_height(imageView.getHeight());
                    // extractThumbnail scales to cover the target and crops the center: a
                    // 4000x3000 photo into 1080x1080 is scaled by 0.36 to 1440x1080, and 180
                    // pixels are cut from each side.
                    Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap2, imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(thumbImage);
                    cropView.setVisibility(View.VISIBLE);
                    BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
                    // sourceBitmap is now the exact bitmap on screen, so crop rectangles map one
                    // to one onto its pixels.
                    sourceBitmap=bd.getBitmap();
                } catch (Exception e) {
                    // Any exception, such as a null stream failing at close, clears sourceBitmap
                    // so the check below leaves the screen.
                    sourceBitmap = null;
                }
            }
        }
        // This also runs after a cancelled pick, when sourceBitmap is still null, and sends the
        // user back.
        if (sourceBitmap == null) {
            Intent intent = new Intent(this, activity_imageview.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns encoded PNG bytes, not raw pixels; PNG is lossless, so the quality value 100 has no
     * effect.
     */
    private byte[] BitmapToArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap getBitmap(int x, int y, int w, int h) {
        // createBitmap throws IllegalArgumentException if the rectangle reaches outside
        // sourceBitmap or has zero width or height.
        return Bitmap.createBitmap(sourceBitmap, x, y, w, h);
    }

    public void SendBitmap() {
        int x,y,w,h;
        x=data.getX();
        y=data.getY();
        w=data.getW();
        h=data.getH();
        Bitmap bitmap = getBitmap(x,y,w,h);
        // The crop is stretched to the panel size without keeping its aspect ratio; a 300x300 crop
        // for a 296x128 panel is squashed vertically.
        Bitmap scaledBitmap = scaleBitmap(bitmap,width0, height0);

        // Every mode except the palette uses the same error-diffusion algorithm.
        if (EPDmode==2)
            ditheredImage = applyDithering2(scaledBitmap);
        if (EPDmode==3)
            ditheredImage = applyDithering3(scaledBitmap);
        if (EPDmode==4)
            ditheredImage = applyDithering4(scaledBitmap);

        // activity_imageview gets the bitmap through data, and the "OK" extra below marks that a
        // new one is ready.
        data.setBitmap(ditheredImage);

        Intent intent = new Intent(this, activity_imageview.class);
        intent.putExtra("message", "OK");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Bilinear filtering is on; a null input comes back as null instead of throwing.
     */
    public static Bitmap scaleBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        if (originalBitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    /**
     * Floyd-Steinberg error diffusion to black and white, visiting rows top to bottom and pixels
     * left to right. Each pixel is set to its nearest palette color in a new ARGB_8888 bitmap. Its
     * rounding error is pushed into neighbors not yet visited by writing into original, so the
     * caller's bitmap is changed in place and must be writable.
     */
    public static Bitmap applyDithering2(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        Bitmap dithered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // E-paper's color palette
        int[] ePaperColors = {0xFF000000, 0xFFFFFFFF}; // Black and white

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldPixel = original.getPixel(x, y);
                // Example: gray (128,128,128) is 3*128^2 = 49152 from black and 3*127^2 = 48387
                // from white, so it becomes white.
                int newPixel = findClosestColor(oldPixel, ePaperColors);
                dithered.setPixel(x, y, newPixel);

                // The error is signed and per channel; for that gray pixel each channel gets 128 -
                // 255 = -127, which darkens the neighbors.
                int quantError_r = Color.red(oldPixel) - Color.red(newPixel);
                int quantError_g = Color.green(oldPixel) - Color.green(newPixel);
                int quantError_b = Color.blue(oldPixel) - Color.blue(newPixel);

                // Distribute the error to neighboring pixels
                if (x + 1 < width)
                    spreadError(original, x + 1, y, quantError_r, quantError_g, quantError_b, 7.0f/16);
                // The weights 7, 3, 5 and 1 sixteenths add up to 1; a neighbor outside the bitmap
                // is skipped, so error at the left, right and bottom edges is lost.
                if (x - 1 >= 0 && y + 1 < height)
                    spreadError(original, x - 1, y + 1, quantError_r, quantError_g, quantError_b, 3.0f/16);
                if (y + 1 < height)
                    spreadError(original, x, y + 1, quantError_r, quantError_g, quantError_b, 5.0f/16);
                if (x + 1 < width && y + 1 < height)
                    spreadError(original, x + 1, y + 1, quantError_r, quantError_g, quantError_b, 1.0f/16);
            }
        }

        return dithered;
    }

    /**
     * Same diffusion pass as applyDithering2, with red added to the palette. Orange (255,128,0) is
     * 128^2 = 16384 from red, 81409 from black and 81154 from white, so it becomes red.
     */
    public static Bitmap applyDithering3(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        Bitmap dithered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] ePaperColors = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000}; // Black and white，red

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldPixel = original.getPixel(x, y);
                int newPixel = findClosestColor(oldPixel, ePaperColors);
                dithered.setPixel(x, y, newPixel);

                int quantError_r = Color.red(oldPixel) - Color.red(newPixel);
                int quantError_g = Color.green(oldPixel) - Color.green(newPixel);
                int quantError_b = Color.blue(oldPixel) - Color.blue(newPixel);

                // Distribute the error to neighboring pixels
                if (x + 1 < width)
                    spreadError(original, x + 1, y, quantError_r, quantError_g, quantError_b, 7.0f/16);
                if (x - 1 >= 0 && y + 1 < height)
                    spreadError(original, x - 1, y + 1, quantError_r, quantError_g, quantError_b, 3.0f/16);
                if (y + 1 < height)
                    spreadError(original, x, y + 1, quantError_r, quantError_g, quantError_b, 5.0f/16);
                if (x + 1 < width && y + 1 < height)
                    spreadError(original, x + 1, y + 1, quantError_r, quantError_g, quantError_b, 1.0f/16);
            }
        }

        return dithered;
    }

    /**
     * Same diffusion pass with red and yellow added. Orange (255,128,0) is now 127^2 = 16129 from
     * yellow against 16384 from red, so it becomes yellow.
     */
    public static Bitmap applyDithering4(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        Bitmap dithered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] ePaperColors = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00}; // Black, white, red，yellow

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldPixel = original.getPixel(x, y);
                int newPixel = findClosestColor(oldPixel, ePaperColors);
                dithered.setPixel(x, y, newPixel);

                int quantError_r = Color.red(oldPixel) - Color.red(newPixel);
                int quantError_g = Color.green(oldPixel) - Color.green(newPixel);
                int quantError_b = Color.blue(oldPixel) - Color.blue(newPixel);

                // Distribute the error to neighboring pixels
                if (x + 1 < width)
                    spreadError(original, x + 1, y, quantError_r, quantError_g, quantError_b, 7.0f/16);
                if (x - 1 >= 0 && y + 1 < height)
                    spreadError(original, x - 1, y + 1, quantError_r, quantError_g, quantError_b, 3.0f/16);
                if (y + 1 < height)
                    spreadError(original, x, y + 1, quantError_r, quantError_g, quantError_b, 5.0f/16);
                if (x + 1 < width && y + 1 < height)
                    spreadError(original, x + 1, y + 1, quantError_r, quantError_g, quantError_b, 1.0f/16);
            }
        }

        return dithered;
    }

    /**
     * The comparison is strict, so on a tie the earlier palette entry wins; alpha is ignored, and
     * an empty palette throws at palette[0].
     */
    public static int findClosestColor(int color, int[] palette) {
        int minDist = Integer.MAX_VALUE;
        int closest = palette[0];
        for (int paletteColor : palette) {
            int dist = calculateColorDistance(color, paletteColor);
            if (dist < minDist) {
                minDist = dist;
                closest = paletteColor;
            }
        }
        return closest;
    }

    /**
     * Squared RGB distance; the square root is skipped because it does not change which color is
     * nearest, and the largest value, 3*255^2 = 195075, fits easily in an int.
     */
    public static int calculateColorDistance(int color1, int color2) {
        int dr = Color.red(color1) - Color.red(color2);
        int dg = Color.green(color1) - Color.green(color2);
        int db = Color.blue(color1) - Color.blue(color2);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Adds a weighted share of the error to one pixel in place. The cast truncates toward zero
     * after the addition: 128 + (-127*7/16 = -55.5625) = 72.4375 becomes 72. Results are clamped
     * to 0..255, so 250 + 20 becomes 255. Color.rgb writes alpha as 255.
     */
    public static void spreadError(Bitmap image, int x, int y, int quantError_r, int quantError_g, int quantError_b, float factor) {
        int pixel = image.getPixel(x, y);
        int newPixel_r = Math.max(0, Math.min(255, (int) (Color.red(pixel) + quantError_r * factor)));
        int newPixel_g = Math.max(0, Math.min(255, (int) (Color.green(pixel) + quantError_g * factor)));
        int newPixel_b = Math.max(0, Math.min(255, (int) (Color.blue(pixel) + quantError_b * factor)));
        int newPixel=Color.rgb(newPixel_r,newPixel_g,newPixel_b);
        image.setPixel(x, y, newPixel);
    }

}
