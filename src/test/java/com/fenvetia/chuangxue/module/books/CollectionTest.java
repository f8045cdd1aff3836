/*
 * Drives the user's collection screen against the test server: two collection rows are seeded for
 * the logged-in user, the test checks how they are drawn, cancels one, and opens the other in the
 * reader. It then checks that a larger collection arrives in a single load. Every step reads the
 * same "book_collections" list, so each assertion depends on the rows that the earlier steps left
 * there.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.user.CollectionActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CollectionTest extends AppTest {

    @Test
    public void collectionListsRemovesAndOpensBooks() {
        String userId = loggedInUser().get("user_id").getAsString();
        // Courses 3 and 8 are added in that order. The remaining row later opens course 8, so row
        // 1 is course 8, and its title and category are checked.
        for (int courseId : new int[]{3, 8}) {
            JsonObject collected = new JsonObject();
            collected.addProperty("user_id", userId);
            collected.addProperty("course_id", courseId);
            server.list("book_collections").add(collected);
        }
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView list = collection.findViewById(R.id.lv_collection);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("唐诗选读", ((TextView) list.getChildAt(1).findViewById(R.id.tv_collection_title)).getText().toString());
        assertEquals("文学经典", ((TextView) list.getChildAt(1).findViewById(R.id.tv_collection_category)).getText().toString());

        // Cancelling row 0, which is course 3, must leave exactly one server row for this user and
        // one row on screen.
        list.getChildAt(0).findViewById(R.id.tv_collection_cancel_collection).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(1, server.filter("book_collections", "user_id", userId).size());

        list.getChildAt(0).performClick();
        // The intent that the row click started must target ReadActivity. The -1 default makes a
        // missing COURSE_ID extra fail the check against 8.
        Intent read = shadowOf(collection).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(8, read.getIntExtra(ReadActivity.COURSE_ID, -1));

        // the screen asks for no page: the whole collection comes
        for (int i = 0; i < 20; i++) {
            JsonObject collected = new JsonObject();
            collected.addProperty("user_id", userId);
            collected.addProperty("course_id", 3);
            server.list("book_collections").add(collected);
        }
        // The one row left plus the 20 added gives 21. A fresh screen must show all of them, and
        // the adapter may still be null before its first load.
        ListView all = Robolectric.buildActivity(CollectionActivity.class).setup().get().findViewById(R.id.lv_collection);
        waitUntil(() -> all.getAdapter() != null && all.getAdapter().getCount() == 21);
    }
}
