package com.example.zhou.iwrite;

import android.app.Application;

public class WriteApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs when the process starts, before any activity.
        CacheInfoMgr.Instance().init(this);   // 配置文件需要应用的上下文
    }
}
