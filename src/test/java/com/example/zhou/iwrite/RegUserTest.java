package com.example.zhou.iwrite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegUserTest extends TestSupport {
    static final String READ = "android.permission.READ_EXTERNAL_STORAGE", WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    final Application app = RuntimeEnvironment.getApplication();
    final long today = CacheInfoMgr.getCurDateDay();

    private RegUserActivity open(String userId, String servRealName) {
        Intent it = new Intent(app, RegUserActivity.class).putExtra("userid", userId).putExtra("serrealname", servRealName);
        return Robolectric.buildActivity(RegUserActivity.class, it).setup().get();
    }

    private RegUserActivity registered() {
        return registered("u1");
    }

    private RegUserActivity registered(String userId) {
        config().edit().putString("user_key", userId).putString("net_name", "小明").putInt("user_grade", 3).commit();
        return open(userId, "");
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private String save(RegUserActivity a) {
        a.findViewById(R.id.btn_save_reguser).performClick();
        waitUntil(() -> !text(a, R.id.tv_result).equals("正在处理..."));
        return text(a, R.id.tv_result);
    }

    @Test
    public void opensWithSavedProfileAndServerAvatar() throws Exception {
        serve();
        RegUserActivity a = registered("u9");   // Glide keeps jobs of other tests' avatar URLs
        assertEquals("小明", text(a, R.id.et_net_name));
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_user_grade)).getSelectedItemPosition());
        assertEquals(CacheInfoMgr.Instance().getUserTag(), text(a, R.id.et_user_tag));
        waitUntil(() -> server.getRequestCount() > 0);
        assertEquals("/userimg/u9.jpg", server.takeRequest().getPath());
    }

    @Test
    public void saveRefusesEmptyNameLongTagAndFifthAccount() {
        RegUserActivity a = open("", "");
        a.findViewById(R.id.btn_save_reguser).performClick();
        assertEquals("请填写用户名(必填)", dialogMessage());
        type(a, R.id.et_net_name, "小明");
        type(a, R.id.et_user_tag, "一二三四五六七八九十一二三四五六七八九十一");
        a.findViewById(R.id.btn_save_reguser).performClick();
        assertEquals("个人签名不可以超20个字哟~", dialogMessage());
        type(a, R.id.et_user_tag, "爱写作");
        config().edit().putInt("new_user_tms", 4).commit();
        a.findViewById(R.id.btn_save_reguser).performClick();
        assertEquals("不可以多次创建新账号哟~", dialogMessage());
        assertEquals("", text(a, R.id.tv_result));
    }

    @Test
    public void firstSaveRegistersWithPointsLaterSaveGivesNone() throws Exception {
        serve("success", "ok success");
        shadowOf(app).grantPermissions(READ, WRITE);
        RegUserActivity a = open("", "");
        type(a, R.id.et_net_name, "小明");
        type(a, R.id.et_user_tag, "爱写作");
        ((Spinner) a.findViewById(R.id.spinner_user_grade)).setSelection(2);
        assertEquals("已提交，待系统审核...", save(a));
        RecordedRequest r = server.takeRequest();
        assertEquals("/save_reguser.asp", r.getPath());
        String userId = config().getString("user_key", "");
        assertFalse(userId.isEmpty());
        assertTrue(r.getBody().readUtf8().startsWith("username=" + userId + "&netname=%E5%B0%8F%E6%98%8E&usertag=%E7%88%B1%E5%86%99%E4%BD%9C&grade=%E5%9B%9B%E5%B9%B4%E7%BA%A7%E4%B8%8A%E5%86%8C&score=500"));
        assertEquals("   赠送积分 500    ", ShadowToast.getTextOfLatestToast());
        assertEquals(500, config().getInt("user_score", 0));
        assertEquals(1, config().getInt("new_user_tms", 0));
        assertEquals("小明", config().getString("net_name", ""));
        assertEquals(2, config().getInt("user_grade", 0));
        assertEquals("爱写作", config().getString("user_tag", ""));
        save(a);
        assertEquals(500, config().getInt("user_score", 0));
        assertEquals(1, config().getInt("new_user_tms", 0));
    }

    @Test
    public void saveFailureShowsAnswerOrNoResponse() throws Exception {
        serve("error:busy");
        server.enqueue(new MockResponse().setResponseCode(500));
        shadowOf(app).grantPermissions(READ, WRITE);
        RegUserActivity a = registered();
        assertEquals("保存失败：error:busy", save(a));
        assertEquals("保存失败：服务器没有响应", save(a));
        assertEquals(0, config().getInt("user_score", 0));
    }

    @Test
    public void avatarAsksForStorageOnceAndStartsLocalDb() {
        RegUserActivity a = registered();
        a.findViewById(R.id.iv_user_img).performClick();
        assertEquals("我们需要申请您的存储权限，用于完成头像的设置！", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_showtip)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{READ, WRITE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, config().getInt("done_request_priv", 0));
        a.onRequestPermissionsResult(1024, new String[]{READ, WRITE}, new int[]{0, 0});
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(InitLocalDbService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(InitLocalDbService.class, service).create().startCommand(0, 1);
        assertTrue(new File(CacheInfoMgr.Instance().getSystemDBFilePath(app, "localuser.db")).exists());
        a.findViewById(R.id.iv_user_img).performClick();
        assertEquals(UploadPhotoActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void avatarNeedsRegistrationAndFiveDays() {
        config().edit().putInt("done_request_priv", 1).commit();
        RegUserActivity a = open("", "");
        type(a, R.id.et_net_name, "小明");
        a.findViewById(R.id.iv_user_img).performClick();
        assertEquals("请先保存用户基本信息！", dialogMessage());
        a = registered();
        config().edit().putLong("set_userimg_day", today - 2).commit();
        a.findViewById(R.id.iv_user_img).performClick();
        assertEquals("亲，5天内只可以修改一次头像哟！您还需等待 3 天", dialogMessage());
        config().edit().putLong("set_userimg_day", today - 5).commit();
        a.findViewById(R.id.iv_user_img).performClick();
        Intent it = next(a);
        assertEquals(UploadPhotoActivity.class.getName(), it.getComponent().getClassName());
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("result", "ok"));
        assertEquals(today, config().getLong("set_userimg_day", 0));
    }

    @Test
    public void uploadPhotoKeepsAndUploadsPickedImage() throws Exception {
        serve("success");
        shadowOf(app).grantPermissions(READ, WRITE);
        config().edit().putString("user_key", "u1").commit();
        File picked = File.createTempFile("pick", ".jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        UploadPhotoActivity u = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        Intent pick = next(u);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(u::isFinishing);
        assertEquals("ok", shadowOf(u).getResultIntent().getStringExtra("result"));
        File kept = new File(CacheInfoMgr.Instance().getSystemDBFilePath(u, "userphoto.jpg"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(kept.toPath()));
        RecordedRequest r = server.takeRequest();
        assertEquals("/upload_userimg.asp", r.getPath());
        String body = r.getBody().readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"username\"") && body.contains("u1") && body.contains("\u0001\u0002\u0003\u0004"));
        UploadPhotoActivity cancelled = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        shadowOf(cancelled).receiveResult(next(cancelled), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void moreShowsRealNameInfo() {
        RegUserActivity a = registered();
        a.findViewById(R.id.btn_more).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_idinfo).getVisibility());
    }

    @Test
    public void bindingWaitsThirtyDaysAndOpensScreenByBoundPhone() {
        config().edit().putLong("set_realname_day", today).commit();
        RegUserActivity a = registered();
        a.findViewById(R.id.ibtn_id_add).performClick();
        assertEquals(RealNameNewActivity.class.getName(), next(a).getComponent().getClassName());
        CacheInfoMgr.Instance().setServRealName("13800138000");
        config().edit().putLong("set_realname_day", today - 10).commit();
        a = open("u1", "13800138000");
        a.findViewById(R.id.ibtn_id_add).performClick();
        assertEquals("亲，30天内只可以重新绑定一次哟！您还需等待 20 天！", dialogMessage());
        config().edit().putLong("set_realname_day", today - 30).commit();
        a.findViewById(R.id.ibtn_id_add).performClick();
        Intent it = next(a);
        assertEquals(RealNameActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("13800138000", it.getStringExtra("realname"));
    }

    @Test
    public void bindingSavesPhoneOnServerAndRecordsDay() throws Exception {
        serve("error:bad request", "success");
        config().edit().putString("user_key", "u1").commit();
        RealNameNewActivity r = Robolectric.buildActivity(RealNameNewActivity.class,
                new Intent(app, RealNameNewActivity.class).putExtra("realname", "1380013800")).setup().get();
        r.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入正确的手机号码！", text(r, R.id.tv_result));
        type(r, R.id.et_realname, "13800138000");
        r.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> text(r, R.id.tv_result).equals("绑定失败：error:bad request"));
        r.findViewById(R.id.btn_save).performClick();
        waitUntil(r::isFinishing);
        server.takeRequest();
        assertEquals("username=u1&realname=13800138000&realday=" + today, server.takeRequest().getBody().readUtf8());
        assertEquals(today, config().getLong("set_realname_day", 0));
        assertEquals("13800138000", CacheInfoMgr.Instance().getServRealName());
    }

    @Test
    public void regMoreOpensRegistrationData() {
        config().edit().putString("user_tag", "爱写作").putInt("user_score", 500).commit();
        RegUserActivity a = registered();
        a.findViewById(R.id.btn_regmore).performClick();
        Intent it = next(a);
        assertEquals(RegUserMoreActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(a.isFinishing());
        Activity more = Robolectric.buildActivity(RegUserMoreActivity.class, it).setup().get();
        String shown = ((android.widget.TextView) ((android.view.ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertEquals("用户ID：u1\n用户名：小明\n年级：四年级下册\n个人签名：爱写作\n积分：500\n绑定手机：", shown);
    }
}
