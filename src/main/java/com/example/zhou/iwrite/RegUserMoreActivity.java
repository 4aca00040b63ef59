/*
 * Builds a single padded text view that lists the stored user ID, nickname, grade, signature,
 * score and bound phone. All of them come from the local config, with empty or zero defaults.
 */
package com.example.zhou.iwrite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

// 显示本地配置中的注册资料
public class RegUserMoreActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Resources resource = getResources();
        SharedPreferences config = CacheInfoMgr.getConfig(this);
        String[] grades = resource.getStringArray(R.array.grade_items);
        TextView tv_info = new TextView(this);
        tv_info.setPadding(32, 32, 32, 32);
        tv_info.setText("用户ID：" + config.getString(resource.getString(R.string.user_key), "")
                + "\n用户名：" + config.getString(resource.getString(R.string.net_name), "")
                + "\n年级：" + grades[config.getInt(resource.getString(R.string.user_grade), 0)]
                + "\n个人签名：" + config.getString(resource.getString(R.string.user_tag), "")
                + "\n积分：" + config.getInt(resource.getString(R.string.user_score_key), 0)
                + "\n绑定手机：" + CacheInfoMgr.Instance().getServRealName());
        setContentView(tv_info);
    }
}
