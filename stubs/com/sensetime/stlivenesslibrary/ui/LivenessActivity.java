// Stand-in for com.sensetime.stlivenesslibrary.ui.LivenessActivity (camera liveness-detection SDK): writes one image per motion and returns.
package com.sensetime.stlivenesslibrary.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LivenessActivity extends Activity {

    public static final String OUTPUT_TYPE = "com.sensetime.liveness.outputType";
    public static final String COMPLEXITY = "com.sensetime.liveness.complexity";
    public static final String EXTRA_RESULT_PATH = "com.sensetime.liveness.resultPath";
    private static final String EXTRA_MOTION_SEQUENCE = "com.sensetime.liveness.motionSequence";

    /** Time the "detection" takes; back before then cancels. */
    private static final long DETECT_TIME = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String[] mMotions;
    private String mResultPath;

    /**
     * No camera opens and no motion is checked here, unlike the SDK's liveness activity. After a
     * fixed second it writes one solid-colour JPEG per requested motion and returns RESULT_OK. It
     * returns RESULT_FIRST_USER when no result path was given or a write fails.
     */
    private final Runnable mDone = new Runnable() {
        @Override
        public void run() {
            setResult(writeImages() ? RESULT_OK : RESULT_FIRST_USER);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("活体检测中…");
        setContentView(text);
        String sequence = getIntent().getStringExtra(EXTRA_MOTION_SEQUENCE);
        mMotions = sequence == null || sequence.trim().length() == 0 ? new String[0] : sequence.trim().split("\\s+");
        mResultPath = getIntent().getStringExtra(EXTRA_RESULT_PATH);
        mHandler.postDelayed(mDone, DETECT_TIME);
    }

    /** image0.jpg, image1.jpg, ... one solid-colour JPEG per motion in the result folder. */
    private boolean writeImages() {
        if (mResultPath == null) {
            return false;
        }
        File dir = new File(mResultPath);
        dir.mkdirs();
        int[] colors = {Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLUE};
        for (int i = 0; i < mMotions.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i % colors.length]);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(dir, "image" + i + ".jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                bitmap.recycle();
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        mHandler.removeCallbacks(mDone);
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mDone);
        super.onDestroy();
    }
}
