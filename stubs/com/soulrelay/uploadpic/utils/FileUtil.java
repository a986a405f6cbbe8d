// Stand-in for com.soulrelay.uploadpic.utils.FileUtil (upload-picture helper library): photo folder and image file helpers.
package com.soulrelay.uploadpic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    private static Context appContext;

    /** Keeps the latest application context so the folder can fall back to the app's files dir. */
    static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** Photo folder ending with "/", created if missing: external storage when mounted, else the app's files dir. */
    public static String getHeadPhotoDir() {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || appContext == null
                ? Environment.getExternalStorageDirectory() : appContext.getFilesDir();
        File dir = new File(root, "uploadpic");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /** Raw camera / crop input file. */
    public static File getHeadPhotoFileRaw() {
        return new File(getHeadPhotoDir() + "user_photo_raw.jpg");
    }

    /** Rotation in degrees stored in the image's EXIF orientation, 0 when none or unreadable. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as JPEG to the crop input file user_photo_raw.jpg. */
    public static void saveCutBitmapForCache(Context context, Bitmap bitmap) {
        remember(context);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getHeadPhotoFileRaw());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Deletes the files inside a folder (the folder stays), or the file itself. */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        } else if (file.exists()) {
            file.delete();
        }
    }
}
