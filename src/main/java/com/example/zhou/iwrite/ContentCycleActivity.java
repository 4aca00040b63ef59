/*
 * Shows one essay from the list and index handed over through ContentCycleHelp, and the prev/next
 * buttons step through that same list. Title, grade and word count come straight from the list
 * entry. The body text is downloaded on a background thread and posted back to the UI thread.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 阅读列表中的一篇作文，上一篇/下一篇在同一列表中移动
public class ContentCycleActivity extends AppCompatActivity implements View.OnClickListener
{
    private TextView tv_title, tv_info, tv_content;
    private ArrayList<Map<String, String>> mlst_WriteList;
    private int mi_curIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        tv_title = findViewById(R.id.tv_title);
        tv_info = findViewById(R.id.tv_info);
        tv_content = findViewById(R.id.tv_content);
        findViewById(R.id.btn_prev).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        // Read once at creation. A null list or an out-of-range index leaves the screen unfilled,
        // because showWrite returns early.
        mlst_WriteList = ContentCycleHelp.Instance().getWriteListData();
        mi_curIndex = ContentCycleHelp.Instance().getCurWriteIndex();
        showWrite();
    }

    @Override
    public void onClick(View view)
    {
        // Any view other than the previous button counts as next. A step past either end is
        // ignored: index 0 with prev gives -1, and nothing changes.
        int iNewIndex = mi_curIndex + (view.getId() == R.id.btn_prev ? -1 : 1);
        if (mlst_WriteList != null && iNewIndex >= 0 && iNewIndex < mlst_WriteList.size())
        {
            mi_curIndex = iNewIndex;
            showWrite();
        }
    }

    private void showWrite()
    {
        if (mlst_WriteList == null || mi_curIndex < 0 || mi_curIndex >= mlst_WriteList.size())
            return;
        final Map<String, String> item = mlst_WriteList.get(mi_curIndex);
        // Captures the index at request time and compares it on the UI thread, so a slow reply for
        // an essay the user has already left does not replace the text now on screen.
        final int iIndex = mi_curIndex;
        tv_title.setText(item.get("title"));
        tv_info.setText(item.get("grade") + "  " + item.get("wordnum"));
        tv_content.setText("加载中...");
        // filelink is relative to the server base address taken from resources.
        final String strUrl = getResources().getString(R.string.ip_address_active) + item.get("filelink");
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String strText;
                try (Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute())
                {
                    // A non-2xx reply shows its status code; timeouts and network errors fall
                    // through to the catch.
                    strText = response.isSuccessful() ? response.body().string() : "加载失败：" + response.code();
                }
                catch (Exception e)
                {
                    strText = "加载失败：服务器没有响应";
                }
                final String strShow = strText;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (iIndex == mi_curIndex)
                            tv_content.setText(strShow);
                    }
                });
            }
        }.start();
    }
}
