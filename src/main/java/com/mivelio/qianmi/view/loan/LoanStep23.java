/*
 * Runs the face-liveness step of the loan flow: it launches a liveness detection activity and
 * uploads the four action photos it produces. The camera button first secures camera access. On
 * API 23 and later this is a runtime permission request; on older versions a background thread
 * probes the camera and posts the outcome to the handler. startLiveness then calls initDetect,
 * which fixes arrPicNames and the motion sequence, and launches the detector. When the detector
 * returns, onActivityResult previews the first image and calls onSubmit. onSubmit uses
 * getSenseFileList to map imageN.jpg files to photo keys through arrPicNames, uploads them and
 * moves to the next step.
 */
package com.mivelio.qianmi.view.loan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.sense.Constants;
import com.mivelio.qianmi.model.ui.diy.sense.CustomButton;
import com.mivelio.qianmi.model.ui.diy.sense.Utils;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.sensetime.stlivenesslibrary.ui.LivenessActivity;
import com.soulrelay.uploadpic.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class LoanStep23 extends BaseSwitchFragment {

    /**
     * Same values as the platform's Activity result codes; onActivityResult switches on them to
     * tell a passed detection (-1) from a cancel (0).
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    public static final int RESULT_FIRST_USER = 1;

    /**
     * Request code matched in onActivityResult; it has no branch work, and only
     * START_DETECT_REQUEST_CODE is used to launch an activity.
     */
    private static final int SET_DETECT_LIST_REQUEST_CODE = 0;

    private static final int START_DETECT_REQUEST_CODE = 1;

    /**
     * Echoed back in onRequestPermissionsResult, where it selects the camera branch.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 0;

    /**
     * Space-separated motion names passed to the detector, rebuilt by initDetect before every
     * launch.
     */
    private String sDetectList;

    /**
     * Camera probe thread used below API 23. A new one starts only when none is alive, so repeated
     * taps don't open the camera concurrently.
     */
    private Thread mThread = null;

    /**
     * Photo keys in detection order: index i names the photo stored as "image" + i + ".jpg". It
     * stays null until initDetect first runs.
     */
    private ArrayList<String> arrPicNames;

    /**
     * Message codes from the probe thread to handler.
     */
    private final int MSGTYPE_CAMERA_CAN_USE = 1;
    private final int MSGTYPE_CAMERA_CAN_NOT_USE = 0;

    private View but_ok;

    /**
     * These keys are used in three places: as map keys in arrDetects, as entries of arrPicNames,
     * and as the file keys of the upload.
     */
    private final String sblink_pic = "blink_pic";
    private final String smouth_pic = "mouth_pic";
    private final String  snod_pic = "nod_pic";
    private final String  shead_pic = "head_pic";

    private View resultLayout;
    private CustomButton moreImageView;
    private TextView tips;
    private Button but_carmera;

    /**
     * Photo key to motion name sent to the detector. It is filled once, on the first initDetect.
     */
    private final HashMap<String, String> arrDetects = new HashMap<>();

    @Override
    public void setViews() {
        tips = (TextView) getView().findViewById(R.id.tips);
        but_carmera = (Button) getView().findViewById(R.id.but_carmera);
        but_ok = getView().findViewById(R.id.but_ok);
        resultLayout = getView().findViewById(R.id.resultLayout);
        moreImageView = (CustomButton) getView().findViewById(R.id.moreImageView);
    }

    @Override
    public void setListens() {
        but_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        but_carmera.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                try {
                    // From API 23 the camera is a runtime permission, so denial is asked and
                    // answered through requestPermissions. Earlier versions are tested by actually
                    // opening the camera off the main thread.
                    if (isMarshmallow()) {
                        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CAMERA);
                        } else {
                            startLiveness();
                        }
                    } else {
                        if (mThread == null || !mThread.isAlive()) {
                            // Blocks submit while the probe runs; both handler branches make it
                            // clickable again.
                            but_ok.setClickable(false);
                            mThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraIsCanUse()) {
                                        handler.sendEmptyMessage(MSGTYPE_CAMERA_CAN_USE);
                                    } else {
                                        handler.sendEmptyMessage(MSGTYPE_CAMERA_CAN_NOT_USE);
                                    }
                                }
                            });
                            mThread.start();
                        }
                    }
                } catch (Exception e){}

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mThread != null) {
            try {
                // Waits at most one second for the probe thread, which releases the camera when it
                // finishes, so pausing never blocks indefinitely.
                mThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the probe result from mThread and reacts on the handler's thread; a success goes
     * straight to startLiveness.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGTYPE_CAMERA_CAN_NOT_USE:
                    but_ok.setClickable(true);
                    Mess.show("Camera 权限被拒绝, 不能启动活体检测.");
                    break;
                case MSGTYPE_CAMERA_CAN_USE:
                    but_ok.setClickable(true);
                    startLiveness();
                    break;
            }
        }
    };

    /**
     * Checks that four photos were mapped, then names the first missing action in the order blink,
     * nod, mouth, head. If all are present it uploads the files with a waiting message; on success
     * the activity advances to its next step.
     */
    private void onSubmit() {
        HashMap<String, File> fileList = getSenseFileList();
        try {
            // getSenseFileList returns an empty map rather than null when nothing can be read, so
            // this size check is what stops an upload before detection.
            if (fileList == null || fileList.size() < 4) {
                Mess.show("请先进行人脸识别！");
                return;
            }
        } catch (Exception e){}
        if (!fileList.containsKey(sblink_pic)) {
            Mess.show("眨眼照片不得为空！");
        }else if (!fileList.containsKey(snod_pic)) {
            Mess.show("点头照片不得为空！");
        }else if (!fileList.containsKey(smouth_pic)) {
            Mess.show("张嘴照片不得为空！");
        }else if (!fileList.containsKey(shead_pic)) {
            Mess.show("摇头照片不得为空！");
        }else{
            ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanSenseImg,
                    null, true, true, "上传图片中，请耐心等待！");
            params.setUploadFiles(fileList);
            new ApiUtil(params, new ApiResult() {
                @Override
                public void onSuccess(String sMsg, String sData) {
                    Mess.show("上传图片成功！");
                    LoanActivity mLoanActivity = (LoanActivity) getActivity();
                    mLoanActivity.nextStep();
                }
                @Override
                public void onFail(String sMsg, String sData) {
                    Mess.show(sMsg);
                    try {
                        // On failure the message is shown first. If the response data is JSON with
                        // a "url" key, the activity handles it via onGotoUrl; unparseable data
                        // leaves only the message.
                        JSONObject mjson = new JSONObject(sData);
                        if (mjson.has("url")) {
                            LoanActivity mLoanActivity = (LoanActivity) getActivity();
                            mLoanActivity.onGotoUrl(mjson);
                        }
                    } catch (Exception e) {}
                }
                @Override
                public void onError(String sError) {
                    Mess.show(sError);
                }
                @Override
                public void onFinish() {}
            });
        }
    }

    private static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLiveness();
            } else {
                Mess.show("Camera 权限被拒绝, 不能启动活体检测.");
            }
        }
    }

    /**
     * Opens the default camera and writes its parameters back unchanged; any exception on the way
     * counts as unusable. The camera is released whenever open() returned one, even if the
     * parameter step failed. It is called on mThread because opening the camera blocks.
     */
    public boolean cameraIsCanUse() {
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            isCanUse = false;
        }

        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCanUse;
    }

    /**
     * Blink is always the first action and the other three come in random order. Example: the
     * shuffle yields [nod_pic, head_pic, mouth_pic], so arrPicNames becomes [blink_pic, nod_pic,
     * head_pic, mouth_pic] and sDetectList is "BLINK NOD YAW MOUTH".
     */
    private void initDetect(){
        if (arrDetects.size()<=0){
            arrDetects.put(sblink_pic, "BLINK");
            arrDetects.put(smouth_pic, "MOUTH");
            arrDetects.put(snod_pic, "NOD");
            arrDetects.put(shead_pic, "YAW");
        }
        // Rebuilt on every launch so the index-to-key mapping always matches the sequence the
        // detector was last given.
        arrPicNames = new ArrayList<>();
        arrPicNames.add(smouth_pic);
        arrPicNames.add(snod_pic);
        arrPicNames.add(shead_pic);
        Collections.shuffle(arrPicNames);
        arrPicNames.add(0, sblink_pic);

        sDetectList = "";
        for(int i=0; i<arrPicNames.size(); i++ ){
            // The ternary adds a separating space after every name but the last, leaving no
            // trailing space.
            sDetectList += arrDetects.get(arrPicNames.get(i))+(i==arrPicNames.size()-1?"":" ");
        }
    }

    /**
     * Configures the detector: no sound prompts, multi-image output, normal complexity, and
     * results written to Constants.storageFolder. It is launched for result so onActivityResult
     * receives the outcome.
     */
    private void startLiveness() {
        initDetect();

        Intent intent = new Intent();
        intent.setClass(getActivity(), LivenessActivity.class);
        intent.putExtra("com.sensetime.liveness.motionSequence", sDetectList);
        intent.putExtra("soundNotice", false);
        intent.putExtra(LivenessActivity.OUTPUT_TYPE, "multiImg");
        intent.putExtra(LivenessActivity.COMPLEXITY, "normal");
        // The folder is created if absent, and FileUtil.deleteFile is then applied to it before
        // the run. Image files left over from an earlier run would otherwise be mapped using the
        // new arrPicNames order.
        File livenessFolder = new File(Constants.storageFolder);
        if (!livenessFolder.exists()) {
            livenessFolder.mkdirs();
        }
        FileUtil.deleteFile(Constants.storageFolder);
        intent.putExtra(LivenessActivity.EXTRA_RESULT_PATH, Constants.storageFolder);
        startActivityForResult(intent, START_DETECT_REQUEST_CODE);
    }

    @Override
    public void initData() {
        // The prompt naming the user is set only while this page is visible and a real name is
        // known.
        if (getUserVisibleHint() && LoanActivity.sRealName!=null){
            tips.setText(Html.fromHtml("<a style='color:\"#666\"'>请确保是您本人（<font color='#4883c7'>"+LoanActivity.sRealName+"</font>）进行的操作</a>"));
        }
        try{
            HashMap<String, File> arrFiles = getSenseFileList();
            // Submit is enabled only once four photos map to keys; any error leaves the button as
            // it was.
            but_ok.setEnabled(arrFiles!=null&&arrFiles.size()>=4);
        }catch (Exception e){}
    }

    /**
     * Scans the result folder and keys each file named "image" + i + ".jpg" by arrPicNames.get(i).
     * With arrPicNames [blink_pic, nod_pic, head_pic, mouth_pic], image2.jpg becomes head_pic.
     * Adding stops at four entries. A missing folder (listFiles returns null) or an unset
     * arrPicNames throws, which is caught, and an empty map is returned.
     */
    private HashMap<String, File> getSenseFileList(){
        HashMap<String, File> arrFiles = new HashMap<String, File>();
        try {
            //上传照片
            File file = new File(Constants.storageFolder);
            for (File f : file.listFiles()) {
                for (int i = 0; i < arrPicNames.size() && arrFiles.size() != 4; i++) {
                    if (f.getName().equals("image" + i + ".jpg")) {
                        arrFiles.put(arrPicNames.get(i), f);
                    }
                }
            }
        }catch (Exception e){}
        return arrFiles;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_loan_23, container, false);
    }

    /**
     * A passed detection shows the first stored image as background of resultLayout and
     * moreImageView, labels the image count, and submits at once. Cancel and other codes only show
     * a message. initData runs afterwards in every case to refresh the submit button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_DETECT_LIST_REQUEST_CODE:
                break;
            case START_DETECT_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        if (Utils.getImageListName(Constants.storageFolder) != null && Utils.getImageListName(Constants.storageFolder).size() > 0) {
                            if (Utils.getLoacalBitmap(Constants.storageFolder + Utils.getImageListName(Constants.storageFolder).get(0)) != null) {
                                Drawable drawable = new BitmapDrawable(Utils.getLoacalBitmap(Constants.storageFolder + Utils.getImageListName(Constants.storageFolder).get(0)));
                                resultLayout.setBackgroundDrawable(drawable);
                                moreImageView.setBackgroundDrawable(new BitmapDrawable(Utils.getLoacalBitmap(Constants.storageFolder + Utils.getImageListName(Constants.storageFolder).get(0))));
                            }
                            moreImageView.setVisibility(View.VISIBLE);
                        } else {
                            moreImageView.setVisibility(View.INVISIBLE);
                        }
                        moreImageView.setText(Utils.getImageCountInPath(Constants.storageFolder) + "张");
                        Mess.show(getResources().getString(R.string.pass_liveness));
                        onSubmit();
                        break;
                    case RESULT_CANCELED:
                        Mess.show(getResources().getString(R.string.cancel_liveness));
                        break;
                    default:
                        Mess.show(getResources().getString(R.string.failed_init_sdk));
                        break;
                }
                break;
        }
        initData();
    }
}
