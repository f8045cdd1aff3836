package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile: name, WeChat id, sex and a picked, compressed, uploaded avatar, saved through user/info.html. */
public class ProfileTest extends AppTest {

    @Test
    public void savesNameWeChatSexAndANewAvatar() throws IOException {
        JsonObject user = loggedInUser();
        Activity screen = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.et_modify_info_name);
        waitUntil(() -> name.getText().toString().equals(user.get("name").getAsString()));
        assertEquals(user.get("mobile_phone").getAsString(), UserCentreTest.text(screen, R.id.tv_modify_info_id));
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_modify_info_men)).isChecked());

        name.setText("");
        ((EditText) screen.findViewById(R.id.et_modify_info_wechat)).setText("wx_li");
        screen.findViewById(R.id.tv_modify_info_modify).performClick();
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.iv_modify_info_image).performClick();
        pickImages(screen, 0xFF43A047, 48, 48, 1);
        waitForToast("头像上传成功");
        name.setText("李同学");
        screen.findViewById(R.id.rb_modify_info_women).performClick();
        screen.findViewById(R.id.tv_modify_info_modify).performClick();
        waitForToast("修改成功");
        assertTrue(screen.isFinishing());
        assertEquals("李同学", user.get("name").getAsString());
        assertEquals("wx_li", user.get("weixin").getAsString());
        assertEquals(2, user.get("sex").getAsInt());
        assertTrue(user.get("head").getAsString().startsWith(server.host() + "/images/upload"));
    }

    /** Answers the picker started last with count new images of the given size and colour, as content Uris. */
    static void pickImages(Activity screen, int color, int width, int height, int count) throws IOException {
        Robolectric.setupContentProvider(PickedImages.class, PickedImages.AUTHORITY);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Intent result = new Intent();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.setRGB(x, y, color + i * 0x20);
                }
            }
            File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            ImageIO.write(image, "png", file);
            Uri uri = Uri.parse("content://" + PickedImages.AUTHORITY + file.getAbsolutePath());
            if (i == 0) {
                result.setData(uri);
                result.setClipData(ClipData.newRawUri("", uri));
            } else {
                result.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The media store as the picker's callers query it: the file path of a picked Uri. */
    public static class PickedImages extends ContentProvider {
        static final String AUTHORITY = "com.fenvetia.chuangxue.test.picked";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
