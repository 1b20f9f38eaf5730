package com.talvario.drivewell.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ProfileFragment;
import com.talvario.drivewell.types.PermissionGranted;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfilePhotoResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Changes the profile photo: camera, gallery or delete. The picture is scaled, sent as base64
 * JPEG, and the server's answer is posted on the bus as a ProfilePhotoResponse.
 */
public class ProfilePhotoHandler {
    public static final String TAG = "ProfilePhotoHandler";
    public static final String PHOTO_PATH = "/mobile/v3/update_profile_photo";
    public static final int REQUEST_STORAGE_PERMISSION = 202;
    public static final int REQUEST_CAMERA = 210;
    public static final int REQUEST_GALLERY = 211;
    public static final int MAX_SIZE_PX = 512;

    public final ProfileFragment mFragment;
    public RoundedImageView mPhotoView;
    public ImageView mEditIcon;
    public int mDefaultPhotoResId;

    public ProfilePhotoHandler(ProfileFragment fragment) {
        mFragment = fragment;
    }

    public void setDefaultPhoto(int resId) {
        mDefaultPhotoResId = resId;
    }

    public static String storagePermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Binds the views and starts the change: the picker when the permission is held, else the
     * permission request (its grant comes back through the bus as PermissionGranted).
     */
    public void photoInit(RoundedImageView photoView, ImageView editIcon) {
        mPhotoView = photoView;
        mEditIcon = editIcon;
        if (mEditIcon != null) {
            mEditIcon.setVisibility(View.VISIBLE);
        }
        Activity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, storagePermission()) == PackageManager.PERMISSION_GRANTED) {
            showImageIntentDialog();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{storagePermission()}, REQUEST_STORAGE_PERMISSION);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BusProvider.bus.post(PermissionGranted.EXTERNAL_STORAGE);
        }
    }

    public void showImageIntentDialog() {
        Activity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        CharSequence[] choices = {activity.getString(R.string.uidata_photo_take),
                activity.getString(R.string.uidata_photo_choose), activity.getString(R.string.uidata_photo_delete)};
        new AlertDialog.Builder(activity)
                .setItems(choices, (d, which) -> {
                    if (which == 0) {
                        mFragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    } else if (which == 1) {
                        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                        pick.setType("image/*");
                        mFragment.startActivityForResult(pick, REQUEST_GALLERY);
                    } else {
                        upload("");
                    }
                })
                .show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || mFragment.getActivity() == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                Uri uri = data.getData();
                try (InputStream in = mFragment.getActivity().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "cannot read picture", e);
        }
        if (bitmap != null) {
            upload(encode(scale(bitmap)));
        }
    }

    public static Bitmap scale(Bitmap bitmap) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= MAX_SIZE_PX) {
            return bitmap;
        }
        float factor = (float) MAX_SIZE_PX / largest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
    }

    public static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An empty photo deletes the current one.
     */
    public void upload(final String base64Jpeg) {
        final Activity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        final Gson gson = new Gson();
        Observable.fromCallable(() -> {
            PassThruRequester.SynchronousResponse response = PassThruRequester.get(activity)
                    .synchronousRequest(PassThruRequester.REQUEST_METHOD.POST, PHOTO_PATH, null, null,
                            gson.toJson(new ProfilePhotoRequest(base64Jpeg)));
            ProfilePhotoResponse result = response != null && response.response != null
                    ? gson.fromJson(response.response, ProfilePhotoResponse.class) : null;
            if (result == null) {
                result = new ProfilePhotoResponse();
            }
            result.isSuccess = response != null && response.httpCode >= 200 && response.httpCode < 400;
            result.httpCode = response != null ? response.httpCode : 0;
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> BusProvider.bus.post(result), t -> {
                    CLog.e(TAG, "photo upload failed", t);
                    ProfilePhotoResponse failed = new ProfilePhotoResponse();
                    failed.isSuccess = false;
                    BusProvider.bus.post(failed);
                });
    }

    public void setProfilePhotoImage(String url) {
        if (mPhotoView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            if (mDefaultPhotoResId != 0) {
                mPhotoView.setImageResource(mDefaultPhotoResId);
            }
        } else {
            Picasso.with(mPhotoView.getContext()).load(url).into(mPhotoView);
        }
    }
}
