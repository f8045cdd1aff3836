/*
 * Runs the partner centre, ad setting, ad details and dividends screens against the AppTest
 * server. partner() seeds a type 2 user and the partner record those screens read. The ad test
 * runs as one flow: refused or failed picks upload nothing, accepted picks upload, submitting
 * stores the ad, the details screen reads it back, and clearing removes it from the server. The
 * dividends test checks paging, a failed offline load that is retried, and the end of the list.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner screens: figures (hx/index.html), the ad (hx/image, add-image, down-image), its page, dividends. */
public class PartnerTest extends AppTest {

    @Test
    public void showsThePartnerFiguresAndEntries() {
        loggedInUser();
        // Without a partner record the screen reports empty data, and its ad entry refuses to open
        // until data has loaded.
        Activity none = Robolectric.buildActivity(PartnerActivity.class).setup().get();
        waitForToast("数据为空!");
        none.findViewById(R.id.ll_partner_ad_setting).performClick();
        assertEquals("请等待数据加载!", ShadowToast.getTextOfLatestToast());

        partner();
        Activity screen = Robolectric.buildActivity(PartnerActivity.class).setup().get();
        // The area line is the partner's city followed by a fixed suffix. Waiting on it also waits
        // for the load to finish.
        waitUntil(() -> UserCentreTest.text(screen, R.id.tv_partner_area).equals("广州市地区城市合伙人"));
        assertEquals("2030-12-31", UserCentreTest.text(screen, R.id.partner_end_time));
        assertEquals("微信号:cx_kefu", UserCentreTest.text(screen, R.id.tv_exclusive_service));
        // The review entry only shows a coming-soon toast and starts nothing.
        screen.findViewById(R.id.ll_partner_review_setting).performClick();
        assertEquals("敬请期待...", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ll_partner_ad_setting).performClick();
        assertEquals(AdSettingActivity.class.getName(), waitForStarted().getComponent().getClassName());
        screen.findViewById(R.id.ll_partner_commodity_dividends).performClick();
        assertEquals(DividendsActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void setsShowsAndClearsTheAd() throws IOException {
        JsonObject user = partner();
        Activity setting = adSetting();
        // The latest dialog at this point is the wait dialog the setting screen showed while
        // loading. Later checks on it confirm that each failed pick closes it again.
        Dialog waitDialog = ShadowDialog.getLatestDialog();
        setting.findViewById(R.id.tv_ad_submit).performClick();
        assertEquals("请选择广告图!", ShadowToast.getTextOfLatestToast());

        setting.findViewById(R.id.iv_ad_vpImage).performClick();
        // The first size given is refused with an alert. The same two sizes swapped are accepted
        // as the main ad image.
        pickImages(setting, 0xFFE53935, 40, 80, 1);
        assertEquals("图片尺寸不符合", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(waitDialog.isShowing()); // a refused image is not uploaded
        setting.findViewById(R.id.iv_ad_vpImage).performClick();
        pickImages(setting, 0xFFFF7A21, 80, 40, 1);
        waitForToast("图片上传成功");
        ShadowToast.reset();
        GridView details = setting.findViewById(R.id.gv_partner_image);
        // Cell 0 of the detail grid starts a detail-image pick. Picking a missing file must end in
        // the upload error with the wait dialog closed.
        details.getAdapter().getView(0, null, details).performClick();
        pickMissingImage(setting);
        waitForToast("上传错误，请重新上传");
        assertFalse(waitDialog.isShowing());
        details.getAdapter().getView(0, null, details).performClick();
        // Two detail images are picked at once, and both must upload before the submit.
        pickImages(setting, 0xFF2B8CF0, 40, 60, 2);
        waitForToast("图片上传成功");
        ((EditText) setting.findViewById(R.id.et_ad_name)).setText("张老师");
        ((EditText) setting.findViewById(R.id.et_ad_phone)).setText("13800001111");
        setting.findViewById(R.id.tv_ad_submit).performClick();
        waitForToast("上架广告成功");
        JsonObject ad = server.find("partner_ads", "user_id", user.get("user_id").getAsString());
        // The main image is stored as an uploaded URL on the server host. image_content holds the
        // detail images joined by commas, two here.
        assertTrue(ad.get("image").getAsString().startsWith(server.host() + "/images/upload"));
        assertEquals(2, ad.get("image_content").getAsString().split(",").length);

        Intent show = new Intent(RuntimeEnvironment.getApplication(), AdDetailsActivity.class)
                .putExtra(AdDetailsActivity.USER_ID, user.get("user_id").getAsInt());
        Activity details2 = Robolectric.buildActivity(AdDetailsActivity.class, show).setup().get();
        RecyclerView images = details2.findViewById(R.id.rv_ad_list);
        // The details screen is expected to show three items for this ad, which has two detail
        // images.
        waitUntil(() -> images.getChildCount() == 3);
        assertEquals("张老师", UserCentreTest.text(details2, R.id.tv_name));
        assertEquals("13800001111", UserCentreTest.text(details2, R.id.tv_phone));

        Activity again = adSetting();
        waitUntil(() -> UserCentreTest.text(again, R.id.et_ad_phone).equals("13800001111"));
        // The reopened grid has one cell per stored detail image plus one more.
        assertEquals(2 + 1, ((GridView) again.findViewById(R.id.gv_partner_image)).getAdapter().getCount());
        again.findViewById(R.id.tv_ad_clear).performClick();
        // Clearing asks for confirmation first; only the positive button takes the ad down and
        // empties the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("下架广告成功");
        assertEquals("", UserCentreTest.text(again, R.id.et_ad_name));
        assertNull(server.find("partner_ads", "user_id", user.get("user_id").getAsString()));
    }

    @Test
    public void listsTheDividendsByPage() throws Exception {
        JsonObject user = partner();
        for (int i = 0; i < 11; i++) {
            // Record 0 has status 2, a deduction of 2, and the other ten add 2. It ends up at row
            // 10 on page 2.
            JsonObject record = FiguresTest.record(user, "商品分红", i == 0 ? 2 : 1, 2);
            server.list("dividends").add(record);
        }
        Activity screen = Robolectric.buildActivity(DividendsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_dividends_list);
        waitUntil(() -> list.getCount() == 10);
        // 18.000 is ten +2 records less the one -2 record.
        assertEquals("18.000", UserCentreTest.text(screen, R.id.tv_dividends_number));
        assertEquals("+2.000", FiguresTest.row(list, 0, R.id.tv_intelligence_detail_score));
        // a load of page 2 that fails as with no network: the next pull asks for page 2 again
        pullUpOffline((ViewGroup) list.getParent());
        pullUp((ViewGroup) list.getParent());
        waitUntil(() -> list.getCount() == 11);
        assertEquals("-2.000", FiguresTest.row(list, 10, R.id.tv_intelligence_detail_score));
        // A further pull after all 11 rows reports no more and leaves the count as it was.
        pullUp((ViewGroup) list.getParent());
        waitForToast("没有更多了!");
        assertEquals(11, list.getCount());
    }

    /** A logged-in user who is a partner, with the record hx/index.html answers. */
    private JsonObject partner() {
        JsonObject user = loggedInUser();
        user.addProperty("type", 2);
        JsonObject partner = new JsonObject();
        partner.add("user_id", user.get("user_id"));
        partner.addProperty("city", "广州市");
        partner.addProperty("kefu", "cx_kefu");
        partner.addProperty("end_time", "2030-12-31");
        server.list("partners").add(partner);
        return user;
    }

    /** The ad setting screen once its ad is loaded. */
    private static Activity adSetting() {
        Activity screen = Robolectric.buildActivity(AdSettingActivity.class).setup().get();
        // Waits until the loading dialog is hidden, so a saved ad, if there is one, has filled the
        // form before the caller reads it.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }
}
