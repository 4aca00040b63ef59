/*
 * Opens the local database and closes it at once, so the file and its localuser table exist. It
 * then stops itself, and START_NOT_STICKY means the system will not restart it if it is killed.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// 获得存储权限后创建本地数据库
public class InitLocalDbService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        CacheInfoMgr.Instance().openLocalDb(this).close();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
