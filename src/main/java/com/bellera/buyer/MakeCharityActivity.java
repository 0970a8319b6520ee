/*
 * Lets the user photograph a receipt or QR code, uploads it over the WebSocket connection as a
 * cancel-check request, and then offers a Facebook share. onStart asks the server for the texts
 * shown before scanning. onActivityResult turns a camera result into a request with a downscaled
 * Base64 JPEG attached. receive() handles both replies: it fills in the info texts, or it
 * dismisses the wait dialog and prompts the user to share or go back. One local-broadcast receiver
 * listens on two actions, and in onDestroy a static isDoNotDestroyService flag decides whether
 * WebSocketService is stopped, then is reset to false.
 */
package com.bellera.buyer;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DialogUtils;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.InfoBeforeQrModel;
import com.bellera.websocket.service.WebSocketService;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MakeCharityActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MakeCharityActivity.class.getSimpleName();

    /**
     * The target bounds for decodeFile's power-of-two sample size; its loop stops as soon as
     * either halved dimension fits.
     */
    private static final int REQUIRED_WIDTH = 400;
    private static final int REQUIRED_HEIGHT = 250;
    /**
     * Separate request codes tell onActivityResult which button launched the camera, and they pick
     * the CheckId sent.
     */
    private static final int CAMERA_REQUEST_RECEIPT = 2888;
    private static final int CAMERA_REQUEST_QR = 3888;

    /**
     * Set only in onClick, so in a recreated instance it is null, fileName is empty, and no image
     * is attached.
     */
    private File mTempFile = null;

    private String fileName = "";

    private Client mClient;
    private DrawableLazyDownloader drawableLazyDownloader = new DrawableLazyDownloader();
    /**
     * Static and shared across instances; navigation paths set it true to keep the socket service,
     * and onDestroy always resets it to false afterwards.
     */
    public static boolean isDoNotDestroyService = false;
    /**
     * The wait dialog shown while a cancel-check request is in flight; it is held here so
     * receive() can dismiss it.
     */
    private ProgressDialog dialog;
    private TextView tvText1;
    private TextView tvText2;
    /**
     * The share URL from the InfoBeforeQr reply; while it is blank, the post-upload prompt falls
     * back to the default live link.
     */
    private String mShareLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_make_charity);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);
        tvText1 = (TextView) findViewById(R.id.tvText1);
        tvText2 = (TextView) findViewById(R.id.tvText2);

        mClient = MyApp.getInstance().getClient();
        // The same receiver is registered for two actions, and the single unregister in onDestroy
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentCancelCheck);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentGetInfoQr);
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Runs on every start, including a return from the camera app, so the info texts and the
        // share link are refreshed each time.
        AuthRequestModel authRequestModel = new AuthRequestModel();
        authRequestModel.Uid = mClient.getClientUid();
        authRequestModel.Debug = false;
        authRequestModel.Locale = mClient.getLanguage();
        String json = GsonHelper.toJson(new BaseRequest.GetInfoBeforeQrRequest(authRequestModel));
        // A null JSON means serialization failed, and the request is skipped without notice.
        if(json != null) {
            send(json);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnShopOnline:
                isDoNotDestroyService = true;
                intent = new Intent(getBaseContext(), ShopOnlineActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btnLocations:
                if (checkPlayServices()) {
                    isDoNotDestroyService = true;
                    intent = new Intent(getBaseContext(), WhereActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btnScanReceipt:
                try {
                    // Both camera buttons write to this same file in external storage, so each
                    // capture overwrites the last one.
                    mTempFile = new File(Environment.getExternalStorageDirectory(), ".photo");
                    fileName = mTempFile.getAbsolutePath();
                    Uri outputFileUri = Uri.fromFile(mTempFile);
                    Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    // The camera app writes the full-size photo to EXTRA_OUTPUT, and
                    // onActivityResult reads the file rather than the returned Intent.
                    startActivityForResult(intentCam, CAMERA_REQUEST_RECEIPT);
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnShowQrCode:
                try {
                    mTempFile = new File(Environment.getExternalStorageDirectory(), ".photo");
                    fileName = mTempFile.getAbsolutePath();
                    Uri outputFileUri = Uri.fromFile(mTempFile);
                    Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    // Same as the receipt path except for the request code, which later becomes
                    // CheckId -2.
                    startActivityForResult(intentCam, CAMERA_REQUEST_QR);
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                    Toast.makeText(this, R.string.take_photo_of_receipt, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            //action bar
            case R.id.absBtnMainMenu:
                isDoNotDestroyService = true;
                intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.btnShareFb:
                // This button always shares the default live link, while the post-upload prompt
                // prefers mShareLink.
                shareFbPost(getString(R.string.quarter_back_link_live));
                break;
        }
    }

    @Override
    public void onDestroy() {
        /*************************Check Destroy Service*************************/
        if (!isDoNotDestroyService) {
            Intent serviceIntent = new Intent(this, WebSocketService.class);
            stopService(serviceIntent);
        }
        // The reset means a later instance stops the service by default unless a navigation path
        // sets the flag again.
        isDoNotDestroyService = false;
        /****************************Receivers****************************/
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // onBackPressed sets the flag back to true right after this line clears it, so the service
        // is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key opens MainMenuActivity and consumes the event.
            isDoNotDestroyService = true;
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back always leads to MainActivity and keeps the socket service alive; it is also the
        // exit after sharing or declining to share.
        isDoNotDestroyService = true;
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so that results from the Facebook share dialog reach the callback
        // registered in shareFbPost.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and unrelated request codes send nothing.
        if (resultCode == RESULT_OK && (requestCode == CAMERA_REQUEST_RECEIPT || requestCode == CAMERA_REQUEST_QR)) {
            CancelRequestModel cancelModel = new CancelRequestModel();
            // The request code picks CheckId: -1 for the receipt button and -2 for the QR button.
            cancelModel.CheckId = (requestCode == CAMERA_REQUEST_RECEIPT ? -1 : -2);
            cancelModel.Uid = mClient.getClientUid();
            cancelModel.PromoUid = mClient.getPromoCurrent();
            cancelModel.IsDisputable = false;

            // An image is attached only when a path was recorded and decoding succeeds; otherwise
            // the request goes out without ImgCheck.
            if (StringUtils.isNotBlank(fileName)) {
                Bitmap bitmap = decodeFile(mTempFile);
                if (bitmap != null) {
                    cancelModel.ImgCheck = bitmapToBase64String(bitmap);
                }
            } else {
                fileName = "";
            }
            String json = GsonHelper.toJson(new BaseRequest.SetCancelRequest(cancelModel));
            if(json != null) {
                // The dialog is shown only when a request is actually sent, and the CancelCheck
                // branch of receive() dismisses it.
                dialog = DialogUtils.showWaitDialog(this, R.string.wait);
                send(json);
            }
            else {
                // If the request could not be built, the reconnect toast is shown instead and no
                // dialog appears.
                Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null if the file cannot be opened or read.
     */
    private Bitmap decodeFile(File f) {
        try {
            //decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            // The loop compares half-size dimensions with the targets. For example, a 3264x2448
            // photo gives 1632x1224; scale 2 gives 816x612 and scale 4 gives 408x306; at scale 8
            // the height is 153, which is at most 250, so scale ends at 8 and the bitmap decodes
            // to about 408x306.
            int tmpHeight = options.outHeight / 2;
            int tmpWidth = options.outWidth / 2;

            int scale = 1;

            while (true) {
                // Stops once either dimension fits, so the other may still exceed its target;
                // unknown bounds (-1 halves to 0) stop the loop at scale 1.
                if ((tmpHeight / scale <= REQUIRED_HEIGHT)
                        || (tmpWidth / scale <= REQUIRED_WIDTH)) {
                    break;
                }
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // scale is always a power of two, so BitmapFactory applies it without rounding.
            options2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, options2);
            }
        } catch (IOException e) {
        }
        return null;
    }

    public String bitmapToBase64String(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80; Base64.DEFAULT inserts line breaks into the resulting string.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /****************************BroadcastReceiver****************************/
    @Override
    protected void receive(String json) {
        // Parsed once as the base type only to read MethodId, then parsed again as the specific
        // response type.
        BaseResponse baseResponseModel = GsonHelper.fromJson(json, BaseResponse.class);
        if (baseResponseModel.MethodId == Methods.CancelCheck.getId()) {

            // Dismissed before the reply is checked, so every CancelCheck response ends the wait,
            // failures included.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            BaseResponse.CancelCheckResponse resResponse = GsonHelper.fromJson(json, BaseResponse.CancelCheckResponse.class);
            if (resResponse == null) {
                // A reply that cannot be parsed is shown as a service error when the device is
                // online and as a connection error otherwise.
                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }
            } else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null && resResponse.Context) {
                Toast.makeText(this, R.string.preceipt_send_succsess, Toast.LENGTH_LONG).show();
                // OK shares the server link or the default one, and cancel returns to
                // MainActivity.
                showQuestionDialog(R.string.share_after_scan_receipt, new Runnable() {
                            @Override
                            public void run() {
                                shareFbPost(StringUtils.isNotBlank(mShareLink) ? mShareLink : getString(R.string.quarter_back_link_live));
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        }, R.string.btn_ok, R.string.btn_cancel);
            } else {
                String msg = getString(R.string.error_response, resResponse.Message);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else if (baseResponseModel.MethodId == Methods.InfoBeforeQr.getId()) {
            BaseResponse.InfoBeforeQrResponse resResponse = GsonHelper.fromJson(json, BaseResponse.InfoBeforeQrResponse.class);
            if (resResponse != null && resResponse.Context != null && resResponse.Status == ResponseStatusEnum.Ok.getId()) {
                // Each field replaces the layout text only when it is non-blank, so blank server
                // values keep the existing text.
                if (StringUtils.isNotBlank(resResponse.Context.Info1)) {
                    tvText1.setText(resResponse.Context.Info1);
                }
                if (StringUtils.isNotBlank(resResponse.Context.Info2)) {
                    tvText2.setText(resResponse.Context.Info2);
                }
                if (StringUtils.isNotBlank(resResponse.Context.WebUrl)) {
                    mShareLink = resResponse.Context.WebUrl;
                }
            }
        }
    }

    /**
     * Instance initializers run during construction, before onCreate, so these filters already
     * exist when they are registered.
     */
    private final IntentFilter intentCancelCheck = new IntentFilter(Values.CANCELSCAN_BROADCAST_ACTION);
    private final IntentFilter intentGetInfoQr = new IntentFilter(Values.GET_INFO_BEFORE_QR_BROADCAST_ACTION);

    /*********************************Facebook************************************/
    @Override
    protected void shareFbPost(String link) {
        ShareDialog shareDialog = new ShareDialog(this);
        // Each call registers a new callback on the shared callback manager, which gets its
        // results through onActivityResult.
        shareDialog.registerCallback(
                mFbCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
                        // Both success and cancel leave the screen through onBackPressed.
                        onBackPressed();
                    }

                    @Override
                    public void onCancel() {
                        Logger.e(TAG, "FacebookCallback", "onCancel");
                        onBackPressed();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.e(TAG, "FacebookCallback", "onError e = " + e);
                        // On error the user may retry, which calls shareFbPost again with the
                        // server link or the default link.
                        Runnable onPositiveDoAction = new Runnable() {
                            @Override
                            public void run() {
                                shareFbPost(StringUtils.isNotBlank(mShareLink) ? mShareLink : getString(R.string.quarter_back_link_live));
                            }
                        };
                        Runnable onCancelDoAction = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };
                        showQuestionDialog(R.string.share_after_scan_receipt, onPositiveDoAction, onCancelDoAction, R.string.btn_ok, R.string.btn_text_no);
                    }
                });

        // If the dialog cannot show link content, nothing appears, the callback never fires, and
        // the user stays on this screen.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();
            shareDialog.show(linkContent);
        }
    }
}
