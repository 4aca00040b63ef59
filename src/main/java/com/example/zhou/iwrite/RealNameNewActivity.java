/*
 * Binds a phone number to the current user. The number is checked locally, then posted on a
 * background thread together with the stored user ID and today's day number. The save button stays
 * disabled while the request runs. A reply containing success records the day in the config,
 * stores the number through CacheInfoMgr and closes the screen. Any other reply is shown after a
 * failure prefix.
 */
package com.example.zhou.iwrite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 实名（手机号）绑定
public class RealNameNewActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText et_realname;
    private Button   btn_save;
    private TextView tv_result;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realname);
        et_realname = findViewById(R.id.et_realname);
        btn_save = findViewById(R.id.btn_save);
        tv_result = findViewById(R.id.tv_result);
        // Prefills the field from the realname extra; if the extra is absent the field is empty.
        et_realname.setText(getIntent().getStringExtra("realname"));
        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        final String strPhone = et_realname.getText().toString().trim();
        // The check runs before anything is sent, so a number that fails it never reaches the
        // server.
        if (!PhoneInfo.checkTel(strPhone))
        {
            tv_result.setText("请输入正确的手机号码！");
            return;
        }
        Resources resource = getResources();
        final SharedPreferences config = CacheInfoMgr.getConfig(this);
        final String strDateKey = resource.getString(R.string.set_realname_day);
        // Computed once here and used both in the request and in the saved date, so the two agree
        // even if midnight passes while the request is running.
        final long lCurDay = CacheInfoMgr.getCurDateDay();
        final FormBody body = new FormBody.Builder().add("username", config.getString(resource.getString(R.string.user_key), ""))
                .add("realname", strPhone).add("realday", "" + lCurDay).build();
        final String strSaveAsp = resource.getString(R.string.save_realname_asp);
        // Stays disabled until the reply is handled, so a second tap cannot send a second request.
        btn_save.setEnabled(false);
        tv_result.setText("正在处理...");
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String strResult;
                try (Response response = client.newCall(new Request.Builder().post(body).url(strSaveAsp).build()).execute())
                {
                    strResult = response.isSuccessful() ? response.body().string().trim() : "服务器没有响应";
                }
                catch (Exception e)
                {
                    strResult = "服务器没有响应";
                }
                final String strShow = strResult;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btn_save.setEnabled(true);
                        // Matches by substring, so any reply that contains success counts as
                        // accepted.
                        if (strShow.contains("success"))
                        {
                            config.edit().putLong(strDateKey, lCurDay).apply();
                            CacheInfoMgr.Instance().setServRealName(strPhone);
                            finish();
                        }
                        else
                            tv_result.setText("绑定失败：" + strShow);
                    }
                });
            }
        }.start();
    }
}
