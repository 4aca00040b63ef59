/*
 * Tests the essay list screens against MockWebServer bodies built by rec, which uses the record
 * format the screens parse. It checks whole-key lookup in CacheInfoMgr.getValueByKey and loading
 * today's list from a page URL. It also covers swipe refresh on failure and success, opening an
 * essay and stepping through the list, and the search list's query. open waits for the title to be
 * set, so each test reads the list only after the load.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WriteListTest extends TestSupport {
    static String rec(String name, String grade, String path) {
        // wordnum is the title's char length, so 春天 gives 字数：2 in the list item.
        return "name=" + name + ";maintype=" + grade + ";subtype=" + path + ";wordnum=" + name.length() + ";<br>";
    }

    private WriteListNewActivity open(Class<? extends WriteListNewActivity> cls, Intent it) {
        WriteListNewActivity a = Robolectric.buildActivity(cls, it).setup().get();
        // The wait also accepts a title starting with "null", so it ends on either outcome the
        // screen shows.
        waitUntil(() -> text(a, R.id.tv_title_info).endsWith("作文") || text(a, R.id.tv_title_info).startsWith("null"));
        return a;
    }

    private WriteListNewActivity openToday() throws Exception {
        serve(rec("春天", "三年级上册", "essay/1.txt") + rec("夏天", "三年级下册", "essay/2.txt"));
        // File_Name names the page to fetch, and Type_Name prefixes the title, so 满分 becomes 满分作文.
        return open(WriteListNewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WriteListNewActivity.class)
                .putExtra("File_Name", "http://localhost:8765/manfen/manfen-3.html").putExtra("Type_Name", "满分"));
    }

    @Test
    public void recordValueMatchesWholeKeyOnly() {
        // Keys match only whole: "name" finds the empty name= entry rather than netname or
        // username, "user" matches nothing, and "successfull" has no '=' so gives "".
        String record = "successfull;username=u1;netname=小明;name=;grade=三年级上册;";
        assertEquals("小明", CacheInfoMgr.getValueByKey(record, "netname"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, "name"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, "user"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, "successfull"));
    }

    @Test
    public void loadsListFromFileName() throws Exception {
        WriteListNewActivity a = openToday();
        // Only the path of File_Name is requested from the server.
        assertEquals("/manfen/manfen-3.html", server.takeRequest().getPath());
        assertEquals("满分作文", text(a, R.id.tv_title_info));
        assertEquals("今日推荐 2 篇", text(a, R.id.tv_lstnumVstotal));
        ListView lv = a.findViewById(R.id.lv_writelist);
        assertEquals(2, lv.getAdapter().getCount());
        Map<?, ?> item = (Map<?, ?>) lv.getAdapter().getItem(0);
        assertEquals("字数：2", item.get("wordnum"));
    }

    @Test
    public void swipeFailureStopsSpinner_thenPrependsNewRecordsOnce() throws Exception {
        WriteListNewActivity a = openToday();
        // The first refresh gets a 500 and the second gets two new records; the initial body was
        // already used by the page load.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(500));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(rec("秋天", "四年级上册", "essay/3.txt") + rec("冬天", "四年级上册", "essay/4.txt")));
        SwipeRefreshLayout swipe = a.findViewById(R.id.vpswipe_layout);
        // The listener sits in a private field; reading it lets the test call onRefresh directly
        // without a swipe gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        // Removes the page-load request so later takes see only refresh requests.
        server.takeRequest();
        refresh.onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        // After the failed refresh the spinner stops and the tip view stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_tipinfo).getVisibility());
        server.takeRequest();
        refresh.onRefresh();
        // Two new records added to the two shown give 今日推荐 4 篇.
        waitUntil(() -> text(a, R.id.tv_lstnumVstotal).equals("今日推荐 4 篇"));
        // The refresh sends the type name as both key1 and key2, percent-encoded as UTF-8.
        assertEquals("/get_writelist_new.asp?key1=%E6%BB%A1%E5%88%86&key2=%E6%BB%A1%E5%88%86", server.takeRequest().getPath());
        ListView lv = a.findViewById(R.id.lv_writelist);
        // New records go in front in reverse order: 冬天, last in the body, lands at index 0.
        assertEquals("冬天", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
        assertEquals("秋天", ((Map<?, ?>) lv.getAdapter().getItem(1)).get("title"));
        assertFalse(swipe.isRefreshing());
        // A third refresh sends nothing and shows no spinner, so the request count stays at 3:
        // page load, failure, success.
        refresh.onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void tapOpensEssayThatMovesThroughList_backCloses() throws Exception {
        WriteListNewActivity a = openToday();
        ListView lv = a.findViewById(R.id.lv_writelist);
        // Tapping row 1 stores index 1 in the ContentCycleHelp singleton, which
        // ContentCycleActivity reads to pick the essay shown.
        shadowOf(lv).performItemClick(1);
        Intent it = next(a);
        assertEquals(ContentCycleActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(0, it.getIntExtra("CNTTYPE", -1));
        assertEquals(1, ContentCycleHelp.Instance().getCurWriteIndex());
        Map<?, ?> second = (Map<?, ?>) lv.getAdapter().getItem(1), first = (Map<?, ?>) lv.getAdapter().getItem(0);
        // One body for the second essay on open and one for the first after stepping back.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("第二篇的正文"));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("第一篇的正文"));
        ContentCycleActivity c = Robolectric.buildActivity(ContentCycleActivity.class, it).setup().get();
        assertEquals(second.get("title"), text(c, R.id.tv_title));
        waitUntil(() -> text(c, R.id.tv_content).equals("第二篇的正文"));
        // Skips the page-load request; the essay is then fetched at its subtype path, such as
        // essay/2.txt, under the server root.
        server.takeRequest();
        assertEquals("/" + second.get("filelink"), server.takeRequest().getPath());
        // The second essay is the last, so next leaves the title unchanged rather than wrapping.
        c.findViewById(R.id.btn_next).performClick();
        assertEquals(second.get("title"), text(c, R.id.tv_title));
        c.findViewById(R.id.btn_prev).performClick();
        assertEquals(first.get("title"), text(c, R.id.tv_title));
        waitUntil(() -> text(c, R.id.tv_content).equals("第一篇的正文"));
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchListAsksForGradeUnitTypeAndKeyword() throws Exception {
        serve(rec("我的妈妈", "三年级上册", "essay/5.txt"));
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WriteListActivity.class).putExtra("key_grade", "三年级上册")
                .putExtra("key_show", "第一单元").putExtra("search_type", "写人").putExtra("key_search", "妈妈");
        // WriteListActivity is opened through the same helper as the base list screen, with grade,
        // unit, type and keyword extras.
        WriteListNewActivity a = open(WriteListActivity.class, it);
        RecordedRequest r = server.takeRequest();
        // The search goes to get_writelist.asp with unit, type, grade and key as query parameters;
        // the title becomes the unit name plus 作文.
        assertEquals("/get_writelist.asp", r.getRequestUrl().encodedPath());
        assertEquals("第一单元", r.getRequestUrl().queryParameter("unit"));
        assertEquals("写人", r.getRequestUrl().queryParameter("type"));
        assertEquals("三年级上册", r.getRequestUrl().queryParameter("grade"));
        assertEquals("妈妈", r.getRequestUrl().queryParameter("key"));
        assertEquals("第一单元作文", text(a, R.id.tv_title_info));
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_writelist)).getAdapter().getCount());
    }
}
