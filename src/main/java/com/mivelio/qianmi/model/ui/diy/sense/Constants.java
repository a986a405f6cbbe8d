package com.mivelio.qianmi.model.ui.diy.sense;

import android.os.Environment;

import com.mivelio.qianmi.view.base.BaseApp;

import java.io.File;

/**
 * Liveness check settings.
 */
public class Constants {

    /**
     * Folder the liveness images are written to and read from; ends with "/".
     */
    public static String storageFolder = getStorageFolder();

    private static String getStorageFolder() {
        File base = BaseApp.getApp() != null ? BaseApp.getApp().getContext().getFilesDir() : Environment.getExternalStorageDirectory();
        return base.getAbsolutePath() + "/liveness/";
    }
}
