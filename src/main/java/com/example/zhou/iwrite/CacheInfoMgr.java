/*
 * Keeps the app's local user state in one singleton. It reads and writes the private
 * SharedPreferences file named by a string resource, and a small SQLite database in the app's
 * external files folder that holds the current user ID. Static helpers parse the
 * semicolon-separated key=value records, strip characters that would break that format, and turn
 * the clock into a local day number. initUserIdInfoAll ties these together: it writes a new ID and
 * its encoded form into the config, then empties and refills the localuser table. Instance methods
 * that take no Context use the stored application context, so init must run before them.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

public class CacheInfoMgr
{
    private static final String PRE_REGUSER_DAY = "pre_reguser_day";
    private static final String SERV_REALNAME   = "serv_realname";
    private static final String USER_VALID      = "user_valid";
    private static final String CAN_TALK        = "can_talk";
    private static final String DB_FILE         = "localuser.db";

    private static CacheInfoMgr   mInstance;
    private Context               mAppContext;      // 由 WriteApp 设置
    private boolean               mb_canApplyUserInfo = true;

    /**
     * Creates the instance lazily; synchronized so two threads calling at once cannot each make
     * one.
     */
    public static synchronized CacheInfoMgr Instance()
    {
        if( mInstance == null )
            mInstance = new CacheInfoMgr();
        return mInstance;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity. getServRealName and the setters below read it, and it stays null until this
     * runs.
     */
    void init(Context context)
    {
        mAppContext = context.getApplicationContext();
    }

    static SharedPreferences getConfig(Context context)
    {
        return context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
    }

// ----------------------------------------------------------------------
    // 当天的日序号（本地时间），两天之差即相隔天数
    public static long getCurDateDay()
    {
        long now = System.currentTimeMillis();
        // Adds the zone offset before dividing by the milliseconds in a day, so the number rolls
        // over at local midnight. For example, at UTC+8 an instant of 20:00 UTC already counts as
        // the next local day.
        return (now + TimeZone.getDefault().getOffset(now)) / (24L * 3600 * 1000);
    }

    // 记录格式：key=value; 逐个相连
    public static String getValueByKey(String text, String key)
    {
        if( text == null || key == null ) return "";
        // Returns the trimmed text after the first '=' of the first field whose trimmed name
        // matches; for "a=1; b=2" and key "b" the result is "2". A field with no '=', or one that
        // starts with '=', is skipped. A missing key gives an empty string, not null.
        for( String field : text.split(";") )
        {
            int pos = field.indexOf('=');
            if( pos > 0 && field.substring(0, pos).trim().equals(key) )
                return field.substring(pos + 1).trim();
        }
        return "";
    }

    // 去掉会破坏记录格式的字符
    public static String FormateDbString(String str)
    {
        // Dropping ';', '=', angle brackets and line breaks stops a value from splitting into
        // extra fields in the format getValueByKey reads. Null becomes an empty string.
        return str == null ? "" : str.replaceAll("[;=<>\\r\\n]", "").trim();
    }

    public static boolean isNumeric(String str)
    {
        // Passes only an optional leading minus followed by digits; "", "+5" and "1.0" all fail.
        return str != null && str.matches("-?\\d+");
    }

    public static int parse2Int(String str)
    {
        // Returns 0 for null (trim throws), non-numeric or out-of-range text, the same as for "0".
        try { return Integer.parseInt(str.trim()); } catch (Exception e) { return 0; }
    }

    public static long parse2Long(String str)
    {
        // Follows the same rule as parse2Int, within the long range.
        try { return Long.parseLong(str.trim()); } catch (Exception e) { return 0; }
    }

// ----------------------------------------------------------------------
    public static void setPreRegUserDateday(Context context, long lDateDay)
    {
        // Stores a day number from getCurDateDay; the getter returns 0 when nothing has been
        // saved.
        getConfig(context).edit().putLong(PRE_REGUSER_DAY, lDateDay).apply();
    }

    public static long getPreRegUserDateday(Context context)
    {
        return getConfig(context).getLong(PRE_REGUSER_DAY, 0);
    }

    // 生成新用户ID，保存到配置及本地数据库
    public static String initUserIdInfoAll(Context context)
    {
        // Takes the first 16 hex characters of a random UUID with its dashes removed.
        String strUserId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Resources resource = context.getResources();
        int ncod = Utils.generateKey();
        // Writes the ID, the key from generateKey and the ID encoded with that key in one edit, so
        // the three are saved together.
        getConfig(context).edit().putString(resource.getString(R.string.user_key), strUserId)
                .putInt(resource.getString(R.string.spec_code_key), ncod)
                .putString(resource.getString(R.string.spec_userid_key), Utils.createEncryptString(strUserId, ncod))
                .apply();
        // Empties the table first, so afterwards it holds only the new ID.
        Instance().clearLocalUserFromDB(context);
        Instance().saveLocalUsertoDB(context, strUserId);
        return strUserId;
    }

    public static boolean ifHaveStoragePriv(Context context)
    {
        // Needs both read and write permission; if either is missing the result is false.
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static String getUserImgWholeURL(Resources resource, String strPath)
    {
        return resource.getString(R.string.ip_address_active) + strPath;
    }

    public static void setWindowStatusBarColor(Activity activity, int colorId)
    {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }

// ----------------------------------------------------------------------
    // 应用在存储上的目录中的文件
    public String getSystemDBFilePath(Context context, String strFileName)
    {
        // getExternalFilesDir(null) is the app's own folder on external storage.
        return new File(context.getExternalFilesDir(null), strFileName).getPath();
    }

    public boolean isFileExist(String strPath)
    {
        return strPath != null && new File(strPath).exists();
    }

    // 打开（没有就创建）本地数据库
    SQLiteDatabase openLocalDb(Context context)
    {
        // Opens by full path rather than through the context's database folder. The localuser
        // table is created on every open if it is missing. Callers must close the returned handle.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getSystemDBFilePath(context, DB_FILE), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS localuser (userid TEXT)");
        return db;
    }

    public void saveLocalUsertoDB(Context context, String strUserId)
    {
        SQLiteDatabase db = openLocalDb(context);
        // The bound argument keeps quote characters in the ID from breaking the statement.
        db.execSQL("INSERT INTO localuser (userid) VALUES (?)", new Object[]{ strUserId });
        db.close();
    }

    public void clearLocalUserFromDB(Context context)
    {
        SQLiteDatabase db = openLocalDb(context);
        db.execSQL("DELETE FROM localuser");
        db.close();
    }

    // 服务器上当前用户的头像
    public String getUserServImgPath(Context context)
    {
        // Builds a relative path from the stored user ID, so ID abc gives userimg/abc.jpg; an
        // empty ID gives userimg/.jpg.
        return "userimg/" + getConfig(context).getString(context.getResources().getString(R.string.user_key), "") + ".jpg";
    }

    public String getUserTag()
    {
        return "爱读书，爱写作";
    }

    public String getServRealName()
    {
        return getConfig(mAppContext).getString(SERV_REALNAME, "");
    }

    public void setServRealName(String strPhone)
    {
        // Saves the bound phone number under SERV_REALNAME; RealNameNewActivity calls this after
        // the server accepts a binding.
        getConfig(mAppContext).edit().putString(SERV_REALNAME, strPhone).apply();
    }

    public void setUserValid(String strValid)
    {
        getConfig(mAppContext).edit().putString(USER_VALID, strValid).apply();
    }

    public void setCanTalk(String strCanTalk)
    {
        getConfig(mAppContext).edit().putString(CAN_TALK, strCanTalk).apply();
    }

    public void setCanApplyUserInfo(boolean bCan)
    {
        mb_canApplyUserInfo = bCan;
    }
}
