/*
 * Robolectric tests for the account-change screen. Each test queues replies with serve and reads
 * the requests the screen made through server.takeRequest. They cover the phone lookup, refusal to
 * switch to the account already in use, and the SMS-code flow. The code goes to the found
 * account's phone, and a third request is refused. The right code copies the found account into
 * the config and the local database.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import okhttp3.HttpUrl;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ChangeUserTest extends TestSupport {
    /**
     * Lookup reply in the key=value; record format. The tests expect its netname, grade,
     * givescore, newdays, valid and cantalk fields to end up in the config.
     */
    static final String FOUND = "successfull;username=u2;netname=小红;grade=五年级下册;givescore=800;newdays=12;valid=1;cantalk=0;";
    /**
     * JUnit makes a new test instance for each test, so each test starts from a freshly set-up
     * activity.
     */
    final ChangeUserActivity a = Robolectric.buildActivity(ChangeUserActivity.class).setup().get();

    /**
     * Types a number and taps find, waits until the find button is enabled again, then returns the
     * result text.
     */
    private String find(String phone) {
        ((EditText) a.findViewById(R.id.et_phonenumber)).setText(phone);
        a.findViewById(R.id.btn_finduser).performClick();
        waitUntil(() -> a.findViewById(R.id.btn_finduser).isEnabled());
        return text(a, R.id.tv_result);
    }

    /**
     * Taps change, answers the dialog with its negative button, and returns the URL of the next
     * request the server received.
     */
    private HttpUrl sendSms() throws Exception {
        a.findViewById(R.id.btn_changeuser).performClick();
        clickNegative();
        return server.takeRequest().getRequestUrl();
    }

    private static void clickNegative() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets work posted by the click run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long sent() {
        // Counts log lines under this tag that contain 成功, so each successful send adds one.
        return ShadowLog.getLogsForTag("zlq-sendsms:").stream().filter(l -> l.msg.contains("成功")).count();
    }

    @Test
    public void findByPhone_wrongNumberNoAnswerNotFoundAndFound() throws Exception {
        ((EditText) a.findViewById(R.id.et_phonenumber)).setText("2380013800");
        a.findViewById(R.id.btn_finduser).performClick();
        assertEquals("请输入正确的手机号码！", text(a, R.id.tv_result));
        assertEquals("获取用户系统信息失败！", find("13800138000"));
        serve("没有找到绑定该手机号的用户", FOUND);
        assertEquals("没有找到绑定该手机号的用户", find("13800138000"));
        // A not-found reply must leave the change button disabled.
        assertFalse(a.findViewById(R.id.btn_changeuser).isEnabled());
        assertEquals("(successfull!)用户名：小红；年级：五年级下册；历史获赠积分：800", find("13800138001"));
        // Skips the lookup request of the successful find; the request after it must go to
        // save_findrealuser.asp with the found phone as realname.
        server.takeRequest();
        assertEquals("/save_findrealuser.asp?realname=13800138001", server.takeRequest().getPath());
        assertTrue(a.findViewById(R.id.btn_changeuser).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_info).getVisibility());
    }

    @Test
    public void sameAccountIsRefused() throws Exception {
        serve(FOUND);
        // Stores u2, the username in FOUND, as the current user, so the change must be refused.
        config().edit().putString("user_key", "u2").commit();
        find("13800138001");
        a.findViewById(R.id.btn_changeuser).performClick();
        assertEquals("亲，您要更换的账户和您当前账户一样，无需更换的！", text(a, R.id.tv_result));
    }

    @Test
    public void codeGoesToFoundPhoneTwiceAtMost_rightCodeSwitchesAccount() throws Exception {
        // Queues one lookup reply and two gateway replies, one for each code request that gets
        // through.
        serve(FOUND, "<Code>OK</Code>", "<Code>OK</Code>");
        config().edit().putString("user_key", "u1").putInt("user_score", 500).commit();
        find("13800138001");
        server.takeRequest();
        ((EditText) a.findViewById(R.id.et_phonenumber)).setText("13900139000");
        HttpUrl sms = sendSms();
        assertEquals("/sms.asp", sms.encodedPath());
        assertEquals("13800138001", sms.queryParameter("mobile"));
        // The button is disabled right after a send and is enabled again only after 61 seconds of
        // main-looper time.
        assertFalse(a.findViewById(R.id.btn_changeuser).isEnabled());
        waitUntil(() -> sent() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(a.findViewById(R.id.btn_changeuser).isEnabled());
        String code = sendSms().queryParameter("content");
        waitUntil(() -> sent() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        a.findViewById(R.id.btn_changeuser).performClick();
        clickNegative();
        // The third request is refused with a toast instead of reaching the server.
        assertEquals("请勿频繁多次请求验证码！", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_code)).setText("x" + code);
        assertEquals("u1", config().getString("user_key", ""));
        ((EditText) a.findViewById(R.id.et_code)).setText(code);
        assertEquals("u2", config().getString("user_key", ""));
        assertEquals("小红", config().getString("net_name", ""));
        // The grade text is expected to become index 5 and newdays 12 to become user_sign 12,
        // while the score 800 replaces the earlier 500.
        assertEquals(5, config().getInt("user_grade", 0));
        assertEquals(12, config().getInt("user_sign", 0));
        // The stored encoded ID must equal u2 encoded with the stored key.
        assertEquals(Utils.createEncryptString("u2", config().getInt("spec_code", 0)), config().getString("spec_userid", ""));
        assertEquals("1", config().getString("user_valid", ""));
        assertEquals("0", config().getString("can_talk", ""));
        assertEquals(800, config().getInt("user_score", 0));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CacheInfoMgr.Instance().getSystemDBFilePath(RuntimeEnvironment.getApplication(), "localuser.db"), null, 0);
        Cursor c = db.rawQuery("SELECT userid FROM localuser", null);
        // The local table must hold exactly one row, u2.
        assertTrue(c.moveToFirst() && c.getString(0).equals("u2") && c.getCount() == 1);
        db.close();
        assertEquals("亲，已经成功更换账号，请继续使用！", dialogMessage());
        clickNegative();
        // Closing the success dialog finishes the screen.
        assertTrue(a.isFinishing());
    }
}
