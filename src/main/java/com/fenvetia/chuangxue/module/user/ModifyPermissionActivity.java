/*
 * A start-up gate that needs both storage-read and phone-state permissions before moving on to
 * MainActivity. If both are already held it goes straight on; otherwise it asks through
 * EasyPermissions. The system result is forwarded to the two callbacks. Granting rechecks the full
 * set, and a denial sends the user to this app's settings page and closes the screen.
 */
package com.fenvetia.chuangxue.module.user;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.MainActivity;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ModifyPermissionActivity extends BaseAppCompatActivity implements EasyPermissions.PermissionCallbacks {

	String[] permsString = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		methodRequiresTwoPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void methodRequiresTwoPermission() {
		if (EasyPermissions.hasPermissions(this, permsString)) {
			EasyPermissions.hasPermissions(this, permsString);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "您已拒绝必要权限,请允许必要权限",
					111, permsString);
			toast("请在手机中打开必要权限");
		}
	}


	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		// The callback can report a subset of the permissions, so the full set is checked again
		// before moving on.
		if (EasyPermissions.hasPermissions(this, permsString)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			toast("请在手机中打开必要权限");
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Opens the system details page for this package; the user must grant the permissions
		// there and start again.
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				.setData(Uri.parse("package:" + getPackageName())));
		finish();
	}
}
