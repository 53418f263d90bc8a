/*
 * Lets the script pick one photo or video, uploads it to uploadUrl as a multipart POST, and
 * reports progress through uploadState and uploadError. openPicker first checks the storage
 * permission through the subclass's checkPermission, shouldShowRationale and requestPermissions
 * hooks, showing an explanation or a settings dialog when needed, and opens the system picker only
 * once permission is granted. handleActivityResult receives the choice, compresses images or
 * copies videos into the app directory, then starts the upload. The activity, upload URL and
 * pending permission callback are static fields shared by all instances.
 */
package com.cydatro.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 媒体文件上传管理器（照片 + 视频）
 *
 */
public abstract class ImagePicker {

    /** 上传状态：-1 空闲，2 上传中，0 失败，其余为服务器返回内容 */
    public volatile String uploadState = "-1";

    /** 上传错误描述 */
    public volatile String uploadError = "";

    /**
     * handleActivityResult ignores any other request code.
     */
    public static final int REQUEST_CODE_PICK = 10013;

    /** 上传地址 */
    public static String uploadUrl = "";

    /**
     * Static and written by setActivity, so the picker, the result handler and the permission
     * dialogs all use the activity set last.
     */
    public static Activity currentActivity;
    public static Uri pendingUri;

    /** 设置当前 Activity，在 onActivityResult 时使用 */
    public void setActivity(Activity activity) {
        currentActivity = activity;
    }

