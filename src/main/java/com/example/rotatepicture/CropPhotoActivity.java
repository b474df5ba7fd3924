/*
 * Shows a photo, turns it in quarter turns, and on save writes it back as JPEG. onCreate decodes
 * the file named in the extras; each tap rebuilds the bitmap field from the current bitmap, and
 * save writes out that field, so the turns add up.
 */
package com.example.rotatepicture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdatec.eduscreenshare2.rc.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Turns a photo by quarter turns. Extras: "cachePath" (the photo, and where the turned photo goes) and "saved"
 * (write it there on save). Save answers RESULT_OK.
 */
public class CropPhotoActivity extends AppCompatActivity {

    private ImageView imageView;
    private Bitmap bitmap;
    private String cachePath;
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra, save writes the file.
        saved = intent.getBooleanExtra("saved", true);
        cachePath = intent.getStringExtra("cachePath");
        // With no path or an undecodable file it finishes before any layout is set, so the buttons
        // are never wired.
        bitmap = cachePath == null ? null : BitmapFactory.decodeFile(cachePath);
        if (bitmap == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_crop_photo);
        imageView = findViewById(R.id.crop_image);
        imageView.setImageBitmap(bitmap);
        findViewById(R.id.crop_back_tv).setOnClickListener(v -> finish());
        findViewById(R.id.crop_left_tv).setOnClickListener(v -> turn(-90));
        findViewById(R.id.crop_right_tv).setOnClickListener(v -> turn(90));
        findViewById(R.id.crop_save_tv).setOnClickListener(v -> save());
    }

    private void turn(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A turn of 90 swaps width and height; turning left and then right gives back the starting
        // orientation.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
    }

    private void save() {
        if (saved && cachePath != null) {
            // Overwrites the source file as JPEG at quality 95, whatever its format was.
            try (OutputStream out = new FileOutputStream(cachePath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (Exception e) {
                Log.e("[edu_cast]", "crop: cannot save " + cachePath, e);
                // On failure it stays open and sets no result.
                return;
            }
        }
        // Reached with nothing written when saved is false.
        setResult(RESULT_OK);
        finish();
    }
}
