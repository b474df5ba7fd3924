// Stand-in for PictureSelector 2.x (com.luck.picture.lib): hands the choice on to the system's picker and reads back
// what the user chose.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    static Context appContext;
    static int maxCount = Integer.MAX_VALUE;
    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /**
     * The mimeType is ignored, so forResult only ever asks for images.
     */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this);
    }

    /** One LocalMedia per item the system's picker returned, at most the number asked for. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        // Unlike the library, which reads back its own result list, this builds entries from the
        // system picker's URIs. It needs create to have run first so that appContext is set, and
        // it skips items that cannot be opened.
        List<LocalMedia> list = new ArrayList<>();
        if (data == null) return list;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ContentResolver resolver = appContext.getContentResolver();
        for (int i = 0; i < uris.size() && list.size() < maxCount; i++) {
            Uri uri = uris.get(i);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                continue;
            }
            String mime = resolver.getType(uri);
            if (mime == null) mime = options.outMimeType != null ? options.outMimeType : "";
            boolean isFile = ContentResolver.SCHEME_FILE.equals(uri.getScheme());
            String path = isFile ? uri.getPath() : uri.toString();
            list.add(new LocalMedia(path, isFile ? path : null, mime, options.outWidth, options.outHeight));
        }
        return list;
    }
}
