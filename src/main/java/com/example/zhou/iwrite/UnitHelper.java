/*
 * Resolves a grade-term label to its per-unit image ids, its unit count and the text of its raw
 * unit resource, and launches list screens from that data. The image, unit-info and count lookups
 * each compare the label by exact string match against the same fourteen labels and fall back to a
 * default when nothing matches. The two showWriteList overloads pass grade, unit, type and search
 * text as extras to WriteListActivity; the index overload first turns the unit index into its
 * string through an array resource. showWritelistbyType keeps a per-type position in
 * SharedPreferences that advances at most once per day, and opens WriteListNewActivity on an html
 * path built from that position.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UnitHelper
{
    /**
     * Extra keys read by WriteListNewActivity: TYPE_KEY_NAME carries the caller's keyName, and
     * FILE_KEY_NAME carries the built html path.
     */
    public static final String TYPE_KEY_NAME = "Type_Name";
    public static final String FILE_KEY_NAME = "File_Name";

    /**
     * One table per grade label, indexed by unit. The first seven tables hold 8 ids and the last
     * seven hold 6, which matches the counts getGradeUnitCount returns for the same labels.
     */
    private static final int[] GIMG30 = { R.drawable.c301, R.drawable.c302, R.drawable.c303, R.drawable.c304, R.drawable.c305, R.drawable.c306, R.drawable.c307, R.drawable.c308 };
    private static final int[] GIMG31 = { R.drawable.c311, R.drawable.c312, R.drawable.c313, R.drawable.c314, R.drawable.c315, R.drawable.c316, R.drawable.c317, R.drawable.c318 };
    private static final int[] GIMG40 = { R.drawable.c401, R.drawable.c402, R.drawable.c403, R.drawable.c404, R.drawable.c405, R.drawable.c406, R.drawable.c407, R.drawable.c408 };
    private static final int[] GIMG41 = { R.drawable.c411, R.drawable.c412, R.drawable.c413, R.drawable.c414, R.drawable.c415, R.drawable.c416, R.drawable.c417, R.drawable.c418 };
    private static final int[] GIMG50 = { R.drawable.c501, R.drawable.c502, R.drawable.c503, R.drawable.c504, R.drawable.c505, R.drawable.c506, R.drawable.c507, R.drawable.c508 };
    private static final int[] GIMG51 = { R.drawable.c511, R.drawable.c512, R.drawable.c513, R.drawable.c514, R.drawable.c515, R.drawable.c516, R.drawable.c517, R.drawable.c518 };
    private static final int[] GIMG60 = { R.drawable.c601, R.drawable.c602, R.drawable.c603, R.drawable.c604, R.drawable.c605, R.drawable.c606, R.drawable.c607, R.drawable.c608 };
    private static final int[] GIMG61 = { R.drawable.c611, R.drawable.c612, R.drawable.c613, R.drawable.c614, R.drawable.c615, R.drawable.c616 };
    private static final int[] GIMG70 = { R.drawable.c701, R.drawable.c702, R.drawable.c703, R.drawable.c704, R.drawable.c705, R.drawable.c706 };
    private static final int[] GIMG71 = { R.drawable.c711, R.drawable.c712, R.drawable.c713, R.drawable.c714, R.drawable.c715, R.drawable.c716 };
    private static final int[] GIMG80 = { R.drawable.c801, R.drawable.c802, R.drawable.c803, R.drawable.c804, R.drawable.c805, R.drawable.c806 };
    private static final int[] GIMG81 = { R.drawable.c811, R.drawable.c812, R.drawable.c813, R.drawable.c814, R.drawable.c815, R.drawable.c816 };
    private static final int[] GIMG90 = { R.drawable.c901, R.drawable.c902, R.drawable.c903, R.drawable.c904, R.drawable.c905, R.drawable.c906 };
    private static final int[] GIMG91 = { R.drawable.c911, R.drawable.c912, R.drawable.c913, R.drawable.c914, R.drawable.c915, R.drawable.c916 };

    /**
     * The result starts as GIMG30[0] and is replaced only when the label matches and the index
     * lies inside that label's table. A null or empty label, an unknown label or an out-of-range
     * index all return GIMG30[0]. For example, "六年级下册" with index 7 falls back, because GIMG61 has
     * only 6 entries.
     */
    public static int getDanyuanImageId(final String grade, int unitIndex)
    {
        int imageId = GIMG30[0];
        if (null == grade || grade.length() <= 0)
            return imageId;

        if(grade.equals("三年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG30.length)
                imageId = GIMG30[unitIndex];
        }
        else if(grade.equals("三年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG31.length)
                imageId = GIMG31[unitIndex];
        }
        else if(grade.equals("四年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG40.length)
                imageId = GIMG40[unitIndex];
        }
        else if(grade.equals("四年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG41.length)
                imageId = GIMG41[unitIndex];
        }
        else if(grade.equals("五年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG50.length)
                imageId = GIMG50[unitIndex];
        }
        else if(grade.equals("五年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG51.length)
                imageId = GIMG51[unitIndex];
        }
        else if(grade.equals("六年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG60.length)
                imageId = GIMG60[unitIndex];
        }
        else if(grade.equals("六年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG61.length)
                imageId = GIMG61[unitIndex];
        }
        else if(grade.equals("七年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG70.length)
                imageId = GIMG70[unitIndex];
        }
        else if(grade.equals("七年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG71.length)
                imageId = GIMG71[unitIndex];
        }
        else if(grade.equals("八年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG80.length)
                imageId = GIMG80[unitIndex];
        }
        else if(grade.equals("八年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG81.length)
                imageId = GIMG81[unitIndex];
        }
        else if(grade.equals("九年级上册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG90.length)
                imageId = GIMG90[unitIndex];
        }
        else if(grade.equals("九年级下册"))
        {
            if (unitIndex >= 0 && unitIndex < GIMG91.length)
                imageId = GIMG91[unitIndex];
        }

        return imageId;
    }

    /**
     * Returns "" only when context is null or grade is null or empty. An unrecognised label is not
     * rejected; it reads unit30 through the default set just below.
     */
    public static String getGradeUnitInfo(Context context, final String grade)
    {
        if (null == context || null == grade || grade.length() <= 0)
            return "";

        int gradeResId = R.raw.unit30;
        if(grade.equals("三年级上册"))
            gradeResId = R.raw.unit30;
        else if(grade.equals("三年级下册"))
            gradeResId = R.raw.unit31;
        else if(grade.equals("四年级上册"))
            gradeResId = R.raw.unit40;
        else if(grade.equals("四年级下册"))
            gradeResId = R.raw.unit41;
        else if(grade.equals("五年级上册"))
            gradeResId = R.raw.unit50;
        else if(grade.equals("五年级下册"))
            gradeResId = R.raw.unit51;
        else if(grade.equals("六年级上册"))
            gradeResId = R.raw.unit60;
        else if(grade.equals("六年级下册"))
            gradeResId = R.raw.unit61;
        else if(grade.equals("七年级上册"))
            gradeResId = R.raw.unit70;
        else if(grade.equals("七年级下册"))
            gradeResId = R.raw.unit71;
        else if(grade.equals("八年级上册"))
            gradeResId = R.raw.unit80;
        else if(grade.equals("八年级下册"))
            gradeResId = R.raw.unit81;
        else if(grade.equals("九年级上册"))
            gradeResId = R.raw.unit90;
        else if(grade.equals("九年级下册"))
            gradeResId = R.raw.unit91;

        final StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined with no separator, so line breaks in the raw file are lost; the
        // readers are closed when the try ends.
        try (final InputStreamReader inputStreamReader = new InputStreamReader(context.getResources().openRawResource(gradeResId));
             final BufferedReader bufReader = new BufferedReader(inputStreamReader))
        {
            String line;
            while ((line = bufReader.readLine()) != null)
            {
                stringBuilder.append(line);
            }
        }
        catch (Exception e)
        {
            // The exception is printed and not rethrown, so a read that fails partway returns the
            // lines appended before the failure, or "" if none were read.
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Null and unknown labels get 6. An empty label matches nothing and also gets 6, so callers
     * cannot tell a bad label from a 6-unit term.
     */
    public static int getGradeUnitCount(final String grade)
    {
        if (null == grade) return 6;

        if(grade.equals("三年级上册")
            || grade.equals("三年级下册")
            || grade.equals("四年级上册")
            || grade.equals("四年级下册")
            || grade.equals("五年级上册")
            || grade.equals("五年级下册")
            || grade.equals("六年级上册"))
            return 8;
        else if(grade.equals("六年级下册")
            || grade.equals("七年级上册")
            || grade.equals("七年级下册")
            || grade.equals("八年级上册")
            || grade.equals("八年级下册")
            || grade.equals("九年级上册")
            || grade.equals("九年级下册"))
            return 6;

        // Reached for any label outside both lists.
        return 6;
    }

    /**
     * If unitIndex lies outside unit_items, the call does nothing and reports no error.
     * searchInput is not null-checked and is passed through as is.
     */
    public static void showWriteList(Context context, final String grade, int unitIndex, final String type, final String searchInput)
    {
        if (null == context || null == grade || null == type)
            return;

        final String[] unitItems = context.getResources().getStringArray(R.array.unit_items);
        if (unitIndex >= 0 && unitIndex < unitItems.length)
            showWriteList(context, grade, unitItems[unitIndex], type, searchInput);
    }

    public static void showWriteList(Context context, final String grade, final String unitStr, final String type, final String searchInput)
    {
        if (null == context || null == grade || null == unitStr || null == type)
            return;

        // replace removes every occurrence of the literal, not only a suffix, and an empty result
        // is still sent.
        String gradeTmp = grade.replace("作文", "");
        String unitTmp = unitStr.replace("作文", "");

        Intent intent = new Intent(context, WriteListActivity.class);
        // The extra keys are looked up from string resources, so the receiving activity must read
        // them using the same resource ids.
        String key = context.getResources().getString(R.string.key_grade);
        intent.putExtra(key, gradeTmp);
        key = context.getResources().getString(R.string.search_type);
        intent.putExtra(key, type);
        key = context.getResources().getString(R.string.key_show);
        intent.putExtra(key, unitTmp);
        key = context.getResources().getString(R.string.key_search);
        intent.putExtra(key, searchInput);

        context.startActivity(intent);
    }

    /**
     * keyName selects an index into type_items. That same index is then used on typename_items and
     * max_tick, so the three arrays are treated as parallel. A name that is not found falls back
     * to index 0.
     */
    public static void showWritelistbyType(Context context, final String keyName)
    {
        if (null == context || null == keyName)
            return;

        int keyIndex = 0;
        final String[] itemArray = context.getResources().getStringArray(R.array.type_items);
        for (; keyIndex < itemArray.length; ++keyIndex)
        {
            if (itemArray[keyIndex].equals(keyName))
                break;
        }
        if (keyIndex >= itemArray.length) keyIndex = 0;

        // The defaults "manfen" and 75 apply only when the matching array's length differs from
        // type_items. A length mismatch in one array does not affect the lookup in the other.
        String preType = "manfen";
        final String[] preTypeArray = context.getResources().getStringArray(R.array.typename_items);
        if (preTypeArray.length == itemArray.length)
            preType = preTypeArray[keyIndex];

        int maxtick = 75;
        final int[] maxTickArray = context.getResources().getIntArray(R.array.max_tick);
        if (maxTickArray.length == itemArray.length)
            maxtick = maxTickArray[keyIndex];

        // keyIndex is reused here for the article position, which starts at 1 when nothing has
        // been stored yet for this type.
        keyIndex = 1;
        String filename;
        long lastday = 0, curDateLong;
        String showName;

        String sharedFile = context.getResources().getString(R.string.config_file);
        SharedPreferences sp = context.getSharedPreferences(sharedFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The day-mark key combines the tip string with preType, so each type tracks its own last
        // day separately from the others.
        showName = context.getResources().getString(R.string.tip_day_last) + "_" + preType;
        lastday = sp.getLong(showName, lastday);
        // With no stored mark, lastday stays 0, so any positive day value from getCurDateDay
        // counts as a new day on the first call.
        curDateLong = CacheInfoMgr.getCurDateDay();
        keyIndex = sp.getInt(preType, keyIndex);
        // On a new day, store the next index; the current one is still shown now
        if (curDateLong > lastday)
        {
            // The wrap keeps stored positions in the range 1..maxtick.
            int nextIndex = keyIndex + 1;
            if (nextIndex > maxtick)
                nextIndex = 1;
            editor.putInt(preType, nextIndex);
        }

        // The type's own day mark is written on every call, so its position advances at most once
        // per calendar day no matter how often this runs; with maxtick 75 and stored 75, a new day
        // stores 1 while 75 is still shown.
        editor.putLong(showName, curDateLong);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later call in the same process reads the new values.
        editor.apply();

        // The path is the base resource, then preType, a slash, preType, a hyphen, the index and
        // ".html". For example, preType "manfen" with position 3 gives the base followed by
        // "manfen/manfen-3.html". The base is prepended with no separator added.
        showName = preType + "-" + keyIndex;
        filename = context.getResources().getString(R.string.ip_address_active);
        filename += preType + "/" + showName + ".html";

        Intent intent = new Intent(context, WriteListNewActivity.class);
        // keyName is sent as the caller gave it, even when it was not found and index 0's type was
        // used to build the file path.
        intent.putExtra(FILE_KEY_NAME, filename);
        intent.putExtra(TYPE_KEY_NAME, keyName);

        context.startActivity(intent);
    }
}
