/*
 * Process-wide holder that carries the essay list and the chosen index from the list screen to
 * ContentCycleActivity, which reads both in onCreate.
 */
package com.example.zhou.iwrite;

import java.util.ArrayList;
import java.util.Map;

// 作文列表与当前序号，由列表界面交给阅读界面
public class ContentCycleHelp
{
    private static final ContentCycleHelp mInstance = new ContentCycleHelp();
    private ArrayList<Map<String, String>> mlst_writeList;
    /**
     * -1 means no entry has been chosen yet.
     */
    private int mi_curIndex = -1;

    public static ContentCycleHelp Instance()
    {
        return mInstance;
    }

    public ArrayList<Map<String, String>> getWriteListData()
    {
        return mlst_writeList;
    }

    public void setWriteListData(ArrayList<Map<String, String>> list)
    {
        mlst_writeList = list;
    }

    public int getCurWriteIndex()
    {
        return mi_curIndex;
    }

    public void setCurWriteIndex(int index)
    {
        mi_curIndex = index;
    }
}
