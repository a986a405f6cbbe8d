/*
 * View helpers: one sets the Chinese pull-down header texts of a pull-to-refresh list, and the
 * other turns Base64 text into a Bitmap.
 */
package com.mivelio.qianmi.model.ui.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ViewUtils {

    /**
     * Chinese labels for the pull-down header.
     */
    public static void setLoadingLable(Context context, PullToRefreshListView listView) {
        // The arguments true, false pick only the header's loading layout, so the footer keeps its
        // own labels.
        ILoadingLayout loadingLayout = listView.getLoadingLayoutProxy(true, false);
        loadingLayout.setPullLabel("下拉刷新");
        loadingLayout.setReleaseLabel("松开刷新");
        loadingLayout.setRefreshingLabel("正在刷新...");
    }

    /**
     * Decodes Base64 image data; null when the bytes are no image.
     */
    public static Bitmap base64ToBitmap(String sBase64) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException. Bytes that decode
        // but are no image make decodeByteArray return null.
        byte[] bytes = Base64.decode(sBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
