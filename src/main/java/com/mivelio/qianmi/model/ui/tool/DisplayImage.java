package com.mivelio.qianmi.model.ui.tool;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class DisplayImage {

    /**
     * Loads uri (http://, file://, drawable://...) into the view with the app's ImageLoader.
     */
    public static void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }
}
