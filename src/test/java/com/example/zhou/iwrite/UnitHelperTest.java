/*
 * Checks UnitHelper's lookups by grade name (unit image, unit count, unit description) and its two
 * ways of opening an essay list. Results are read from return values, from the intents a blank
 * Activity records, and from preferences. todaysPage opens the daily page for a type and returns
 * the URL the started list is given. The last test moves between days by rewriting the stored day
 * values.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UnitHelperTest extends TestSupport {
    /**
     * A plain Activity is enough as the context whose started intents are recorded.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void unitImageOfGradeAndUnit_fallsBackToFirstImage() {
        assertEquals(R.drawable.c413, UnitHelper.getDanyuanImageId("四年级下册", 2));
        assertEquals(R.drawable.c916, UnitHelper.getDanyuanImageId("九年级下册", 5));
        // Index 6 is past the six units (0 to 5) of 九年级下册, so like an unknown grade or null it
        // gives the first image, c301.
        assertEquals(R.drawable.c301, UnitHelper.getDanyuanImageId("九年级下册", 6));
        assertEquals(R.drawable.c301, UnitHelper.getDanyuanImageId("十年级", 0));
        assertEquals(R.drawable.c301, UnitHelper.getDanyuanImageId(null, 3));
    }

    @Test
    public void unitCountOfGrade() {
        assertEquals(8, UnitHelper.getGradeUnitCount("六年级上册"));
        assertEquals(6, UnitHelper.getGradeUnitCount("六年级下册"));
        // A null grade counts as a six-unit grade.
        assertEquals(6, UnitHelper.getGradeUnitCount(null));
    }

    @Test
    public void unitDescriptionOfGrade_unknownGradeGivesFirstGrade() {
        String info = UnitHelper.getGradeUnitInfo(activity, "七年级下册");
        // For a six-unit grade the description runs to 第六单元 and stays on one line.
        assertTrue(info.startsWith("第一单元：") && info.contains("第六单元：") && !info.contains("\n"));
        // An unknown grade gives the same text as 三年级上册, while an empty grade gives an empty
        // string.
        assertEquals(UnitHelper.getGradeUnitInfo(activity, "三年级上册"), UnitHelper.getGradeUnitInfo(activity, "高一"));
        assertEquals("", UnitHelper.getGradeUnitInfo(activity, ""));
    }

    @Test
    public void showWriteListByIndex_opensListWithStrippedUnit() {
        UnitHelper.showWriteList(activity, "五年级上册", 1, "满分", "春天");
        Intent it = next(activity);
        assertEquals(WriteListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("五年级上册", it.getStringExtra("key_grade"));
        // Index 1 yields 第二单元, without the 作文 suffix the grid labels carry.
        assertEquals("第二单元", it.getStringExtra("key_show"));
        assertEquals("满分", it.getStringExtra("search_type"));
        assertEquals("春天", it.getStringExtra("key_search"));
        UnitHelper.showWriteList(activity, "五年级上册", 8, "满分", "");
        // Index 8 is past the grade's eight units (0 to 7), so no screen starts.
        assertNull(next(activity));
    }

    private String todaysPage(String type) {
        UnitHelper.showWritelistbyType(activity, type);
        Intent it = next(activity);
        assertEquals(WriteListNewActivity.class.getName(), it.getComponent().getClassName());
        return it.getStringExtra("File_Name");
    }

    @Test
    public void todaysPage_advancesOncePerDayForEachTypeAndWraps() {
        long today = CacheInfoMgr.getCurDateDay();
        // The first call shows page 1 and stores today's day and a counter of 2. Same-day calls
        // then show page 2 and leave the counter at 2.
        assertEquals("http://localhost:8765/xieren/xieren-1.html", todaysPage("写人"));
        assertEquals(today, config().getLong("tip_day_last_xieren", 0));
        assertEquals(2, config().getInt("xieren", 0));
        assertTrue(todaysPage("写人").endsWith("xieren-2.html"));
        assertTrue(todaysPage("写人").endsWith("xieren-2.html"));
        assertEquals(2, config().getInt("xieren", 0));
        // Backdating each type's stored day by one makes its next call a new day; each type keeps
        // its own day and counter.
        config().edit().putLong("tip_day_last_xieren", today - 1).putLong("tip_day_last_xiejing", today - 1).commit();
        assertTrue(todaysPage("写人").endsWith("xieren-2.html"));
        assertEquals(3, config().getInt("xieren", 0));
        assertTrue(todaysPage("写景").endsWith("xiejing-1.html"));
        assertEquals(2, config().getInt("xiejing", 0));
        // On a new day with the counter at 30, page 30 is shown and the counter wraps to 1.
        config().edit().putLong("tip_day_last_xieren", today - 1).putInt("xieren", 30).commit();
        assertTrue(todaysPage("写人").endsWith("xieren-30.html"));
        assertEquals(1, config().getInt("xieren", 0));
        // An unknown type falls back to manfen page 1.
        assertTrue(todaysPage("不存在").endsWith("manfen/manfen-1.html"));
    }
}
