/*
 * Builder-style toast whose view is a plain TextView. Short creates the toast and its view,
 * setToastBackground colors that view, and show displays it. Short must be called first, because
 * the other two use the fields it sets.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil
{
    private Toast    mToast;
    private TextView mTextView;

    public ToastUtil Short(Context context, CharSequence text)
    {
        mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        mTextView = new TextView(context);
        mTextView.setText(text);
        mToast.setView(mTextView);
        return this;
    }

    public ToastUtil setToastBackground(int textColor, int background)
    {
        mTextView.setTextColor(textColor);
        mTextView.setBackgroundResource(background);
        return this;
    }

    public void show()
    {
        mToast.show();
    }
}
