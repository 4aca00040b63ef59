/*
 * Phone helpers: read the device's own number, check the 11-digit mobile format, make a 6-digit
 * SMS code, and build the gateway URL that sends it.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Random;

public class PhoneInfo
{
    // 短信网关：本机上的服务器替身（stubs/）
    static final String SMS_API_LINK = "http://localhost:8765/sms.asp";

    private final Context mContext;

    public PhoneInfo(Context context)
    {
        mContext = context;
    }

    // 本机号码，读不到时为空
    public String getNativePhoneNumber()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String strNumber = tm.getLine1Number();
            // Both a null from the telephony service and any exception, such as a missing
            // permission, give an empty string.
            return strNumber == null ? "" : strNumber;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    // 大陆手机号：1开头的11位数字
    public static boolean checkTel(String strTel)
    {
        return strTel != null && strTel.matches("1\\d{10}");
    }

    public static String createSmsCode()
    {
        // 100000 plus a value from 0 to 899999 always gives six digits, from 100000 to 999999.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    public static String getSendAPILink(String strPhone, String strCode)
    {
        // Puts the phone into the mobile parameter and the code into the content parameter.
        return SMS_API_LINK + "?mobile=" + strPhone + "&content=" + strCode;
    }
}
