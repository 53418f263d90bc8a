/*
 * Supplies ImagePicker's three permission hooks, each passing its arguments unchanged to
 * ActivityCompat.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

/**
 * Every permission call goes through the support library's ActivityCompat, which handles API
 * levels without runtime permissions.
 */
public class CompatImagePicker extends ImagePicker {

	@Override
	public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// The answer comes back through the activity's onRequestPermissionsResult with this
		// requestCode.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	@Override
	public boolean shouldShowRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	@Override
	public int checkPermission(Context context, String permission) {
		// Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
		return ActivityCompat.checkSelfPermission(context, permission);
	}
}
