/*
 * Drives the account screens (register, login, password reset, device unbinding, version page)
 * through Robolectric against the shared test server, checking toasts, started activities and the
 * server's stored user records. A class-wide hook copies everything written to System.out into an
 * in-memory buffer, where smsCode finds the verification codes the server prints. The hook is put
 * in before any test and taken out after all of them. Before each test, permissions are granted, a
 * GPS fix at 23.13, 113.26 is set and IMEI slot 0 is given a default. The login tests read these
 * back from the server's user record.
 */
package com.fenvetia.chuangxue.module.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.MainActivity;
import com.fenvetia.chuangxue.server.AccountApi;
import com.fenvetia.chuangxue.utils.Constants;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, login, password reset, device unbinding and the version page. */
public class AccountTest extends AppTest {
    /**
     * Only ever appended to, so smsCode scans the whole history and keeps the last match. Both the
     * writer and smsCode lock this object before touching it.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The System.out in place before the hook. Bytes still reach it, so the log stays visible, and
     * restoreConsole puts it back.
     */
    private static PrintStream console;

    /** Keeps a copy of the server's log, where the SMS codes are written. */
    @BeforeClass
    public static void readServerLog() {
        console = System.out;
        // Only write(int) is overridden, so OutputStream's default array writes pass through it
        // one byte at a time: each byte goes to the real console, then to the buffer. The
        // PrintStream flushes on each println.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
    }

    @AfterClass
    public static void restoreConsole() {
        // Without this, later test classes in the same JVM would keep writing into this class's
        // buffer.
        System.setOut(console);
    }

