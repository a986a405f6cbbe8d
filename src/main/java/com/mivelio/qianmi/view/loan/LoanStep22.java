/*
 * Lets the user supply three ID-card photos (hand-held, front and back) from the camera or the
 * gallery, crops each one and uploads them in two passes. Tapping one of the three take views
 * stores its index in nSelectUpload and opens a popup to choose the source. The camera result
 * (2001) and the gallery result (2000) both go to a crop step. The cropped image, handled under
 * 2002, is shown in the matching ImageView and stored in fileList under that slot's key. onSubmit
 * uploads the files with status 1 and shows the returned name and ID number for checking.
 * Confirming the dialog calls onSubmitConfirm, which uploads again with status 2 and switches
 * LoanActivity to step 3. initData must create fileList before any submit or crop result arrives.
 */
package com.mivelio.qianmi.view.loan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MaterialProgressDialog;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.FileUtils;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.soulrelay.uploadpic.utils.CommonUtils;
import com.soulrelay.uploadpic.utils.FileUtil;
import com.soulrelay.uploadpic.utils.ToastUtils;
import com.soulrelay.uploadpic.view.CoverSelelctPopupWindow;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanStep22 extends BaseSwitchFragment
{
    private View but_ok;
    /**
     * arrSfz, arrTake and arrPicNames are parallel arrays: index i refers to the same photo slot
     * in all three.
     */
    private ImageView[] arrSfz;
    private View[] arrTake;

    /**
     * Maps each key from arrPicNames to the copied photo file for that slot. Taking a photo for
     * the same slot again replaces the earlier entry, so the map holds at most three files.
     */
    private HashMap<String,File> fileList;              //文件
    /**
     * The slot whose take view was tapped last. The 2002 branch of onActivityResult uses it to
     * decide which preview and key receive the cropped image.
     */
    private int nSelectUpload=0;
    private CoverSelelctPopupWindow coverSelelctPopupWindow;
    private MaterialProgressDialog mMaterialProgressDialog;
    /**
     * Keys into fileList, one per slot; the map is handed to ApiParams.setUploadFiles with these
     * keys.
     */
    private String[] arrPicNames={"hand_card_id","front_card_id","back_card_id"};
    /**
     * Built on the first successful preview upload and reused afterwards, so its right-button
     * listener is attached only once.
     */
    private MessDialog mMessDialog;

    /**
     * Never reassigned in this class. It is passed to cutPhoto, and because it is false the 2002
     * branch reads wallpaper.jpg rather than user_photo_temp.jpg.
     */
    private boolean isHeadPic=false;

    @Override
    public void setViews()
    {
        but_ok=getView().findViewById(R.id.but_ok);
        arrSfz=new ImageView[3];
        arrSfz[0]=(ImageView)getView().findViewById(R.id.sfz1);
        arrSfz[1]=(ImageView)getView().findViewById(R.id.sfz2);
        arrSfz[2]=(ImageView)getView().findViewById(R.id.sfz3);
        arrTake=new View[3];
        arrTake[0]=getView().findViewById(R.id.take1);
        arrTake[1]=getView().findViewById(R.id.take2);
        arrTake[2]=getView().findViewById(R.id.take3);
    }

    @Override
    public void setListens()
    {
        // The progress dialog is created only once, even if setListens runs again.
        if (mMaterialProgressDialog==null)
        {
            mMaterialProgressDialog=new MaterialProgressDialog(getActivity());
        }
        for (int i=0;i<arrTake.length;i++)
        {
            // nF copies the loop index so that each listener records its own slot; Java cannot
            // capture the changing loop variable i.
            final int nF=i;
            arrTake[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    nSelectUpload=nF;
                    // A new popup is built on every tap and kept in the field so that itemsOnClick
                    // can dismiss it.
                    coverSelelctPopupWindow = new CoverSelelctPopupWindow(getActivity(), itemsOnClick,false,true);
                    //显示窗口
                    coverSelelctPopupWindow.showAtLocation(but_ok, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);//设置layout在PopupWindow中显示的位置
                }
            });
        }
        but_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSubmit();
            }
        });
    }

    private void onSubmit()
    {
        // All three slots must be filled. The checks run in slot order, so the first missing photo
        // is the one reported.
        if (!fileList.containsKey(arrPicNames[0]))
        {
            Mess.show("手持身份证半身照片不得为空！");
            return;
        }
        if (!fileList.containsKey(arrPicNames[1]))
        {
            Mess.show("身份证正面照片不得为空！");
            return;
        }
        if (!fileList.containsKey(arrPicNames[2]))
        {
            Mess.show("身份证反面照片不得为空！");
            return;
        }
        JSONObject mjson = new JSONObject();
        try
        {
            // Status 1 is the preview upload. Its reply is parsed below for name and cardid, while
            // onSubmitConfirm sends the same files with status 2.
            mjson.put("status",1);
        }catch (JSONException e){}
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanUploadImg,mjson,true,true);
        params.setUploadFiles(fileList);
        new ApiUtil(params, new ApiResult()
        {
            @Override
            public void onSuccess(String sMsg, String sData)
            {
                try
                {
                    if (mMessDialog==null)
                    {
                        mMessDialog=new MessDialog(getActivity());
                        mMessDialog.setTitle("请核实身份信息");
                        mMessDialog.setRightText("确定");
                        mMessDialog.setMsgGravity(Gravity.LEFT);
                        mMessDialog.setLeftText("取消重传");
                        mMessDialog.setOnRightListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onSubmitConfirm();
                            }
                        });
                    }
                    // sData must be a JSON object with name and cardid. If either is missing,
                    // getString throws, the catch swallows the exception and no dialog appears.
                    JSONObject mjson=new JSONObject(sData);
                    // The name goes into a static field of LoanActivity, so it outlives this
                    // fragment.
                    LoanActivity.sRealName=mjson.getString("name");
                    mMessDialog.setMsg("真实姓名："+mjson.getString("name")+"\n"+"身份证号："+mjson.getString("cardid"));
                    mMessDialog.show();
                }
                catch (Exception e){}
            }

            @Override
            public void onFail(String sMsg, String sData)
            {
                Mess.show(sMsg);
            }

            @Override
            public void onError(String sError)
            {
                Mess.show(sError);
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    private void onSubmitConfirm()
    {
        // Repeats onSubmit's three slot checks before the second upload; only the wording for the
        // back photo differs.
        if (!fileList.containsKey(arrPicNames[0]))
        {
            Mess.show("手持身份证半身照片不得为空！");
            return;
        }
        if (!fileList.containsKey(arrPicNames[1]))
        {
            Mess.show("身份证正面照片不得为空！");
            return;
        }
        if (!fileList.containsKey(arrPicNames[2]))
        {
            Mess.show("身份证背面照片不得为空！");
            return;
        }
        JSONObject mjson = new JSONObject();
        try
        {
            mjson.put("status",2);
        }catch (JSONException e){}
        // Same request as the preview upload, but with status 2 and an extra waiting message
        // passed to ApiParams.
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanUploadImg,mjson,true,true,"上传图片中，请耐心等待！");
        params.setUploadFiles(fileList);
        new ApiUtil(params, new ApiResult()
        {
            @Override
            public void onSuccess(String sMsg, String sData)
            {
                Mess.show("上传图片成功！");
                ((LoanActivity)getActivity()).changeStep(3);
            }

            @Override
            public void onFail(String sMsg, String sData)
            {
                Mess.show(sMsg);
            }

            @Override
            public void onError(String sError)
            {
                Mess.show(sError);
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The popup is dismissed before the fast-double-click check, so even a tap that check
            // ignores still closes it.
            coverSelelctPopupWindow.dismiss();
            if(!CommonUtils.isFastDoubleClick())
            {
                switch (v.getId())
                {
                    case R.id.btn_photo_graph:
                        if (CommonUtils.isExistCamera(getActivity()))
                        {
                            // From Android 6.0 (API 23) the camera permission has to be granted at
                            // run time; on older versions it is granted at install time.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                            {
                                int cameraPermission = ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA);
                                if(cameraPermission != PackageManager.PERMISSION_GRANTED)
                                {
                                    // Request code 222 is matched in onRequestPermissionsResult,
                                    // which opens the camera once the permission is granted.
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},222);
                                }
                                else
                                {
                                    openCamra();
                                    return;
                                }
                            }
                            else
                            {
                                openCamra();
                            }
                        }
                        else
                        {
                            Mess.show(getResources().getString(R.string.user_no_camera));
                        }
                        break;
                    case R.id.btn_album:
                        // Request code 2000 brings the chosen image's URI back to
                        // onActivityResult.
                        Intent i = new Intent(Intent.ACTION_PICK, null);
                        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(i, 2000);
                        break;
                }
            }
        }
    };

    /**
     * 打开相机
     */
    private void openCamra() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full photo to this file. The 2001 branch
            // therefore reads the photo back from disk instead of from the returned intent.
            Uri imageUri = Uri.fromFile(FileUtil.getHeadPhotoFileRaw());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("orientation", 0);
            startActivityForResult(intent, 2001);
        } catch (Exception e) {
            Mess.show("无法打开相机！");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222:
                // An empty grantResults array means the request was interrupted, and it is handled
                // the same way as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamra();
                } else {
                    Mess.show("很遗憾你把相机权限禁用了。请务必开启相机权限享受我们提供的服务吧。");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void initData()
    {
        if (getUserVisibleHint())
        {

        }
        // fileList is created only once, so photos already picked survive a later call to
        // initData.
        if (fileList==null)
        {
            fileList=new HashMap<String,File>();
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_loan_22,container,false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The progress dialog is shown while any result is handled and dismissed after the switch,
        // whichever branch ran.
        if (mMaterialProgressDialog!=null)
        {
            mMaterialProgressDialog.show();
        }
        switch (requestCode)
        {
            case 2000:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data.getData() == null)
                    {
                        ToastUtils.toast(getActivity(), getString(R.string.pic_not_valid));
                        break;
                    }
                    // The gallery image goes straight to cropping; the cropped file is then picked
                    // up in the 2002 branch.
                    CommonUtils.cutPhoto(getActivity(), data.getData(),isHeadPic);
                }
                break;
            case 2001:
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        // For example, a 4000×3000 photo decodes to 2000×1500, which needs a
                        // quarter of the memory.
                        bitmapOptions.inSampleSize = 2;// 压缩图片,读取的大小是原来的二分之一
                        // The degree read from the saved file is applied to the decoded bitmap by
                        // rotaingImageView before the bitmap is saved again.
                        int degree=FileUtil.readPictureDegree(FileUtil.getHeadPhotoDir() + "user_photo_raw.jpg");
                        Bitmap cameraBitmap = BitmapFactory.decodeFile(FileUtil.getHeadPhotoDir() + "user_photo_raw.jpg", bitmapOptions);
                        cameraBitmap=FileUtil.rotaingImageView (degree, cameraBitmap);
                        FileUtil.saveCutBitmapForCache(getActivity(),cameraBitmap);
                        // Cropping starts from the raw file's URI, so camera photos go through the
                        // same cutPhoto path as gallery picks.
                        CommonUtils.cutPhoto(getActivity(), Uri.fromFile(FileUtil.getHeadPhotoFileRaw()),isHeadPic);
                    }
                    catch (Exception e)
                    {
                        Logs.e("ee",e.toString());
                    }
                }
                break;
            case 2002://--保存剪切图片
                // This branch checks only that data is present, not resultCode.
                if (data!=null)
                {
                    try
                    {
                        // With isHeadPic false, coverPath is wallpaper.jpg in the head-photo
                        // directory.
                        String coverPath=FileUtil.getHeadPhotoDir() + (isHeadPic ? "user_photo_temp.jpg":"wallpaper.jpg");
                        Bitmap bitmap=BitmapFactory.decodeFile(coverPath);
                        if (bitmap==null)
                        {
                            Mess.show("照片处理失败，请重新上传！");
                            break;
                        }
                        else
                        {
                            arrSfz[nSelectUpload].setImageBitmap(bitmap);
                            // The crop output is copied to a file named after the slot, so slot 1
                            // gets 1user_photo_temp.jpg. The next crop reuses the same output
                            // file, and the copy keeps that crop from overwriting a photo already
                            // queued for upload.
                            File newPath=new File(FileUtil.getHeadPhotoDir() +nSelectUpload+ "user_photo_temp.jpg");
                            FileUtils.copyFile(coverPath,FileUtil.getHeadPhotoDir() +nSelectUpload+ "user_photo_temp.jpg");
                            //把文件放入文件队里，等待上传
                            fileList.put(arrPicNames[nSelectUpload],newPath);
                        }
                    }
                    catch (Exception e) {}
                }
                break;
        }
        if (mMaterialProgressDialog!=null)
        {
            mMaterialProgressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
