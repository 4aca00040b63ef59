/*
 * Builds the list query URL from the grade, unit, type and search extras. It puts the URL and the
 * unit into the intent under UnitHelper's keys, then hands over to WriteListNewActivity.onCreate.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

// 按年级、单元、类型和关键字查找的作文列表：列表、刷新与点击都沿用 WriteListNewActivity
public class WriteListActivity extends WriteListNewActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        Intent it = getIntent();
        Resources res = getResources();
        String unit = it.getStringExtra(res.getString(R.string.key_show));
        // appendQueryParameter encodes each value, so Chinese grade names and spaces in the search
        // text are kept intact in the URL.
        String url = Uri.parse(res.getString(R.string.get_writelist_asp)).buildUpon()
                .appendQueryParameter("grade", it.getStringExtra(res.getString(R.string.key_grade)))
                .appendQueryParameter("unit", unit)
                .appendQueryParameter("type", it.getStringExtra(res.getString(R.string.search_type)))
                .appendQueryParameter("key", it.getStringExtra(res.getString(R.string.key_search)))
                .build().toString();
        // Set before super.onCreate, so they are already in the intent when the parent's creation
        // runs.
        it.putExtra(UnitHelper.FILE_KEY_NAME, url);
        it.putExtra(UnitHelper.TYPE_KEY_NAME, unit);
        super.onCreate(savedInstanceState);
    }
}
