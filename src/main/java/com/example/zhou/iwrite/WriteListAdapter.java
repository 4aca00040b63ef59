/*
 * Adapts a list of essay maps to two-line rows: the title on the first line, and the grade and
 * word count on the second. The list is held by reference, so changes made to it show after
 * notifyDataSetChanged.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class WriteListAdapter extends BaseAdapter
{
    private final Context mContext;
    private final List<Map<String, String>> mlst_Data;

    public WriteListAdapter(Context context, List<Map<String, String>> list)
    {
        mContext = context;
        mlst_Data = list;
    }

    @Override
    public int getCount()
    {
        return mlst_Data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mlst_Data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates a row only when no recycled view is passed in; a recycled row is simply
        // refilled.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        Map<String, String> item = mlst_Data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.get("title"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.get("grade") + "  " + item.get("wordnum"));
        return convertView;
    }
}
