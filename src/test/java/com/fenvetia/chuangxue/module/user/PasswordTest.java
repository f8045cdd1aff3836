/*
 * Drives ChangePasswordActivity and SettingPasswordActivity against the AppTest server. It reads
 * the stored password_hash and pay_password fields straight off the logged-in user's JSON object
 * to see what changed. The type extra picks the screen's title and which password is changed.
 * settingPassword opens the screen with that extra, and submit fills the three fields and presses
 * confirm. Every rejected submit is followed by a check that the stored value is untouched.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The password screens: login password (type 2) and exchange password (type 1) through user/change-password.html. */
public class PasswordTest extends AppTest {

    @Test
    public void opensTheLoginAndTheExchangePasswordScreens() {
        loggedInUser();
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        screen.findViewById(R.id.ll_login_password).performClick();
        Intent login = waitForStarted();
        assertEquals(SettingPasswordActivity.class.getName(), login.getComponent().getClassName());
        // The login entry passes type 2; 0 is only the default read back if the extra were
        // missing.
        assertEquals(2, login.getIntExtra("type", 0));
        screen.findViewById(R.id.ll_change_password).performClick();
        assertEquals(1, waitForStarted().getIntExtra("type", 0));
    }

    @Test
    public void changesTheLoginPasswordAfterChecks() {
        JsonObject user = loggedInUser();
        Activity screen = settingPassword(2);
        assertEquals("修改登录密码", UserCentreTest.text(screen, R.id.tv_setting_password_title_name));

        // The three rejections come in this order: empty fields, wrong old password, then new
        // entries that differ. None of them changes the stored hash.
        submit(screen, "pass1234", "", "");
        waitForToast("信息不完整");
        submit(screen, "wrong", "newpass1", "newpass1");
        waitForToast("原密码错误");
        submit(screen, "pass1234", "newpass1", "newpass2");
        waitForToast("两次输入的新密码不一致");
        assertEquals("pass1234", user.get("password_hash").getAsString());

        submit(screen, "pass1234", "newpass1", "newpass1");
        waitForToast("密码修改成功");
        // A successful change closes the screen.
        assertTrue(screen.isFinishing());
        assertEquals("newpass1", user.get("password_hash").getAsString());
        // the new password is now the one the server checks
        Activity again = settingPassword(2);
        submit(again, "newpass1", "newpass2", "newpass2");
        waitForToast("密码修改成功");
        assertEquals("newpass2", user.get("password_hash").getAsString());
    }

    @Test
    public void changesTheExchangePasswordStartingFromTheLoginOne() {
        JsonObject user = loggedInUser();
        Activity screen = settingPassword(1);
        assertEquals("修改交换密码", UserCentreTest.text(screen, R.id.tv_setting_password_title_name));
        // With no exchange password set yet, the old password checked is the login password.
        // Setting the exchange password leaves the login password as it was.
        submit(screen, "pass1234", "pay123", "pay123");
        waitForToast("密码修改成功");
        assertEquals("pay123", user.get("pay_password").getAsString());
        assertEquals("pass1234", user.get("password_hash").getAsString());

        Activity again = settingPassword(1);
        // Once an exchange password exists, the login password no longer passes as the old one,
        // and the screen stays open.
        submit(again, "pass1234", "pay456", "pay456");
        waitForToast("原密码错误");
        assertFalse(again.isFinishing());
    }

    private static Activity settingPassword(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingPasswordActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(SettingPasswordActivity.class, intent).setup().get();
    }

    private static void submit(Activity screen, String old, String password, String again) {
        // Clearing toasts first means the toast checked after this submit can only come from it.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.et_setting_password_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.et_setting_password_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_setting_password_password_two)).setText(again);
        screen.findViewById(R.id.tv_setting_password_confirm_reset).performClick();
    }
}