    /** The user allows location and the phone state; the GPS has a fix. */
    @Before
    public void locate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Default IMEI for slot 0. The binding tests replace it through onDevice.
        onDevice("860000000000001");
    }

    private static void onDevice(String imei) {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Only slot 0 is set here; slot 1 keeps whatever a test gave it.
        shadowOf(phone).setImei(0, imei);
    }

    /** The last SMS code of the type that the server wrote to its log for the phone. */
    private static String smsCode(String phone, int type) {
        // For phone 13800000000 and type 1 this matches "SMS to 13800000000 (type 1): 482913",
        // with group 1 "482913". The tests use type 1 for registering, 2 for unbinding and 3 for
        // resetting.
        Pattern line = Pattern.compile("SMS to " + phone + " \\(type " + type + "\\): (\\d+)");
        // A one-element array, because the lambda can't assign a local variable.
        String[] code = new String[1];
        waitUntil(() -> {
            String text;
            synchronized (log) {
                text = new String(log.toByteArray(), StandardCharsets.UTF_8);
            }
            // Every match overwrites the previous one, so a code sent again to the same phone
            // replaces the older one.
            for (Matcher m = line.matcher(text); m.find(); ) {
                code[0] = m.group(1);
            }
            return code[0] != null;
        });
        return code[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String started() {
        return waitForStarted().getComponent().getClassName();
    }

    /** Logs in on the login screen; gives the screen, whose answer the caller waits for. */
    private static LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone_number, phone);
        type(login, R.id.et_login_password, password);
        // Only clicks; the caller waits for the toast or the started screen that answers.
        login.findViewById(R.id.tv_login_login).performClick();
        return login;
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // With the phone field still empty, asking for a code gives the fill-in-phone prompt.
        register.findViewById(R.id.tv_register_get_verification).performClick();
        waitForToast(register.getString(R.string.fill_in_phone_number));

        register.findViewById(R.id.tv_register_registration_agreement).performClick();
        Intent agreement = waitForStarted();
        assertEquals(ZhuCeXieYiActivity.class.getName(), agreement.getComponent().getClassName());
        ZhuCeXieYiActivity text = Robolectric.buildActivity(ZhuCeXieYiActivity.class, agreement).setup().get();
        TextView content = text.findViewById(R.id.tv_xieyi_content);
        // The agreement text arrives after setup, so the check waits for it.
        waitUntil(() -> content.getText().toString().contains("创学用户注册协议"));

        String phone = newPhone();
        type(register, R.id.et_register_phone_number, phone);
        register.findViewById(R.id.tv_register_get_verification).performClick();
        String code = smsCode(phone, 1);
        type(register, R.id.et_register_set_password, "secret12");
        type(register, R.id.et_register_set_password2, "secret12");
        type(register, R.id.et_register_id_tutor, "10001");
        register.findViewById(R.id.rb_register_accept).performClick();
        // Types a code sure to differ from the real one: 654321 if the real code is 123456, else
        // 123456.
        type(register, R.id.et_register_verification_code, code.equals("123456") ? "654321" : "123456");
        register.findViewById(R.id.tv_register_register).performClick();
        waitForToast("验证码错误");

        // The same form, retried with the real code after the rejection.
        type(register, R.id.et_register_verification_code, code);
        register.findViewById(R.id.tv_register_register).performClick();
        waitForToast(register.getString(R.string.register_success));
        assertEquals(LoginActivity.class.getName(), started());

        login(phone, "secret12");
        // A fresh login lands on the permission screen first.
        assertEquals(ModifyPermissionActivity.class.getName(), started());
    }

    @Test
    public void loginStoresTheUserBindsTheDeviceAndKeepsTheSession() {
        // The assertions after the login read user_code and lat from this object, so it is the
        // record the server updates.
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        String phone = user.get("mobile_phone").getAsString();
        LoginActivity wrong = login(phone, "wrong");
        waitForToast("密码错误");
        // A wrong password keeps the login screen open.
        assertFalse(wrong.isFinishing());

        wrong.findViewById(R.id.iv_login_kf).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog service = ShadowAlertDialog.getLatestAlertDialog();
        // The customer-service icon shows a dialog whose message is the server's WEB_WX config
        // value.
        assertEquals(server.data.getAsJsonObject("config").get("WEB_WX").getAsString(), shadowOf(service).getMessage().toString());

        LoginActivity login = login(phone, "pass1234");
        Intent next = waitForStarted();
        assertEquals(ModifyPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The IMEI set in slot 0 is bound as the account's device, and the GPS latitude is stored.
        assertEquals("860000000000001", user.get("user_code").getAsString());
        assertEquals(23.13, user.get("lat").getAsDouble(), 1e-9);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("isLogin", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getString("userData", "").contains(phone));
        assertEquals(user.get("user_id").getAsString(), Constants.user.getUser_id());
        // With every permission already granted, the permission screen moves straight on to the
        // main screen.
        Robolectric.buildActivity(ModifyPermissionActivity.class, next).setup();
        assertEquals(MainActivity.class.getName(), started());

        // the next start goes from the login screen straight to the main screen
        Constants.user = null;
        // Constants.user was cleared, so the user id checked below has to come from the stored
        // preferences, not from the first login.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(again.isFinishing());
        assertEquals(user.get("user_id").getAsString(), Constants.user.getUser_id());
    }

    @Test
    public void loginSendsTheNextDeviceIdThatIsThereElseThePhone() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 0 holds fifteen zeros and slot 1 a real number; the server is expected to record
        // slot 1's value.
        onDevice("000000000000000");
        shadowOf(phone).setImei(1, "860000000000003");
        assertEquals("860000000000003", loginOnThisDevice().get("user_code").getAsString());
        // With both slots empty, the expected device ID becomes ANDROID_ID.
        onDevice("");
        shadowOf(phone).setImei(1, "");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", loginOnThisDevice().get("user_code").getAsString());
        // no ID at all: the login screen stores an empty one, and the phone number is sent instead
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        JsonObject user = loginOnThisDevice();
        assertEquals(user.get("mobile_phone").getAsString(), user.get("user_code").getAsString());
    }

    /** A new user logged in on this device, as the server keeps it. */
    private static JsonObject loginOnThisDevice() {
        // isLogin is cleared so the login screen shows its form. Otherwise it forwards straight to
        // the main screen, as the session test shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isLogin", false).commit();
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        login(user.get("mobile_phone").getAsString(), "pass1234");
        // Waiting for the started screen means the binding is stored before the caller reads
        // user_code.
        assertEquals(ModifyPermissionActivity.class.getName(), started());
        return user;
    }

    @Test
    public void resetPasswordWithSmsCode() {
        String phone = AccountApi.newUser(server, newPhone(), "old12345").get("mobile_phone").getAsString();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.et_reset_user_name, phone);
        // With only the phone filled in, confirming gives the incomplete-parameters toast.
        reset.findViewById(R.id.tv_reset_confirm_reset).performClick();
        waitForToast(reset.getString(R.string.Incomplete_parameters));

        reset.findViewById(R.id.tv_reset_get_verification).performClick();
        type(reset, R.id.et_reset_verification_code, smsCode(phone, 3));
        type(reset, R.id.et_reset_set_password, "new12345");
        type(reset, R.id.et_reset_set_password_two, "new12345");
        reset.findViewById(R.id.tv_reset_confirm_reset).performClick();
        waitForToast(reset.getString(R.string.edit_password_success));
        assertEquals(LoginActivity.class.getName(), started());

        // The old password must now be refused.
        login(phone, "old12345");
        waitForToast("密码错误");
        login(phone, "new12345");
        assertEquals(ModifyPermissionActivity.class.getName(), started());
    }

    @Test
    public void unbindingFreesTheAccountForAnotherDevice() {
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        String phone = user.get("mobile_phone").getAsString();
        // Binds the account to another IMEI in the server's record. This device reports ...0002,
        // so the login below is refused.
        user.addProperty("user_code", "860000000000001");
        onDevice("860000000000002");
        login(phone, "pass1234");
        waitForToast("该账号已绑定其他设备，请先解绑设备");

        UnBindActivity unbind = Robolectric.buildActivity(UnBindActivity.class).setup().get();
        type(unbind, R.id.et_unbind_phone_number, phone);
        unbind.findViewById(R.id.tv_unbind_get_verification).performClick();
        type(unbind, R.id.et_unbind_verification_code, smsCode(phone, 2));
        type(unbind, R.id.et_unbind_phone_password, "pass1234");
        unbind.findViewById(R.id.tv_unbind_confirm_unbind).performClick();
        waitForToast("解绑设备成功");
        assertEquals(LoginActivity.class.getName(), started());

        login(phone, "pass1234");
        assertEquals(ModifyPermissionActivity.class.getName(), started());
        // After unbinding, the next login binds this device's IMEI.
        assertEquals("860000000000002", user.get("user_code").getAsString());
    }

    @Test
    public void versionPageShowsVersionAndText() {
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        assertEquals("版本信息:1.0", ((TextView) version.findViewById(R.id.tv_version_version_name)).getText().toString());
        TextView info = version.findViewById(R.id.tv_update_info);
        // The update text comes from the server's ANDROID_CONTENT config after setup, so the check
        // waits for it.
        waitUntil(() -> info.getText().toString().equals(server.data.getAsJsonObject("config").get("ANDROID_CONTENT").getAsString()));
    }
}
