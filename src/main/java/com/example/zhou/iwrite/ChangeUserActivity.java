/*
 * Lets the user switch the app's stored account to another account that is looked up by phone
 * number. procFindUser sends a GET request on a worker thread through DownLoad_Link_String, and
 * the reply returns as a Message to ChangeUserHandler on the UI thread. A reply containing
 * "success" is kept by showFindSuccessInfo and enables the change button. procChangeUser then
 * checks that the found account differs from the current one, and after a dialog procSendCheckSms
 * creates a code, requests the SMS and starts a 60-second countdown. Typing the matching code
 * triggers doChangeUser, which writes the found account's fields into local storage.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChangeUserActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Message codes come in pairs passed to DownLoad_Link_String as its success and failure codes:
     * the SMS request uses SEND_SMS_OK/SEND_SMS_NOK, and the user lookup uses
     * MSG_GET_USERINFO_OK/MSG_LOAD_FAIL; ChangeUserHandler switches on them.
     */
    private static final int SEND_SMS_OK = 4358;            //发送验证码的请求返回成功
    private static final int SEND_SMS_NOK = 8711;            //发送验证码的请求失败
    static final int MSG_GET_USERINFO_OK = 8499;       //查询用户信息的请求返回成功
    static final int MSG_LOAD_FAIL = 8516;    //查询用户信息的请求失败
    /**
     * Set only in procSendCheckSms; until then it is null, so the equals check in the code watcher
     * is false for any input.
     */
    private String mstr_theCheckCode;           //生成的用户验证码
    /**
     * Holds the whole raw lookup reply, from which fields are read by key; it is reset to "" in
     * onCreate and whenever a new lookup starts, so a stale result can never be used for a change.
     */
    private String mstr_theFindUserInfo;        //返回的用户数据
    /**
     * Captured when the lookup starts, so the code goes to the searched number even if the phone
     * field is edited afterwards.
     */
    private String mstr_theFindPhone;           //查找时用的手机号，验证码只发到该号码
    /**
     * Increases only in endSendSms, that is, only when an SMS request gets an HTTP reply; a
     * SEND_SMS_NOK failure does not count.
     */
    private int mi_sendsmsCount;                        //记录多少次发送验证码，只允许有限多次
    /**
     * Cleared in onDestroy so that ChangeUserHandler drops replies that arrive after the screen is
     * gone.
     */
    private boolean mb_isActivityRun = true;         //界面是否运行中

    private EditText et_smscode;
    private EditText et_phonenumber;
    private ImageButton ibtn_back;
    private Button btn_finduser;
    private Button btn_changeuser;
    private TextView tv_result;
    private TextView tv_info;
    private View focus;
    /**
     * Created in onCreate on the UI thread, so messages sent to it from the worker threads are
     * handled on the UI thread.
     */
    private Handler mh_MsgHander; //处理联网结果的消息

    private void hideSoftInput()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if ((imm != null) && (et_phonenumber != null))
        {
            // Uses the phone field's window token to close the keyboard after a successful lookup.
            imm.hideSoftInputFromWindow(et_phonenumber.getWindowToken(), 0);
        }
    }

    private void showFindSuccessInfo(String findinfo)
    {
        // Storing the reply here is what makes procChangeUser, canSendSms and doChangeUser work,
        // since all three read their fields from this string.
        mstr_theFindUserInfo = findinfo;
        String strnetname = CacheInfoMgr.getValueByKey(findinfo,"netname");
        String strgrade = CacheInfoMgr.getValueByKey(findinfo,"grade");
        String strgivescore = CacheInfoMgr.getValueByKey(findinfo,"givescore");

        tv_result.setText("(successfull!)用户名：" + strnetname + "；年级：" + strgrade + "；历史获赠积分：" + strgivescore);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeuser);
        mstr_theFindUserInfo = "";
        mi_sendsmsCount = 0;
        mb_isActivityRun = true;
        // The handler must exist before any request is started, because the worker threads post
        // their results to it.
        mh_MsgHander = new ChangeUserHandler(this);
        CacheInfoMgr.Instance().setCanApplyUserInfo(false);
        initUI();
        CacheInfoMgr.setWindowStatusBarColor(this,R.color.white);
    }


    private void initUI()
    {
        focus = findViewById(R.id.focus);
        et_smscode = findViewById(R.id.et_code);
        et_phonenumber = findViewById(R.id.et_phonenumber);
        ibtn_back = findViewById(R.id.ibtn_back);
        btn_finduser = findViewById(R.id.btn_finduser);
        btn_changeuser = findViewById(R.id.btn_changeuser);
        tv_result = findViewById(R.id.tv_result);
        tv_info = findViewById(R.id.tv_info);

        ibtn_back.setOnClickListener(this);
        btn_finduser.setOnClickListener(this);
        btn_changeuser.setOnClickListener(this);

        // The change needs no button: it runs as soon as the typed text, trimmed, equals the
        // generated code. For example, with code 4821, typing 482 does nothing and the fourth
        // digit triggers doChangeUser.
        et_smscode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                String sms = et_smscode.getText().toString().trim();
                if ((sms.length() > 0) && (sms.equals(mstr_theCheckCode)))
                {
                    if(doChangeUser())
                    {
                        // The dialog cannot be cancelled, so its button is the only way out, and
                        // that button closes the screen.
                        new AlertDialog.Builder(ChangeUserActivity.this)
                                .setTitle("温馨提示")
                                .setMessage("亲，已经成功更换账号，请继续使用！")
                                .setCancelable(false)
                                .setNegativeButton("知道了", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }

    @Override
    protected void onDestroy()
    {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Moves focus onto the separate focus view so that neither input field holds focus when
        // the screen resumes.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    public void onClick(View view)
    {
        int nid = view.getId();
        if (nid == R.id.ibtn_back)
        {
            finish();
        } else if (nid == R.id.btn_finduser)
        {
            procFindUser();
        } else if (nid==R.id.btn_changeuser)
        {
            procChangeUser();
        }
    }

    private void procChangeUser()
    {
        // Requires the stored reply to contain "successfull", which is stricter than the "success"
        // test in the handler; a reply that contains only "success" is shown but cannot be used
        // for a change.
        if (mstr_theFindUserInfo.indexOf("successfull") >= 0)
        {
            if (canSendSms())
            {
                // The negative button requests the code and the positive button just dismisses the
                // dialog.
                new AlertDialog.Builder(ChangeUserActivity.this)
                        .setTitle("温馨提示")
                        .setMessage("账号的更换需要获取并输入验证码，是否获取验证码？")
                        .setNegativeButton("获取验证码", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                procSendCheckSms();
                            }
                        })
                        .setPositiveButton("不更换了", null)
                        .show();

            }
        } else
        {
            tv_result.setText("查找结果不正确或无查询结果，无法进行账号更换");
        }
    }

    private boolean doChangeUser()
    {
        boolean bres = false;
        // Returns false without touching any storage when no lookup result is held.
        if((mstr_theFindUserInfo != null) && (mstr_theFindUserInfo.length() > 0))
        {
            String struser = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo,"username");
            String strnetname = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo,"netname");
            String strgrade = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo,"grade");
            // The grade text is turned into its index in the grade_items array; for example, a
            // match with the third item gives 2, and text that matches no item leaves 0.
            String[] astursergrade = getResources().getStringArray(R.array.grade_items);
            int ngrade = 0;
            for (int i = 0; i < astursergrade.length; i++)
            {
                if (strgrade.equals(astursergrade[i]))
                {
                    ngrade = i;
                    break;
                }
            }

            int nsigncount = 0;
            // The "newdays" value is stored as the sign-in count only when it is numeric;
            // otherwise 0 is stored.
            String strsignPoint = CacheInfoMgr.getValueByKey(mstr_theFindUserInfo,"newdays");
            if (CacheInfoMgr.isNumeric(strsignPoint))
            {
                nsigncount = CacheInfoMgr.parse2Int(strsignPoint);
            }
            final SharedPreferences config = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();
            editor.putString(this.getResources().getString(R.string.user_key),struser);
            editor.putString(this.getResources().getString(R.string.net_name),strnetname);
            editor.putInt(this.getResources().getString(R.string.user_grade),ngrade);
            editor.putInt(this.getResources().getString(R.string.user_sign_key),nsigncount);//签到次数
            // A fresh key is generated on each change, and the username encrypted with it is
            // stored beside that key.
            int ncod = Utils.generateKey();
            String strcod = Utils.createEncryptString(struser, ncod);
            editor.putInt(getResources().getString(R.string.spec_code_key),ncod);
            editor.putString(getResources().getString(R.string.spec_userid_key),strcod);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads such as getCurrentUserID already see the new user.
            editor.apply();
            //更新本地数据库中保存的用户
            CacheInfoMgr.Instance().clearLocalUserFromDB(this);
            CacheInfoMgr.Instance().saveLocalUsertoDB(this,struser);

            //设置当前用户是否是正式用户
            String strvalide = CacheInfoMgr.getValueByKey(this.mstr_theFindUserInfo,"valid");
            CacheInfoMgr.Instance().setUserValid(strvalide);

            //设置当前用户是否可以聊天
            String strcantalk = CacheInfoMgr.getValueByKey(this.mstr_theFindUserInfo,"cantalk");
            CacheInfoMgr.Instance().setCanTalk(strcantalk);

            //更新历史赠送积分信息(和新的登陆账号一致)
            String strgivescore = CacheInfoMgr.getValueByKey(this.mstr_theFindUserInfo,"givescore");
            // A non-numeric "givescore" is passed on as 0.
            int nnewgivescore = 0;
            if (CacheInfoMgr.isNumeric(strgivescore))
            {
                nnewgivescore = CacheInfoMgr.parse2Int(strgivescore);
            }
            ScoreShopUtil.fixAnswerScore(this, nnewgivescore);

            tv_result.setText("账户成功更换，请继续使用！");
            bres = true;
        }
        return bres;
    }

    //新的用户和当前用户的编号相同时，无需更换
    private boolean canSendSms()
    {
        // Compares the found "username" with the stored one. When no user is stored,
        // getCurrentUserID returns "", so any non-empty found username is allowed.
        boolean bres = true;
        String strcurrent = this.getCurrentUserID();
        String strnew = CacheInfoMgr.getValueByKey(this.mstr_theFindUserInfo,"username");
        if (strnew.equals(strcurrent))
        {
            bres = false;
            tv_result.setText("亲，您要更换的账户和您当前账户一样，无需更换的！");
        }
        return bres;
    }

    private void procSendCheckSms()
    {
        // Only values 0 and 1 pass, so at most two SMS requests that got a reply are allowed per
        // visit to this screen.
        if(mi_sendsmsCount < 2)
        {
            //检测填写的电话是否正确
            if (PhoneInfo.checkTel(mstr_theFindPhone))
            {
                //获取生成的验证码
                this.mstr_theCheckCode = PhoneInfo.createSmsCode();
                //生成验证码消息的API链接
                String strlink = PhoneInfo.getSendAPILink(mstr_theFindPhone,this.mstr_theCheckCode);

                // The countdown starts before the request, so the button is disabled at once,
                // whatever the request's outcome.
                startSendSms();              //开始发送短信的倒计时
                //开始联网，发送验证码到用户手机上
                DownLoad_Link_String(strlink,SEND_SMS_OK,SEND_SMS_NOK);
            } else
            {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this, "请勿频繁多次请求验证码！", Toast.LENGTH_SHORT).show();
        }
    }

    //发送验证码开始---
    private void startSendSms()
    {
        this.countDownTime();
    }

    //发送验证码的结果处理
    private void endSendSms(String strRes)
    {
        // Counts every reply, including replies whose body does not report success.
        mi_sendsmsCount ++;        //发送验证码次数增加
        if(sendSmsOk(strRes))
        {
            Log.i("zlq-sendsms:","短信验证码发送成功！");
        }
        else
        {
            Toast.makeText(this, "请确保号码正确且不要频繁发验证码！", Toast.LENGTH_SHORT).show();
            Log.i("zlq-sendsms:","验证码发送失败！" + strRes);
        }
    }

    //秒数的调整
    private void countDownTime()
    {
        // Runs for 60 s and ticks every second; the label uses whole seconds by integer division,
        // so 45800 ms left shows as 45.
        new CountDownTimer(60000, 1000)
        {
            @Override
            public void onTick(long l)
            {
                btn_changeuser.setText(l / 1000 + "秒后重发");
            }

            @Override
            public void onFinish()
            {
                // When the countdown ends the button is enabled again, and clicking it goes back
                // through procChangeUser and its checks.
                btn_changeuser.setEnabled(true);
                btn_changeuser.setTextColor(Color.BLACK);
                btn_changeuser.setText("发送验证码");
                cancel();
            }
        }.start();
        // These run right after start(), so the button is greyed out and disabled for the whole
        // countdown.
        btn_changeuser.setEnabled(false);
        btn_changeuser.setTextColor(Color.GRAY);
    }

    //判断发给用户的验证码消息是否正确
    private boolean sendSmsOk(String strRes)
    {
        boolean bres = false;
        // Success means the body contains the exact text "<Code>OK</Code>"; a null body or any
        // other text counts as failure.
        if ((strRes != null) && (strRes.contains("<Code>OK</Code>")))
        {
            bres = true;
        }
        return bres;
    }


    //获取当前用户的编号---
    private String getCurrentUserID()
    {
        final String configFile = getResources().getString(R.string.config_file);
        final String userKey = getResources().getString(R.string.user_key);
        SharedPreferences sp = getSharedPreferences(configFile, Context.MODE_PRIVATE);
        // Returns "" when no user has been stored yet.
        return sp.getString(userKey, "");
    }

    private void procFindUser()
    {
        String strinputphone = et_phonenumber.getText().toString();
        //检测填写的电话是否正确
        if (PhoneInfo.checkTel(strinputphone))
        {
            // The lookup URL is the configured base with "?realname=" and the phone number added
            // as its only query parameter.
            StringBuilder allLink = new StringBuilder(getResources().getString(R.string.save_findrealuser_asp));
            allLink.append("?realname=").append(strinputphone);
            // The find button stays disabled until the handler gets either a result or a failure,
            // which prevents overlapping lookups.
            btn_finduser.setEnabled(false);
            mstr_theFindPhone = strinputphone;
            mstr_theFindUserInfo = "";      //新的查找开始，之前的结果作废
            //开始查找了
            tv_result.setText("正在查找......");
            DownLoad_Link_String(allLink.toString(),MSG_GET_USERINFO_OK,MSG_LOAD_FAIL);
        } else
        {
            tv_result.setText("请输入正确的手机号码！");
        }
    }

    //联网获取字符串内容
    private void DownLoad_Link_String(final String strUrl, final int nOK, final int nFailed) {
        // Each request gets its own thread and client, with 15-second connect and read timeouts,
        // so execute() blocks the worker thread and not the UI thread.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder =new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);//设置超时时间
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient okHttpClient=builder.build();
                Request request=new Request.Builder().get().url(strUrl).build();

                final Call call=okHttpClient.newCall(request);

                // try-with-resources closes the response. A non-2xx status or an IOException both
                // post the failure code, and only a successful body, trimmed, is sent with the
                // success code.
                try (Response resp = call.execute()) {
                    if (resp.isSuccessful()) {
                        String rspString = resp.body().string().trim();
                        if (mh_MsgHander != null)
                        {
                            Message msg = mh_MsgHander.obtainMessage();
                            msg.what = nOK;
                            msg.obj = rspString;
                            mh_MsgHander.sendMessage(msg);
                        }
                    } else {
                        if (mh_MsgHander != null) mh_MsgHander.sendEmptyMessage(nFailed);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_MsgHander != null) mh_MsgHander.sendEmptyMessage(nFailed);
                }
            }
        }.start();
    }


    //联网结果的异步处理--------------------
    private static class ChangeUserHandler extends Handler {
        /**
         * A weak reference means a pending message does not keep a finished activity alive;
         * messages are ignored once the activity is collected or no longer running.
         */
        private final WeakReference<ChangeUserActivity> mActivity;

        public ChangeUserHandler(ChangeUserActivity activity) {
            mActivity = new WeakReference<ChangeUserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangeUserActivity activity = mActivity.get();
            if ((activity != null) && (activity.mb_isActivityRun)) {
                switch (msg.what)
                {
                    case SEND_SMS_OK:
                        activity.endSendSms((String) msg.obj);
                        break;
                    case SEND_SMS_NOK:
                        Toast.makeText(activity, "网络问题，发送消息失败！", Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_GET_USERINFO_OK://查询用户信息完成的结果提示-------
                        String strResult = (String) msg.obj;
                        if (activity.tv_result != null)
                        {
                            // On success the result is kept and shown, the hint text appears, the
                            // change button is enabled and the keyboard closes; any other reply
                            // text is shown as it is.
                            if (strResult.contains("success"))//成功消息包的关键字
                            {
                                activity.showFindSuccessInfo(strResult);
                                activity.tv_info.setVisibility(View.VISIBLE);
                                activity.btn_changeuser.setEnabled(true);
                                activity.btn_changeuser.setTextColor(Color.BLACK);
                                activity.hideSoftInput();
                            } else
                            {
                                activity.tv_result.setText(strResult);
                            }
                        }
                        // The find button is enabled again for both kinds of reply, and also on
                        // load failure below.
                        activity.btn_finduser.setEnabled(true);
                        break;
                    case MSG_LOAD_FAIL:
                        if (activity.tv_result != null)
                        {
                            activity.tv_result.setText("获取用户系统信息失败！");
                        }
                        activity.btn_finduser.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
