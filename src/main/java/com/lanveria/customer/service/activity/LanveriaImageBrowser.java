/*
 * Opens a full-screen viewer on a local image file loaded with Picasso, showing only the first of
 * the given paths.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanveria.customer.service.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the first picture of the "imagePaths" extra full screen; a tap closes it.
 */
public class LanveriaImageBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_image_browser);
        ImageView imageView = findViewById(R.id.lanveria_kefu_image_browser);
        String[] paths = getIntent().getStringArrayExtra("imagePaths");
        // Without paths the view stays empty, but the tap listener below is still set, so the
        // screen can still be closed.
        if (paths != null && paths.length > 0) {
            // Picasso loads the file in the background and sets it into the view once it is
            // decoded.
            Picasso.with(this).load(new File(paths[0])).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
