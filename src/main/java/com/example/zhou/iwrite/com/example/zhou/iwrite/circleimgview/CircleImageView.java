/*
 * Subclass with only the two-argument constructor, which is the one used when the view is inflated
 * from XML. Drawing is left to the library class.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview;

import android.content.Context;
import android.util.AttributeSet;

// 圆形头像，由 de.hdodenhof.circleimageview 绘制
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView
{
    public CircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
