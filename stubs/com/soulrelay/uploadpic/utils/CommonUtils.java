// Stand-in for com.soulrelay.uploadpic.utils.CommonUtils (upload-picture helper library): click guard, camera check, crop intent.
package com.soulrelay.uploadpic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;

public class CommonUtils {

    /** Request code of the crop result (LoanStep22 handles 2002). */
    private static final int REQUEST_CROP = 2002;

    private static long lastClickTime;

    /** True when called again within 500 ms of the previous call. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now >= lastClickTime && now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public static boolean isExistCamera(Context context) {
        FileUtil.remember(context);
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** Starts the system crop for uri; the cropped image is written to getHeadPhotoDir() + user_photo_temp.jpg / wallpaper.jpg. */
    public static void cutPhoto(Activity activity, Uri uri, boolean isHeadPic) {
        FileUtil.remember(activity);
        File out = new File(FileUtil.getHeadPhotoDir() + (isHeadPic ? "user_photo_temp.jpg" : "wallpaper.jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (isHeadPic) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
