package com.example.zhou.iwrite.ScoreShop;

import android.content.Context;

import com.example.zhou.iwrite.R;

public class ScoreShopUtil
{
    // 赠送积分与账号一致
    public static void fixAnswerScore(Context context, int score)
    {
        // Overwrites the user's score in the same config file that CacheInfoMgr.getConfig opens,
        // since both use the config_file resource name.
        context.getSharedPreferences(context.getString(R.string.config_file), Context.MODE_PRIVATE).edit()
               .putInt(context.getString(R.string.user_score_key), score).apply();
    }
}
