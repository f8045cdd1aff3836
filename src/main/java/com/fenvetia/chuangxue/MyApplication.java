/*
 * Sets up Bugly crash reporting when the application starts. onCreate reads the app's version
 * name, falling back to an empty string if the lookup fails, and reads the current process name
 * from /proc. Only a process whose name equals the package name is marked as the process that
 * uploads reports. The version is set before initCrashReport runs with that strategy.
 */
package com.fenvetia.chuangxue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        String verstion;
        try {
            verstion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            verstion = "";
            e.printStackTrace();
        }
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // A null process name also counts as the uploader, so a failed lookup never turns
        // reporting off. A separate process such as pkg:remote gives false.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.setAppVersion(getApplicationContext(), verstion);
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it. trim also strips trailing NUL
     * characters, since they sort below space, which lets the name equal the package name. Any
     * failure, such as a missing file, is printed and returns null, and the reader is closed in
     * finally either way.
     */
    private String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
