/*
 * Takes an optional "epdArray" panel description from the starting Intent and stores it in data.
 * Then it shows data's current bitmap and wires two buttons to the image and note screens. The
 * tests show those screens coming back here, so the image view shows whatever result was stored
 * last.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start screen: takes the panel description from its starting Intent, shows the latest result
 * held by data, and opens the image and note screens.
 */
public class activity_imageview extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);

        int[] epdArray = getIntent().getIntArrayExtra("epdArray");
        // The panel is replaced only when the extra is present, so a start without it keeps the
        // panel data already holds.
        if (epdArray != null) {
            data.setEpdArray(epdArray);
        }

        ImageView imageView = findViewById(R.id.imageView);
        // The bitmap is read once here and is null until some screen stores one, so a later change
        // to data shows only on a new start.
        imageView.setImageBitmap(data.getBitmap());

        Button imageButton = findViewById(R.id.image_button);
        Button textButton = findViewById(R.id.text_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity_imageview.this, activity_imageprocessing.class));
            }
        });
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity_imageview.this, activity_text.class));
            }
        });
    }
}
