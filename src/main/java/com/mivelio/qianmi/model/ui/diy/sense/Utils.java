package com.mivelio.qianmi.model.ui.diy.sense;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for the liveness images.
 */
public class Utils {

    /**
     * Sorted names of the .jpg/.png files in the folder; null when there are none or the folder is missing.
     */
    public static List<String> getImageListName(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (File f : files) {
            if (f.isFile() && isImage(f.getName())) {
                list.add(f.getName());
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        Collections.sort(list);
        return list;
    }

    /**
     * The decoded image, or null when the file is missing or can't be decoded.
     */
    public static Bitmap getLoacalBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getImageCountInPath(String folder) {
        List<String> list = getImageListName(folder);
        return list == null ? 0 : list.size();
    }

    private static boolean isImage(String name) {
        String s = name.toLowerCase(Locale.US);
        return s.endsWith(".jpg") || s.endsWith(".png");
    }
}