    // 选择媒体完成回调
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one without a data URI, leaves uploadState unchanged.
        if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK) {
            Uri mediaUri = data.getData();
            if (mediaUri == null) return;

            // 判断媒体类型
            String mimeType = getMimeType(currentActivity, mediaUri);
            Log.i("cydatro", "Selected media MIME: " + mimeType);

            // 图片处理
            if (mimeType != null && mimeType.startsWith("image/")) {
                // 压缩图片并上传
                String compressedPath = new ImageCompressor().compressImageUri(currentActivity, mediaUri);
                // compressImageUri returns null on failure, which becomes state "0" with an error
                // the script reads through getPhotoUploadError.
                if (compressedPath != null) {
                    // Set before the asynchronous upload starts, so a poll before the callback
                    // sees "in progress".
                    uploadState = "2";
                    uploadFile(uploadUrl, compressedPath, "image");
                } else {
                    uploadState = "0";
                    uploadError = "图片压缩失败";
                }
            }
            // 视频处理
            else if (mimeType != null && mimeType.startsWith("video/")) {
                // 复制视频到应用目录
                String videoPath = new VideoCopier().copyVideoToAppDir(currentActivity, mediaUri);
                if (videoPath == null) {
                    uploadState = "0";
                    uploadError = "视频文件大小不可超过50MB";
                    return; // 复制失败则直接返回
                }
                uploadState = "2";
                uploadFile(uploadUrl, videoPath, "video");
            }
            // 其他类型处理
            else {
                // A null MIME type, where the resolver cannot tell the type, also ends up here.
                uploadState = "0";
                uploadError = "不支持的文件类型";
            }
        }
    }

    /** 直接打开手机图库 */
    public void openPicker() {
        // Posted to the UI thread because it builds dialogs and starts an activity, so openPicker
        // can be called from another thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestStoragePermission(currentActivity, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // 权限已授权，打开选择器
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // 适配不同版本
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String[] mimeTypes = { "image/*", "video/*" };
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            intent.setType("*/*");
                        } else {
                            intent.setType("image/*, video/*");
                        }
                        currentActivity.startActivityForResult(intent, REQUEST_CODE_PICK);
                    }
                });
            }
        });
    }

    /** 获取文件MIME类型 */
    private String getMimeType(Context context, Uri uri) {
        // getType can return null for a URI the resolver does not know, and the caller then treats
        // it as unsupported.
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.getType(uri);
    }

    /** 文件上传到指定服务器 */
    private void uploadFile(String url, String filePath, String mediaType) {
        File file = new File(filePath);

        MediaType type = "video".equalsIgnoreCase(mediaType)
                ? MediaType.parse("video/mp4")
                : MediaType.parse("image/*");

        RequestBody fileBody = RequestBody.create(type, file);

        // 构建RequestBody
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("imagetype", "multipart/form-data")
                .build();

        // 构建请求
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // 发起请求
        OkHttpClient client = new OkHttpClient.Builder().build();
        // enqueue runs the callbacks on an OkHttp background thread, so uploadState and
        // uploadError are written from there, the error first.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                uploadError = "上传文件失败：" + e.toString();
                uploadState = "0";
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check; on success its raw text becomes
                // uploadState, which getPhotoImageUrl hands to the script.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    uploadState = body;
                } else {
                    uploadError = "上传文件失败：" + response.code();
                    uploadState = "0";
                }
            }
        });
    }

    // ──────────────── 权限请求逻辑 ────────────────
    private interface PermissionCallback {
        void onGranted();
    }

    private static final int REQUEST_CODE_PERMISSION_STORAGE = 54111;
    /**
     * Set only once the user confirms the explanation dialog; handlePermissionResult runs it once
     * and clears it.
     */
    private static PermissionCallback pendingCallback;

    /**
     * Three outcomes: already granted runs the callback at once; the rationale case shows the
     * settings dialog and drops the callback; otherwise an explanation dialog comes first. The
     * hooks are called on the picker registered in BaseManager, and any exception here is only
     * logged, so the picker does not open.
     */
    private static void requestStoragePermission(Activity activity, PermissionCallback callback) {
        try {
            int checkResult = BaseManager.getInstance().ftImagePicker.checkPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                // 1、如果需要显示说明，则提示去系统设置手动开启
                // 2、否则显示权限申请原因，用户允许后执行申请
                if (BaseManager.getInstance().ftImagePicker.shouldShowRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionSettingsDialog(activity);
                } else {
                    showPermissionDialog(activity, "使用上传文件功能，我们需要获得文件存储功能权限", "确定",
                            (dlg, which) -> {
                                // The callback can be stored after this call because the grant
                                // result arrives later through handlePermissionResult.
                                BaseManager.getInstance().ftImagePicker.requestPermissions(
                                        activity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_CODE_PERMISSION_STORAGE
                                );
                                // 授权后执行的操作
                                pendingCallback = callback;
                            }
                    );
                }
            } else {
                // 权限已授权，执行后续相关操作
                callback.onGranted();
            }
        } catch (Exception ex) {
            Log.e("openPhoto", ex.toString());
        }
    }

    /** 提示去设置页开启权限 */
    private static void showPermissionSettingsDialog(Activity activity) {
        showPermissionDialog(activity, "您已禁用文件存储权限，无法上传文件，若需要开启可到设置界面手动开启。", "去设置",
                (dialog, which) -> {
                    // 跳转到系统设置界面的请求码
                    int settingsRequestCode = 123;

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    // No code in this class reacts to this request code's result.
                    activity.startActivityForResult(intent, settingsRequestCode);
                }
        );
    }

    private static void showPermissionDialog(
            Activity activity,
            String msg,
            String yesBtn,
            DialogInterface.OnClickListener yesAction) {
        // 弹出权限说明对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("权限使用说明");
        // 设置提示语
        builder.setMessage(msg);
        // Only the positive button runs yesAction; cancel just dismisses, so a pending pick never
        // starts.
        builder.setPositiveButton(yesBtn, yesAction);
        // 设置取消按钮
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss()
        );
        builder.show();
    }

    /** 权限处理结果 */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty if the request was interrupted; a denial, or a grant with no
        // stored callback, falls through to the settings dialog.
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingCallback != null) {
                    pendingCallback.onGranted();
                    pendingCallback = null;
                    return;
                }
            }
            showPermissionSettingsDialog(currentActivity);
        }
    }

    public abstract int checkPermission(Context context, String permission);
    public abstract void requestPermissions(Activity activity, String[] permissions, int requestCode);
    public abstract boolean shouldShowRationale(Activity activity, String permission);
}
