/*
 * Drives ModifyInfoActivity through one edit of the logged-in user's profile. The saved fields are
 * checked on the user's JSON object held by the AppTest server. The screen first fills its fields
 * from the user. The test then tries a save with an empty name, an avatar upload while offline, a
 * pick of a missing image, and finally a good upload and save. After each failed upload the avatar
 * view must be clickable again so a new pick can start.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile: name, WeChat id, sex and a picked, compressed, uploaded avatar, saved through user/info.html. */
public class ProfileTest extends AppTest {

    @Test
    public void savesNameWeChatSexAndANewAvatar() throws Exception {
        JsonObject user = loggedInUser();
        Activity screen = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.et_modify_info_name);
        waitUntil(() -> name.getText().toString().equals(user.get("name").getAsString()));
        assertEquals(user.get("mobile_phone").getAsString(), UserCentreTest.text(screen, R.id.tv_modify_info_id));
        // The form shows the user's phone in the id line and checks the male option for this user.
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_modify_info_men)).isChecked());

        name.setText("");
        ((EditText) screen.findViewById(R.id.et_modify_info_wechat)).setText("wx_li");
        screen.findViewById(R.id.tv_modify_info_modify).performClick();
        // The toast is read right away with no wait, so the empty-name check must run before
        // anything is sent.
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());

        View avatar = screen.findViewById(R.id.iv_modify_info_image);
        offline(true);
        avatar.performClick();
        pickImages(screen, 0xFF43A047, 48, 48, 1);
        waitForToast(screen.getString(R.string.network_error));
        assertTrue(avatar.isClickable());
        offline(false);
        avatar.performClick();
        pickMissingImage(screen);
        // The latest dialog is the upload wait dialog, which the error must close.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitForToast("上传错误，请重新上传");
        assertFalse(wait.isShowing());
        assertTrue(avatar.isClickable());
        avatar.performClick();
        pickImages(screen, 0xFF43A047, 48, 48, 1);
        waitForToast("头像上传成功");
        name.setText("李同学");
        screen.findViewById(R.id.rb_modify_info_women).performClick();
        screen.findViewById(R.id.tv_modify_info_modify).performClick();
        waitForToast("修改成功");
        assertTrue(screen.isFinishing());
        assertEquals("李同学", user.get("name").getAsString());
        assertEquals("wx_li", user.get("weixin").getAsString());
        // Picking the women option saves sex as 2. The head field holds the uploaded image URL on
        // the server host.
        assertEquals(2, user.get("sex").getAsInt());
        assertTrue(user.get("head").getAsString().startsWith(server.host() + "/images/upload"));
    }
}
