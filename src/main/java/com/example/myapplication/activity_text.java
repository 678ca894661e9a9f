/*
 * Builds a text note on a template bitmap chosen by the panel code and passes it to
 * activity_imageview. onCreate reads the code from epdArray[6], loads the matching template at its
 * native pixel size into a mutable copy and binds a Canvas to it. Each text change paints the
 * clean template over that copy and redraws the wrapped text in the layout for the code, so no
 * earlier text remains. Saving clears epdArray[7], stores the array back, rotates the note by 270
 * degrees unless the code is 420, puts it in data and returns.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class activity_text extends AppCompatActivity{
    private ImageView imageView;
    private EditText editText;
    private Button saveButton;
    /**
     * All note text is drawn with paint420 at size 16; paint is used only for its size-25 metrics
     * in the line advance.
     */
    private Paint paint, paint420, paint750;
    /**
     * originalBitmap is the untouched template used to erase; mutableBitmap is the drawing surface
     * shown in imageView.
     */
    private Bitmap originalBitmap;
    private Bitmap mutableBitmap;
    private Canvas canvas;
    /**
     * Both limits are zero until the first edit; each edit sets them from the branch for the
     * current panel code.
     */
    private static  int MAX_CHARS_PER_LINE=0;
    private static  int MAX_LINES=0;
    int epdInch,epdColor, epdIC, width0,height0;
    private Bitmap ditheredImage;
    int[] epdArray=new int[100];
    /**
     * Holds the copy handed to rotateBitmap, which recycles it once rotated.
     */
    private Bitmap unrotatedBitmap;
    private Bitmap outputBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        imageView = findViewById(R.id.imageView);
        editText = findViewById(R.id.editText);
        saveButton = findViewById(R.id.saveButton);

        epdArray= data.getEpdArray();
        // This code alone chooses the template in onCreate and the text layout in onTextChanged.
        epdInch=epdArray[6];
        epdColor=epdArray[4];
        epdIC=epdArray[5];
        // Same a*256+b scheme as in the crop screen; entries 1 and 16 give 272.
        width0=epdArray[0]*256+epdArray[1];
        height0=epdArray[2]*256+epdArray[3];

        // Initialize Paint for drawing text
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(25);
        paint.setAntiAlias(false);
        paint750 = new Paint();
        paint750.setColor(Color.BLACK);
        paint750.setTextSize(25);
        paint750.setAntiAlias(false);
        paint420 = new Paint();
        paint420.setColor(Color.BLACK);
        paint420.setTextSize(16);
        paint420.setAntiAlias(false);

        // Load the original bitmap from resources
        BitmapFactory.Options opt=new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded template at the pixel size of the image
        // file on every screen density.
        opt.inScaled=false;
        if (epdInch==97) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw097note, opt);
            // Canvas needs a mutable bitmap, and a decoded resource is immutable by default, so an
            // ARGB_8888 copy is drawn on.
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (epdInch==153) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw153note,opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==154) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw154note,opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==213) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw213note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==290) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw290note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==291) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw291note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (epdInch==260) {
            // Code 260 loads bw266note and code 261 loads bw267note; the numbers in the names
            // differ from the codes.
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw266note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==261) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw267note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==270) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw270note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==370) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw370note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (epdInch==420) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bw420note, opt);
            mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // The canvas writes straight into mutableBitmap, which is the same bitmap imageView
        // displays.
        canvas = new Canvas(mutableBitmap);

        // Display the original image
        imageView.setImageBitmap(mutableBitmap);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Painting the template first wipes the previous text; without it, deleted
                // characters would stay on the note.
                canvas.drawBitmap(originalBitmap, 0, 0, null);
                // Codes 420 and 370 share one layout: a date line, then up to 20 lines of 40
                // characters.
                if (epdInch==420 || epdInch==370){
                    MAX_CHARS_PER_LINE=40;
                    MAX_LINES=20;
                    Date currentDate = new Date();
                    // Formats the device's current date as day/month/year followed by the English
                    // weekday name, again on every keystroke.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy EEEE", Locale.ENGLISH);
                    String dateString = sdf.format(currentDate);
                    canvas.drawText(dateString, 100, 290, paint420);
                    String formattedText = insertLineBreaks(s.toString(), MAX_CHARS_PER_LINE);
                    // The text can break both at the fixed-width cut and at newlines the user
                    // typed; split drops trailing empty strings.
                    String[] lines = formattedText.split("\n");
                    float x = 10; // x coordinate for text
                    float y = 50; // y coordinate for text
                    // Baselines start at y=50 and step by paint's descent minus ascent (ascent is
                    // negative) less 15, the size-25 line height even though the text is size 16.
                    float sp=15;
                    int lineCount = 0;
                    for (String line : lines) {
                        // Lines after MAX_LINES are dropped without any notice.
                        if (lineCount >= MAX_LINES) {
                            break; // Stop drawing once MAX_LINES lines are reached
                        }
                        // Draw text on the canvas
                        canvas.drawText(line, x, y, paint420);
                        // Increase y coordinate for next line
                        y += paint.descent() - paint.ascent() - sp;
                        lineCount++;
                    }
                }
                // Code 290 draws up to 15 lines of 30 characters and no date.
                if (epdInch==290) {
                    MAX_CHARS_PER_LINE=30;
                    MAX_LINES=15;
                    String formattedText = insertLineBreaks(s.toString(), MAX_CHARS_PER_LINE);
                    String[] lines = formattedText.split("\n");
                    float x = 10; // x coordinate for text
                    float y = 50; // y coordinate for text
                    float sp=15;
                    int lineCount = 0;
                    for (String line : lines) {
                        if (lineCount >= MAX_LINES) {
                            break; // Stop drawing once MAX_LINES lines are reached
                        }
                        // Draw text on the canvas
                        canvas.drawText(line, x, y, paint420);
                        // Increase y coordinate for next line
                        y += paint.descent() - paint.ascent() - sp;
                        lineCount++;
                    }
                }
                // Code 213 draws up to 15 lines of 20 characters.
                if (epdInch==213) {
                    MAX_CHARS_PER_LINE=20;
                    MAX_LINES=15;
                    String formattedText = insertLineBreaks(s.toString(), MAX_CHARS_PER_LINE);
                    String[] lines = formattedText.split("\n");
                    float x = 10; // x coordinate for text
                    float y = 50; // y coordinate for text
                    float sp=15;
                    int lineCount = 0;
                    for (String line : lines) {
                        if (lineCount >= MAX_LINES) {
                            break; // Stop drawing once MAX_LINES lines are reached
                        }
                        // Draw text on the canvas
                        canvas.drawText(line, x, y, paint420);
                        // Increase y coordinate for next line
                        y += paint.descent() - paint.ascent() - sp;
                        lineCount++;
                    }
                }
                // Code 154 has the same layout as 213; codes 97, 153, 291, 260, 261 and 270 match
                // no branch, so edits only repaint the bare template.
                if (epdInch==154) {
                    MAX_CHARS_PER_LINE=20;
                    MAX_LINES=15;
                    String formattedText = insertLineBreaks(s.toString(), MAX_CHARS_PER_LINE);
                    String[] lines = formattedText.split("\n");
                    float x = 10; // x coordinate for text
                    float y = 50; // y coordinate for text
                    float sp=15;
                    int lineCount = 0;
                    for (String line : lines) {
                        if (lineCount >= MAX_LINES) {
                            break; // Stop drawing once MAX_LINES lines are reached
                        }
                        // Draw text on the canvas
                        canvas.drawText(line, x, y, paint420);
                        // Increase y coordinate for next line
                        y += paint.descent() - paint.ascent() - sp;
                        lineCount++;
                    }
                }

                // Update the ImageView
                imageView.setImageBitmap(mutableBitmap);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hand the note bitmap over to the image view screen
                saveBitmapToFile(mutableBitmap);
            }
        });

    }

    /**
     * Cuts the text into fixed chunks with no regard for words; the loop advances by
     * maxCharsPerLine, so that value must be positive. "abcdefghij" with 4 gives "abcd\nefgh\nij",
     * and empty text gives "".
     */
    private String insertLineBreaks(String text, int maxCharsPerLine) {
        StringBuilder result = new StringBuilder();
        int length = text.length();

        for (int i = 0; i < length; i += maxCharsPerLine) {
            result.append(text, i, Math.min(i + maxCharsPerLine, length));
            // A newline goes only between chunks, so "abcdefgh" with 4 gives "abcd\nefgh" with no
            // trailing break.
            if (i + maxCharsPerLine < length) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * No file is written; the note travels through data. A null bitmap leaves this screen as it
     * is.
     */
    private void saveBitmapToFile(Bitmap bitmap) {
        if (bitmap != null) {
            // The note flag, epdArray[7], is cleared before the array is stored back in data.
            epdArray[7]=0;
            data.setEpdArray(epdArray);
            // Every code except 420 is turned a quarter turn, so a 200x100 note comes out 100x200.
            if (epdInch!=420){
                // rotateBitmap recycles its input, so it gets a copy and the shown bitmap stays.
                unrotatedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                outputBitmap = rotateBitmap(unrotatedBitmap, 270);
            }
            else{
                // For 420 the stored bitmap is the same object imageView shows, with no copy.
                outputBitmap=bitmap;
            }
            data.setBitmap(outputBitmap);

            // Starts activity_imageview with the same "OK" extra and flags the crop screen uses.
            Intent intent = new Intent(this, activity_imageview.class);
            intent.putExtra("message", "OK");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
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


    /**
     * In Android's y-down coordinates a positive angle turns clockwise, so 270 is a quarter turn
     * counter-clockwise, and width and height swap. With filtering off, pixels are copied without
     * smoothing.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // 释放原图像资源
        if (rotatedBitmap.sameAs(bitmap)) {
            return rotatedBitmap;
        } else {
            bitmap.recycle();
            return rotatedBitmap;
        }
    }
}
