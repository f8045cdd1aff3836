/*
 * Covers the college screens: the list with search, sorts and paging, the detail screen's join and
 * quit and its links to students and nearby people, creating a college, and a creator modifying
 * and moving one. Static helpers put data on the server and drive the views, and CommunityTest
 * reuses them with the "communities" key. group adds a college or community, someone adds a user
 * with an intelligence value, search submits a query, first reads the top row, sortBy reports
 * which marked college leads, and pickUnreadable makes a failed image pick. Child screens return
 * to their parent only through explicit receiveResult calls, after which the parent must reload.
 */
package com.fenvetia.chuangxue.module.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.server.AccountApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollegeTest extends HomeAreaTest {

    /** A college on the server at the position, with these members (the first its creator). */
    static JsonObject group(String key, String title, double lat, double lng, JsonObject... members) {
        JsonObject group = new JsonObject();
        // Any key other than "colleges" yields a community_id field.
        String idField = key.equals("colleges") ? "college_id" : "community_id";
        // The id is 1000 plus the list's current size: the first item gets 1000 and the next 1001.
        // Ids stay distinct only while nothing is removed from that list.
        group.addProperty(idField, 1000 + server.list(key).size());
        group.addProperty("title", title);
        group.addProperty("head_image", server.host() + "/images/college1.png");
        group.addProperty("address", "广东省广州市天河区");
        group.addProperty("content", title + "的介绍");
        // With no members, creator_id is an empty string, so nobody counts as creator.
        group.addProperty("creator_id", members.length > 0 ? members[0].get("user_id").getAsString() : "");
        group.addProperty("created_at", "2024-05-01 10:00:00");
        group.addProperty("lat", lat);
        group.addProperty("lng", lng);
        JsonArray ids = new JsonArray();
        for (JsonObject member : members) {
            ids.add(member.get("user_id"));
        }
        group.add("members", ids);
        server.list(key).add(group);
        return group;
    }

    /**
     * Registers a new user with a fresh phone number through AccountApi.newUser, then sets
     * intelligence on the returned object.
     */
    static JsonObject someone(int intelligence) {
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        user.addProperty("intelligence", intelligence);
        return user;
    }

    static void search(EditText search, String text) {
        // Firing IME_ACTION_SEARCH submits the text as the keyboard's search key would.
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static String first(ListView list) {
        // Returns "" for an empty list, so contains checks fail instead of throwing.
        return list.getAdapter().getCount() == 0 ? "" : row(list, 0);
    }

    /** Answers the picker that a click on the image starts with a file that is gone, which, as on a phone, decodes to
     *  nothing: the image may be picked again. */
    static void pickUnreadable(Activity activity, View image) {
        image.performClick();
        pickMissingImage(activity);
        waitForToast("上传错误，请重新上传");
        assertTrue(image.isClickable());
    }

    /** Clicks the sort and gives which of 甲乙丙 then heads the list. */
    static String sortBy(Activity activity, int sort, ListView list) {
        activity.findViewById(sort).performClick();
        // The sort control must be unclickable during its load. Its becoming clickable again marks
        // the end of the load.
        waitUntil(() -> activity.findViewById(sort).isClickable());
        // The greedy leading .* makes the regex keep the last 甲, 乙 or 丙 on the row. For example,
        // "排序学院甲 人数:1" gives "甲". A row without any of them comes back whole, trimmed.
        return first(list).replaceAll(".*([甲乙丙]).*", "$1").trim();
    }

    @Test
    public void collegesListBySearchSortsAndPages() throws Exception {
        // The user stands at 23.13, 113.32. 甲 has 1 member of intelligence 10 and lies 0.07° north
        // and 0.02° west, about 7.78 km and 2.05 km, which gives the 8.05 km shown. 乙 has members
        // totalling 70, and 丙 has three members totalling 6. The 11 paging colleges have no
        // members.
        locate(loggedInUser(), 23.13, 113.32);
        group("colleges", "排序学院甲", 23.20, 113.30, someone(10));
        group("colleges", "排序学院乙", 39.90, 116.40, someone(30), someone(40));
        group("colleges", "排序学院丙", 22.54, 113.93, someone(1), someone(2), someone(3));
        for (int i = 1; i <= 11; i++) {
            group("colleges", "分页学院" + i, 23.13, 113.32);
        }
        CollegeActivity colleges = start(CollegeActivity.class, intent(CollegeActivity.class));
        ListView list = colleges.findViewById(R.id.lv_college_list);
        // The first page holds 10 of the 14 colleges.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        // the first page, sent without a sorting, and the next one in the default order: no college twice
        SmartRefreshLayout refresh = colleges.findViewById(R.id.srl);
        pullUp(refresh);
        waitUntil(() -> list.getAdapter().getCount() > 10);
        // rows joins the row texts with newlines. The set of distinct lines must be as large as
        // the row count.
        assertEquals(list.getAdapter().getCount(), new HashSet<>(Arrays.asList(rows(list).split("\n"))).size());

        search(colleges.findViewById(R.id.et_college_search), "排序学院");
        waitUntil(() -> list.getAdapter().getCount() == 3 && first(list).contains("甲"));
        assertTrue(first(list).contains("人数:1 智力值:10 8.05km"));
        // With 3 members 丙 leads the number sort. After the intelligence sort 丙, with 6, leads and
        // 乙, with 70, is third.
        assertEquals("丙", sortBy(colleges, R.id.ll_college_number, list));
        assertEquals("丙", sortBy(colleges, R.id.ll_college_intelligence, list));
        assertTrue(row(list, 2).contains("乙"));
        // The first distance click puts the nearest, 甲, first. A second click must put the
        // farthest, 乙, first.
        assertEquals("甲", sortBy(colleges, R.id.ll_college_distance, list));
        assertEquals("乙", sortBy(colleges, R.id.ll_college_distance, list));

        search(colleges.findViewById(R.id.et_college_search), "分页学院");
        waitUntil(() -> list.getAdapter().getCount() == 10);
        // a load with no network ends, and the next one asks for the same page
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> refresh.getState() == RefreshState.None);
        // The offline pull and one real pull bring in the single college of page two, giving 11. A
        // further pull must add nothing.
        assertEquals(11, list.getAdapter().getCount());
        pullUp(refresh);
        waitUntil(() -> refresh.getState() == RefreshState.None);
        assertEquals(11, list.getAdapter().getCount());
        // A query with no match must toast "没有内容".
        search(colleges.findViewById(R.id.et_college_search), "没有这个学院");
        waitForToast("没有内容");
    }

    @Test
    public void collegeDetailJoinsQuitsAndOpensStudentsAndNearby() {
        JsonObject user = loggedInUser();
        locate(user, 23.13, 113.32);
        JsonObject creator = someone(20);
        // The creator's row is built first and its view is reused for the user's row at position
        // 1. That row must show R.mipmap.nan2x and not carry over the creator's icon.
        creator.addProperty("sex", 2);
        JsonObject college = group("colleges", "加入测试学院", 23.13, 113.32, creator);
        CollegeActivity colleges = start(CollegeActivity.class, intent(CollegeActivity.class));
        ListView list = colleges.findViewById(R.id.lv_college_list);
        search(colleges.findViewById(R.id.et_college_search), "加入测试学院");
        waitUntil(() -> first(list).contains("加入测试学院 人数:1"));

        // The row view is built straight from the adapter and clicked. waitForStarted returns the
        // intent for the detail screen.
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = waitForStarted();
        CollegeDetailActivity detail = start(CollegeDetailActivity.class, opened);
        waitUntil(() -> text(detail, R.id.tv_college_detail_title).equals("加入测试学院"));
        assertEquals(creator.get("name").getAsString(), text(detail, R.id.tv_college_detail_create_name));
        assertEquals("加入学院", text(detail, R.id.tv_college_detail_join));
        detail.findViewById(R.id.tv_college_detail_join).performClick();
        waitUntil(() -> text(detail, R.id.tv_college_detail_join).equals("退出学院"));
        detail.onBackPressed();
        // Only the result code is passed back. The list must reload with 2 members and
        // intelligence 20.
        shadowOf(colleges).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        waitUntil(() -> first(list).contains("人数:2 智力值:20"));

        // a second college can't be joined while in one
        JsonObject other = group("colleges", "另一学院", 23.13, 113.32);
        CollegeDetailActivity otherDetail = start(CollegeDetailActivity.class,
                intent(CollegeDetailActivity.class).putExtra("college_id", other.get("college_id").getAsInt()));
        waitUntil(() -> text(otherDetail, R.id.tv_college_detail_title).equals("另一学院"));
        otherDetail.findViewById(R.id.tv_college_detail_join).performClick();
        waitForToast("您已加入学院，请先退出");

        // Reusing the original intent reopens the first college, now with 2 members.
        CollegeDetailActivity again = start(CollegeDetailActivity.class, opened);
        waitUntil(() -> text(again, R.id.tv_college_detail_number).equals("人数:2"));
        again.findViewById(R.id.rl_college_detail_people_list).performClick();
        StudentListActivity students = start(StudentListActivity.class, waitForStarted());
        ListView studentList = students.findViewById(R.id.lv_student_list);
        waitUntil(() -> studentList.getAdapter().getCount() == 2);
        assertTrue(row(studentList, 0).contains(creator.get("name").getAsString()));
        assertTrue(row(studentList, 1).contains(user.get("name").getAsString()));
        View female = studentList.getAdapter().getView(0, null, studentList);
        ImageView sex = studentList.getAdapter().getView(1, female, studentList).findViewById(R.id.iv_student_sex);
        assertEquals(R.mipmap.nan2x, shadowOf(sex.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.rl_college_detail_people_nearby).performClick();
        // Nearby people opens with type 1 for a college, whereas CommunityTest expects 2 for a
        // community.
        assertEquals(1, waitForStarted().getIntExtra("type", 0));

        // For a member the join control quits. After the dialog is confirmed the screen finishes
        // and the server keeps only the creator.
        again.findViewById(R.id.tv_college_detail_join).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("退出成功");
        assertTrue(again.isFinishing());
        assertEquals(1, college.getAsJsonArray("members").size());
        shadowOf(colleges).receiveResult(opened, shadowOf(again).getResultCode(), null);
        waitUntil(() -> first(list).contains("人数:1"));
    }

    @Test
    public void createCollegeNeedsItsInformationAndThenStandsInTheList() throws Exception {
        JsonObject user = loggedInUser();
        locate(user, 30.0, 120.0);
        CollegeActivity colleges = start(CollegeActivity.class, intent(CollegeActivity.class));
        colleges.findViewById(R.id.tv_college_create).performClick();
        Intent opened = waitForStarted();
        CreateCollegeActivity create = start(CreateCollegeActivity.class, opened);
        // An empty form gives "信息不完整". With name and description but no image, the result is
        // "请选择头像".
        create.findViewById(R.id.tv_create_college_create).performClick();
        waitForToast("信息不完整");

        ((EditText) create.findViewById(R.id.et_create_college_name)).setText("新建测试学院");
        ((EditText) create.findViewById(R.id.et_create_college_description)).setText("一起学习");
        create.findViewById(R.id.tv_create_college_create).performClick();
        waitForToast("请选择头像");
        pickUnreadable(create, create.findViewById(R.id.iv_create_college_image));
        pickImage(create, create.findViewById(R.id.iv_create_college_image));
        waitForToast("头像上传成功");
        // Choosing the first province, city and area must store "北京市北京市东城区" as the address.
        pickFirst(create.findViewById(R.id.tv_create_college_province));
        pickFirst(create.findViewById(R.id.tv_create_college_city));
        pickFirst(create.findViewById(R.id.tv_create_college_area));
        create.findViewById(R.id.tv_create_college_create).performClick();
        waitForToast("创建成功");

        JsonObject college = server.find("colleges", "title", "新建测试学院");
        assertEquals("北京市北京市东城区", college.get("address").getAsString());
        assertTrue(college.get("head_image").getAsString().startsWith(server.host() + "/images/upload"));
        assertEquals(user.get("user_id"), college.get("creator_id"));
        shadowOf(colleges).receiveResult(opened, shadowOf(create).getResultCode(), null);
        ListView list = colleges.findViewById(R.id.lv_college_list);
        waitUntil(() -> first(list).contains("新建测试学院"));
        // 0 is View.VISIBLE, so the creator marker must show on the user's new college.
        assertEquals(0, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_college_list_create).getVisibility());
    }

    @Test
    public void creatorModifiesAndMovesTheCollege() throws Exception {
        JsonObject user = loggedInUser();
        locate(user, 23.13, 113.32);
        // The user is the creator, so the join control reads "修改学院" and opens
        // ModifyCollegeActivity.
        JsonObject college = group("colleges", "修改前学院", 23.13, 113.32, user);
        CollegeDetailActivity detail = start(CollegeDetailActivity.class,
                intent(CollegeDetailActivity.class).putExtra("college_id", college.get("college_id").getAsInt()));
        waitUntil(() -> text(detail, R.id.tv_college_detail_join).equals("修改学院"));
        detail.findViewById(R.id.tv_college_detail_join).performClick();
        Intent opened = waitForStarted();
        ModifyCollegeActivity modify = start(ModifyCollegeActivity.class, opened);
        waitUntil(() -> text(modify, R.id.et_modify_college_name).equals("修改前学院"));
        assertEquals("广东省广州市天河区", text(modify, R.id.tv_modify_college_province));

        // Grants fine location, enables GPS and feeds a fix at 22.54, 114.05 with a "city" extra.
        // The location button must write that position onto the server college, checked to 1e-9.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) modify.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        fix.setExtras(new Bundle());
        fix.getExtras().putString("city", "深圳市");
        shadowOf(locations).simulateLocation(fix);
        modify.findViewById(R.id.tv_modify_location).performClick();
        waitForToast("更新位置成功");
        assertEquals(22.54, college.get("lat").getAsDouble(), 1e-9);
        assertEquals(114.05, college.get("lng").getAsDouble(), 1e-9);

        ((EditText) modify.findViewById(R.id.et_modify_college_name)).setText("修改后学院");
        pickUnreadable(modify, modify.findViewById(R.id.iv_modify_college_image));
        pickImage(modify, modify.findViewById(R.id.iv_modify_college_image));
        waitForToast("头像上传成功");
        modify.findViewById(R.id.tv_modify_college_create).performClick();
        waitForToast("修改成功");
        // Saving must replace head_image with the uploaded image's URL. The detail screen then
        // reloads the new name.
        assertTrue(college.get("head_image").getAsString().contains("/images/upload"));
        shadowOf(detail).receiveResult(opened, shadowOf(modify).getResultCode(), null);
        waitUntil(() -> text(detail, R.id.tv_college_detail_title).equals("修改后学院"));

        // only the creator may change it
        college.addProperty("creator_id", "");
        ModifyCollegeActivity refused = start(ModifyCollegeActivity.class, opened);
        waitUntil(() -> text(refused, R.id.et_modify_college_name).equals("修改后学院"));
        refused.findViewById(R.id.tv_modify_college_create).performClick();
        waitForToast("只有创建者可以修改学院");
        assertFalse(refused.isFinishing());
    }
}
