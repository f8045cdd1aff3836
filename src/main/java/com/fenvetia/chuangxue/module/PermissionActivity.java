/*
 * Gate that lets the app go on to ADActivity only once camera, fine location and internet
 * permissions are all held. onCreate checks the set and goes straight on if everything is granted.
 * Otherwise it requests the permissions through EasyPermissions and shows a toast. The result is
 * forwarded to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied. A denial
 * sends the user to this app's system settings page and closes the gate.
 */
package com.fenvetia.chuangxue.module;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionActivity extends BaseAppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * The one permission set used by the initial check, the request and the re-check after a
     * grant.
     */
    String[] permsString = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        methodRequiresTwoPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void methodRequiresTwoPermission() {
        if (EasyPermissions.hasPermissions(this, permsString)) {
            // Already have permission, do the thing
            EasyPermissions.hasPermissions(this, permsString);
            startActivity(new Intent(this, ADActivity.class));
            finish();
        } else {
            EasyPermissions.requestPermissions(this, "您已拒绝必要权限，是否申请必要权限", 111, permsString);
            toast("请在手机中打开必要权限");

        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The grant callback can fire with only some permissions granted, so the whole set is
        // checked again before moving on.
        if (EasyPermissions.hasPermissions(this, permsString)) {
            startActivity(new Intent(this, ADActivity.class));
            finish();
        }else{
            Toast.makeText(this, "请在手机中打开必要权限", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName())));
        finish();
    }
}
