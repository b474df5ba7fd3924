package com.evdatec.eduscreenshare2.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.evdatec.eduscreenshare2.photoutils.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the chosen or taken photos, one photo a page.
 */
public class ImagePager extends PagerAdapter {

    private List<File> files;
    private final Context context;

    public ImagePager(ArrayList<File> files, Context context) {
        this.files = files;
        this.context = context;
    }

    public void notifyFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GlideEngine.createGlideEngine().loadImage(context, files.get(position).getAbsolutePath(), imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
