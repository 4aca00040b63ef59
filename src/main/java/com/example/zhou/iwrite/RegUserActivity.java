/*
 * Edits and registers the user's profile: nickname, grade, signature, avatar and real-name
 * binding. onCreate reads the server real name and day from the intent, binds the views, fills
 * them from the private SharedPreferences config file, and loads the avatar either from local
 * storage or from the server URL. Saving first validates the input and checks the nickname
 * cooldown, then posts a form on a background thread with OkHttp; the reply comes back through the
 * weakly referenced handler on the main thread, which stores the values locally and grants the
 * first-registration score. Day numbers kept in the config file enforce the cooldowns for
 * nickname, avatar and real-name changes. Tapping the avatar needs storage permission, a saved
 * profile and an expired cooldown before the upload screen opens for a result.
 */
package com.example.zhou.iwrite;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RegUserActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * haveRequestPriv compares the stored request count against this, so with 1 the explanation
     * dialog and the system permission request appear once; after that checkAndRequestPermission
     * returns true without asking.
     */
    static final int MAX_PRIV_TIME         = 1;     // 允许请求权限最大次数 
    /**
     * A result that arrives with this request code makes onActivityResult reload the saved profile
     * fields.
     */
    private static final int REQUEST_CODE  = 9;
    
    /**
     * Used both by canModifyImg for the avatar and by canModifyNetName for the nickname; days are
     * differences of CacheInfoMgr.getCurDateDay values, e.g. last change on day 100 and today 103
     * gives 3 < 5, and the dialog says to wait 2 more days.
     */
    private static final int MODIFY_DAY_LIMIT  =5;   // 修改头像时间间隔限制
    /**
     * Used by canRealName; e.g. last binding on day 100 and today 110 gives 10 < 30, so the dialog
     * asks for 20 more days.
     */
    private static final int MODREAL_DAY_LIMIT =30;   // 修改真实姓名或电话的间隔限制 
    
    private ImageButton      ibtn_reguser_back;      // 返回按钮
    private Button           btn_save_reguser;       // 保存按钮
    private CircleImageView  iv_user_img;            // 用户头像
    private View             focus;
    private TextView         tv_result;
    private EditText         et_net_name;            // 网络昵称
    private EditText         et_user_tag;            // 用户标签
    private Spinner          spinner_user_grade;     // 用户年级
    
    private TextView         tv_userinfo;            // 更多用户资料 
    private Button           btn_more;               // 更多 
    private TextView         tv_idinfo;              // 实名验证信息
    private ImageButton      ibtn_id_add;            // 添加实名验证
    private Button           btn_regmore;            // 更多注册资料
    /**
     * Taken from the "serrealname" extra and set to "" when absent; it may hold a phone number,
     * which onClick and getRealNameDateDay test with PhoneInfo.checkTel.
     */
    private String           mstr_theServRealName;   // 服务器设置的名字
    /**
     * Day text from the "serrealday" extra; getRealNameDateDay only uses it when it is numeric
     * after trimming.
     */
    private String           mstr_theServRealDay;    // 服务器设置的时间
    
    /**
     * Baseline for detecting a nickname change in canModifyNetName and saveRegUserInfo; it is
     * filled only while empty, so calling initRegUserInfo again keeps the earlier baseline.
     */
    private String           mstr_preNetName;        // 之前的网络昵称  
    /**
     * saveRegUserInfo compares the signature against this but never moves it, so every later save
     * compares with the value loaded first.
     */
    private String           mstr_preUserTag;        // 之前的用户签名
    
    /**
     * True when a non-empty nickname is stored locally or after a server save succeeds; it gates
     * the avatar upload and the one-time score grant.
     */
    private boolean          mb_isUserReg;           // 用户是否注册
    
// ---------------------------------------------------------------------- 
    private Handler          mh_MsgHander;           // Handler
    /**
     * Set false in onDestroy so that RegUserHandler drops replies that the network thread delivers
     * after the screen is gone.
     */
    private boolean          mb_isActivityRun;
// ---------------------------------------------------------------------- 
    @Override
    protected void onCreate(@Nullable Bundle  savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userreg);
        mb_isActivityRun = true;
        // Created on the main thread, so messages posted from the upload thread are handled on the
        // UI thread.
        mh_MsgHander = new RegUserHandler(this);
        
        Intent  intent = this.getIntent(); 
        if( intent != null )
        {
            mstr_theServRealName = intent.getStringExtra("serrealname");
            if( mstr_theServRealName == null )
            {
                mstr_theServRealName = "";
            }
            
            mstr_theServRealDay = intent.getStringExtra("serrealday");
            if( mstr_theServRealDay == null )
            {
                mstr_theServRealDay = "";
            }
            
            String userID = intent.getStringExtra("userid");
            // Without a user id, the nickname change day and the avatar change day are both
            // written as 0, so the cooldown checks compare today against day 0.
            if( userID == null || userID.length() <= 0 )
            {
                this.resetModifyCfg();
            }
        }
        
        // init must run first, because initRegUserInfo and initUserPhoto write into the views it
        // looks up.
        this.init();
        this.initRegUserInfo();
        this.initUserPhoto(); // 初始化用户头像 
    }

// ---------------------------------------------------------------------- 
    private void  resetModifyCfg()
    {
        CacheInfoMgr.setPreRegUserDateday(this, 0);
        this.setModifyDateDay(0);
    }
    
// ---------------------------------------------------------------------- 
    @Override
    protected void onDestroy()
    {
        mb_isActivityRun = false;
        
        super.onDestroy();
    }

// ---------------------------------------------------------------------- 
    // 初始化已注册用户信息
    private void initRegUserInfo()
    {
        // Cleared first so that a reload after an account change does not keep an old registered
        // state.
        mb_isUserReg = false;
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  sharedPreferences = this.getSharedPreferences(configFile, MODE_PRIVATE);
        String     strExistNetName = sharedPreferences.getString(resource.getString(R.string.net_name), "");
        this.et_net_name.setText(strExistNetName);
        int iGrade = sharedPreferences.getInt(resource.getString(R.string.user_grade), 0);
        // The grade is stored as the spinner position, defaulting to 0 (the first entry).
        this.spinner_user_grade.setSelection(iGrade, true);
        if( strExistNetName != null && strExistNetName.length() > 0 )
            this.mb_isUserReg = true;
        if( this.mstr_preNetName == null || this.mstr_preNetName.length() <= 0 )
            this.mstr_preNetName = strExistNetName;
        
        String     strExistUserTag = sharedPreferences.getString(resource.getString(R.string.user_tag), "");
        // An empty stored signature falls back to the default signature held by CacheInfoMgr.
        if( strExistUserTag == null || strExistUserTag.length() <= 0 )
            strExistUserTag = CacheInfoMgr.Instance().getUserTag();  // 获取系统默认的签名
        this.et_user_tag.setText(strExistUserTag);
        if( this.mstr_preUserTag == null || this.mstr_preUserTag.length() <= 0 )
            this.mstr_preUserTag = strExistUserTag;
        
        String  strRealName = CacheInfoMgr.Instance().getServRealName();
        // This checks the real name cached in CacheInfoMgr, not the intent extra; when it is empty
        // the real-name day goes back to 0 so binding is not blocked by a stale date.
        if( strRealName == null || strRealName.length() <= 0 )
        {
            this.resetRealNameDateDay();    // 没有姓名，重置时间 
        }
    }
    
// ---------------------------------------------------------------------- 
    // 重置实名认证信息
    private void  resetRealNameDateDay()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  config = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strDateKey = resource.getString(R.string.set_realname_day);
        SharedPreferences.Editor editor = config.edit();
        // apply writes asynchronously; later reads in this process already see the 0.
        editor.putLong(strDateKey, 0);
        editor.apply();
    }
// ---------------------------------------------------------------------- 
    // 初始化用户头像
    private void initUserPhoto()
    {
        // With storage permission the avatar comes from a local file whose name is stored in the
        // config file (default "userphoto.jpg"), and the bundled default image is shown when that
        // file is missing.
        if( CacheInfoMgr.ifHaveStoragePriv(this) )
        {
            Resources  resource = this.getResources();
            String     configFile = resource.getString(R.string.config_file);
            SharedPreferences  sharedPreferences = this.getSharedPreferences(configFile, MODE_PRIVATE);
            String strFileName = sharedPreferences.getString(resource.getString(R.string.user_photo_file), "userphoto.jpg");
            String strImgpath = CacheInfoMgr.Instance().getSystemDBFilePath(this, strFileName);
            if( CacheInfoMgr.Instance().isFileExist(strImgpath) )
            {
                Glide.with(this).load(strImgpath).asBitmap().fitCenter().into(iv_user_img);
            }
            else // 没有头像，就显示默认头像 
            {
                Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(iv_user_img);
            }
        }
        else // 否则，获取服务器上的头像
        {
        // 获取用户头像
            String     strImgPath = CacheInfoMgr.Instance().getUserServImgPath(this);
            // Without permission the avatar is loaded from the server path turned into a full URL;
            // Glide shows the default image while loading and if the load fails.
            String     strWholeURL = CacheInfoMgr.getUserImgWholeURL(getResources(), strImgPath);
            Glide.with(this).load(strWholeURL).asBitmap().fitCenter().placeholder(R.drawable.dd_zaker_user_pre_2x)
                            .error(R.drawable.dd_zaker_user_pre_2x).into(iv_user_img);
        }
    }
// ---------------------------------------------------------------------- 
    private void saveRegUserInfo()
    {
        // Called only from the handler after the server accepts a save, so the local copy follows
        // what was uploaded; it stores the raw text, not the FormateDbString form that was sent.
        String  strNetName = this.et_net_name.getText().toString();
        int     iGrade = this.spinner_user_grade.getSelectedItemPosition();
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  sharedPreferences = this.getSharedPreferences(configFile, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(resource.getString(R.string.net_name), strNetName);
        editor.putInt(resource.getString(R.string.user_grade), iGrade);
        String  strUserTag = this.et_user_tag.getText().toString();
        editor.putString(resource.getString(R.string.user_tag), strUserTag);
        editor.apply();
    // 修改 保存日期
        if( !strNetName.equals(this.mstr_preNetName) ) 
        {
            long lCurDateDay = CacheInfoMgr.getCurDateDay();
            CacheInfoMgr.setPreRegUserDateday(this, lCurDateDay);
            this.mstr_preNetName = strNetName;
            CacheInfoMgr.Instance().setUserValid("0");
        }
        // A changed signature also sets the validity flag to "0", but its baseline is not updated.
        if( !strUserTag.equals(this.mstr_preUserTag) ) 
        {
            CacheInfoMgr.Instance().setUserValid("0");
        }
    }
// ---------------------------------------------------------------------- 
    // 计算用户积分
    private int  calcUserScoreToConfig(int iNewScore)
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  sharedPreferences = this.getSharedPreferences(configFile, MODE_PRIVATE);
        // Only before registration is the stored score increased: e.g. stored 200 plus 500 writes
        // and returns 700; for a registered user the argument comes back unchanged and nothing is
        // written.
        if( !this.mb_isUserReg )  // 第一次注册的才赠送积分
        {
            String  strScoreKey = resource.getString(R.string.user_score_key);
            int     iExistScore = sharedPreferences.getInt(strScoreKey, 0);
            iExistScore += iNewScore;  // 累积积分来赠送 
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(strScoreKey, iExistScore);
            editor.apply();
            iNewScore = iExistScore;
        }
        return iNewScore;
    }
// ---------------------------------------------------------------------- 
    private void init()
    {
        this.iv_user_img   = this.findViewById(R.id.iv_user_img);
        // onResume gives this view focus so that neither EditText holds it when the screen
        // appears.
        this.focus = this.findViewById(R.id.focus);  // 一定要焦点
        this.tv_result     = this.findViewById(R.id.tv_result);
        this.et_net_name   = this.findViewById(R.id.et_net_name);
        this.et_user_tag   = this.findViewById(R.id.et_user_tag);
        this.spinner_user_grade = this.findViewById(R.id.spinner_user_grade);
        this.btn_save_reguser   = this.findViewById(R.id.btn_save_reguser);
        this.ibtn_reguser_back   = this.findViewById(R.id.ibtn_reguser_back);
        
        this.tv_userinfo   = this.findViewById(R.id.tv_userinfo);
        this.tv_idinfo     = this.findViewById(R.id.tv_idinfo);
        this.btn_more      = this.findViewById(R.id.btn_more);
        this.ibtn_id_add      = this.findViewById(R.id.ibtn_id_add);
        this.btn_regmore      = this.findViewById(R.id.btn_regmore);
        
        // 设置事件
        this.btn_save_reguser.setOnClickListener(this);
        this.ibtn_reguser_back.setOnClickListener(this);
        this.iv_user_img.setOnClickListener(this);
        this.btn_more.setOnClickListener(this);
        this.ibtn_id_add.setOnClickListener(this);
        this.btn_regmore.setOnClickListener(this);
    }
// ---------------------------------------------------------------------- 
    @Override
    public void onClick(View view)
    {
        int     iViewId = view.getId();
        if( iViewId == R.id.ibtn_reguser_back )  // 放弃
        {
            this.finish();
        }
        else if( iViewId == R.id.btn_save_reguser )  // 保存
        {
            // CheckUserInfoOK shows its own dialogs; doRegUserInfo then runs the nickname cooldown
            // check before uploading.
            if( CheckUserInfoOK() )
                doRegUserInfo();
        }
        else if( iViewId == R.id.iv_user_img )  // 头像上传
        {
            // Returns false only while the permission explanation dialog is up; the tap is not
            // resumed after the grant, so the user taps the avatar again.
            boolean  bSucc = checkAndRequestPermission();
            if( !bSucc ) return;    // 如果没有权限，等回调了再请求
            // The profile must pass the same checks as a save before an avatar may be uploaded.
            bSucc = this.CheckUserInfoOK();
            if( !bSucc ) return;    // 保存的信息不合法
            if( !this.mb_isUserReg )    // 如果没有注册
            {
                new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("请先保存用户基本信息！")
                               .setNegativeButton("知道了", null).show();
                return;
            }    
            else // 否则，进行时间判定 
            {
                if( !canModifyImg() ) return;   // 修改头像时间间隔不够 
                Intent  intent = new Intent(this, UploadPhotoActivity.class);
                // Request code 16 (1<<4) is the one onActivityResult matches to refresh the avatar
                // and start the avatar cooldown.
                startActivityForResult(intent, 1<<4);
            }
        }
        else if( iViewId == R.id.btn_more )  // 显示实名信息
        {
            this.tv_idinfo.setVisibility(View.VISIBLE);
        }
        else if( iViewId == R.id.ibtn_id_add )  // 实名绑定
        {
            if( !canRealName() ) return;    // 如果没到时间 
            // A real name that looks like a phone number opens RealNameActivity; anything else,
            // including "", opens RealNameNewActivity. Both receive the current value as
            // "realname".
            if( PhoneInfo.checkTel(mstr_theServRealName) )  // 电话
            {
                Intent  intent = new Intent(this, RealNameActivity.class);
                intent.putExtra("realname", mstr_theServRealName);
                this.startActivity(intent);
            }
            else
            {
                Intent  intent = new Intent(this, RealNameNewActivity.class);
                intent.putExtra("realname", mstr_theServRealName);
                this.startActivity(intent);
            }
        }
        else if( iViewId == R.id.btn_regmore )  // 更多注册资料
        {
            Intent  intent = new Intent(this, RegUserMoreActivity.class);
            startActivity(intent);
            // This screen closes so that the extra-details screen replaces it.
            this.finish();
        }
    }
// ---------------------------------------------------------------------- 
    private boolean  canRealName()
    {
        long  lCurDay = CacheInfoMgr.getCurDateDay();
        long  lPreDay = this.getRealNameDateDay();
        // Today minus the latest binding day; with day 0 as the stored value the difference is
        // large and binding is allowed.
        long  lPassCnt = lCurDay - lPreDay;
        if( lPassCnt < MODREAL_DAY_LIMIT )
        {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage("亲，" + MODREAL_DAY_LIMIT + "天内只可以重新绑定一次哟！您还需等待 " + (MODREAL_DAY_LIMIT-lPassCnt) + " 天！")
                           .setNegativeButton("知道了", null).show();
            return false;
        }
        else
            return true;
    }
// ---------------------------------------------------------------------- 
    // 获取ta上次绑定真实姓名的日期
    private long  getRealNameDateDay()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  config = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strDateKey = resource.getString(R.string.set_realname_day);
        long       lPreDateDay = config.getLong(strDateKey, 0);
        // The server day counts only when the server real name is a phone number and the day text
        // is numeric; the later of the local and server days wins, e.g. local 0 and server "120"
        // give 120.
        if( PhoneInfo.checkTel(mstr_theServRealName) && CacheInfoMgr.isNumeric(mstr_theServRealDay.trim()) )
        {
            long  lTemp = CacheInfoMgr.parse2Long(mstr_theServRealDay.trim());
            if( lTemp > lPreDateDay ) lPreDateDay = lTemp;
        }
                
        return lPreDateDay;
    }
// ---------------------------------------------------------------------- 
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if( requestCode == REQUEST_CODE )
        {
            this.initRegUserInfo();
        }
        else if( requestCode == 1<<4 )
        {
            // For the upload screen, only a "result" extra equal to "ok" reloads the avatar and
            // records today, starting the 5-day avatar cooldown.
            if( intent != null )
            {
                String  strResult = intent.getStringExtra("result");
                if( strResult.equals("ok") )
                {
                    this.initUserPhoto();   // 重新获取一下用户头像 
                    long lCurDateDay = CacheInfoMgr.getCurDateDay();
                    this.setModifyDateDay(lCurDateDay);
                }
            }
        }
        // The base class is called after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }
// ---------------------------------------------------------------------- 
    private boolean canModifyImg()
    {
        long  lCurDateDay = CacheInfoMgr.getCurDateDay();
        long  lPreDateDay = getModifyDateDay();
        // Uses the avatar day from getModifyDateDay; day 0 (never uploaded, or reset in onCreate)
        // lets the upload through.
        long  iPassDayCnt = lCurDateDay - lPreDateDay;
        if( iPassDayCnt < MODIFY_DAY_LIMIT )
        {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage("亲，" + MODIFY_DAY_LIMIT + "天内只可以修改一次头像哟！您还需等待 " + (MODIFY_DAY_LIMIT-iPassDayCnt) + " 天")
                           .setNegativeButton("知道了", null).show();
            return false;
        }
        else
            return true;
    } 
    
// ---------------------------------------------------------------------- 
    // 获取上传头像时间日期
    private long  getModifyDateDay()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  config = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strDateKey = resource.getString(R.string.set_userimg_day);
        // Missing key reads as day 0.
        return config.getLong(strDateKey, 0);
    }
// ---------------------------------------------------------------------- 
    // 设置上传头像日期
    private void  setModifyDateDay(long lDateDay)
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  config = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strDateKey = resource.getString(R.string.set_userimg_day);
        
        SharedPreferences.Editor editor = config.edit();
        editor.putLong(strDateKey, lDateDay);
        editor.apply();
    }
    
// ---------------------------------------------------------------------- 
    // 检查用户信息是否合乎要求
    private boolean  CheckUserInfoOK()
    {
        String  strTemp = this.et_net_name.getText().toString();
        String  strMsg = "";  // 错误提示
        boolean bSucc = true;
        // The nickname is checked after trimming, so a name of only spaces fails; saving still
        // stores the untrimmed text.
        strTemp = strTemp.trim();  // 去掉两边的空格
        if( strTemp.length() <= 0 ) // 如果不存在 
        {
            strMsg = "请填写用户名(必填)";
            bSucc = false;
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage(strMsg).setNegativeButton("知道了", null).show();
        }
        
    // 检查下拉框情况
        if( bSucc && this.spinner_user_grade.getSelectedItem().toString().length() <= 0 )
        {
            strMsg = "请选择年级(必填)";
            bSucc = false;
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage(strMsg).setNegativeButton("知道了", null).show();
        }    
        
    // 检查签名是否超长
        strTemp = this.et_user_tag.getText().toString();
        // Length is counted in UTF-16 units, so 20 Chinese characters pass and 21 fail.
        if( strTemp.length() > 20 )
        {
            strMsg = "个人签名不可以超20个字哟~";
            bSucc = false;
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage(strMsg).setNegativeButton("知道了", null).show();
        }
        
    // 新账号不能再创建了
        if( !this.ifCanCreateUserAccount() )
        {
            strMsg = "不可以多次创建新账号哟~";
            bSucc = false;
            new AlertDialog.Builder(this).setTitle("温馨提示")
                           .setMessage(strMsg).setNegativeButton("知道了", null).show();
        }    
        
        return bSucc;
    }
// ---------------------------------------------------------------------- 
    // 检查用户账号创建个数
    private boolean  ifCanCreateUserAccount()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  pref = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strUserTime = resource.getString(R.string.new_user_tms);
        int        iExistUserTime = pref.getInt(strUserTime, 0);
        // Counts 0 to 3 pass, so four first-time registrations succeed; after the fourth,
        // addCreateUserTimes stores 4 and this returns false.
        if( iExistUserTime > 3 )    // 如果不允许多次创建新账号 
            return false;
        return true;
    }
// ---------------------------------------------------------------------- 
    // 增加用户创建账号次数
    private void  addCreateUserTimes()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        SharedPreferences  pref = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strUserTime = resource.getString(R.string.new_user_tms);
        int        iExistUserTime = pref.getInt(strUserTime, 0);
        // Read, increment and write are separate steps; called once per successful first
        // registration from the handler.
        iExistUserTime++;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strUserTime, iExistUserTime);
        editor.apply();
    }
// ---------------------------------------------------------------------- 
    // 获取当前用户的ID号
    private String  getCurrentUserID()
    {
        Resources  resource = this.getResources();
        String     configFile = resource.getString(R.string.config_file);
        String     key = resource.getString(R.string.user_key);
        SharedPreferences  pref = this.getSharedPreferences(configFile, MODE_PRIVATE );
        String     strCurUserID = pref.getString(key, "");
        if( strCurUserID == null || strCurUserID.length() <= 0 )
        {
            // When no id is stored, CacheInfoMgr creates one and initialises the related user
            // data.
            strCurUserID = CacheInfoMgr.initUserIdInfoAll(this);  // 获取用户ID及初始化相关信息
        }
        return strCurUserID;
    }
// ---------------------------------------------------------------------- 
    // 判定是否可以修改网络昵称
    private boolean  canModifyNetName()
    { 
        long  lCurDateDay = CacheInfoMgr.getCurDateDay();
        // The nickname change day comes from CacheInfoMgr; saveRegUserInfo updates it when a new
        // nickname is saved.
        long  lPreDateDay = CacheInfoMgr.getPreRegUserDateday(this);
        
      // 如果名字被修改 
        String  strNewNetName = this.et_net_name.getText().toString();
        // Only a changed nickname is subject to the cooldown; saving an unchanged nickname with a
        // new grade or signature always passes.
        if( !this.mstr_preNetName.equals(strNewNetName) )
        {
            long iPassDayCnt = lCurDateDay - lPreDateDay;
            if( iPassDayCnt < MODIFY_DAY_LIMIT )
            {
                new AlertDialog.Builder(this).setTitle("温馨提示")
                               .setMessage("亲，" + MODIFY_DAY_LIMIT + "天内名字只可以修改一次哟！您还需等待 " + (MODIFY_DAY_LIMIT-iPassDayCnt) + " 天")
                               .setNegativeButton("知道了", null).show();
                    return false;
            }
        }
        return true;
    }
    
// ---------------------------------------------------------------------- 
    private void doRegUserInfo()
    {
        // The cooldown check comes first, so a blocked nickname change sends nothing and leaves
        // the button enabled.
        if( !this.canModifyNetName() ) return;
        this.tv_result.setText("正在处理...");
        Resources resource = this.getResources();
        String    configFile = resource.getString(R.string.config_file);
        String    strKey = resource.getString(R.string.user_key);
        SharedPreferences config = this.getSharedPreferences(configFile, MODE_PRIVATE);
        // Every view value is read here on the UI thread and kept in finals, because the worker
        // thread must not touch the views.
        final String strUserName = this.getCurrentUserID();   // 获取当前用户的ID号
        final String strNetName = CacheInfoMgr.FormateDbString(this.et_net_name.getText().toString());
        final String strGrade = this.spinner_user_grade.getSelectedItem().toString();
        final String strUserTag = CacheInfoMgr.FormateDbString(this.et_user_tag.getText().toString());
// 获取手机号
        PhoneInfo  pinfo = new PhoneInfo(this);
        String  strNativePhoneNum = pinfo.getNativePhoneNumber();
        // The device phone number is sent as "realname" unless the server already supplied a real
        // name, which takes priority.
        String  strRealName = strNativePhoneNum;
        if( this.mstr_theServRealName.length() > 0 )   // 如果存在真实姓名，就存放之
        {
            strRealName = this.mstr_theServRealName;
        }
        // Disabled to stop duplicate submissions; the handler re-enables it on both the success
        // and the failure message.
        btn_save_reguser.setEnabled(false);
        final String strMobileNo = strRealName;
        Thread  thread = new Thread()
        {
            @Override
            public void run()
            {
                String    strSetupAsp = getResources().getString(R.string.save_reguser_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Both connect and read time out after 15 seconds, and a timeout ends up in the
                // IOException branch as REG_USER_FAIL.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                FormBody  body = new FormBody.Builder().add("username", strUserName)
                                                       .add("netname", strNetName)
                                                       .add("usertag", strUserTag)
                                                       .add("grade", strGrade)
                                                       .add("score", "500")   // 只赠送固定分数
                                                       .add("realname", strMobileNo)
                                                       .add("realday", ""+CacheInfoMgr.getCurDateDay())
                                                       .build();
                Request request = new Request.Builder().post(body).url(strSetupAsp).build();
                Call    call = client.newCall(request);
                // try-with-resources closes the response after the body has been read.
                try (Response response = call.execute())
                {
                    if( response.isSuccessful() )
                    {
                        // The trimmed body goes to the handler as the message object; the handler
                        // treats any text containing "success" as accepted.
                        String  strResult = response.body().string();
                        strResult = strResult.trim();
                        Log.i("zlq-result", strResult);
                        Message msg = mh_MsgHander.obtainMessage();
                        msg.what = R.integer.REG_USER_SUCCESS;
                        msg.obj = strResult;
                        mh_MsgHander.sendMessage(msg);
                    }
                    else
                    {
                        // A non-2xx status and an I/O error produce the same failure message.
                        mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                    }
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                }
            }
        };
        thread.start();
    }
// ---------------------------------------------------------------------- 
    @Override
    protected void onResume()
    {
        super.onResume();
        // Focus is taken again on every resume, not just on the first start.
        this.focus.setFocusable(true);
        this.focus.setFocusableInTouchMode(true);
        this.focus.requestFocus();
    }

// ---------------------------------------------------------------------- 
    // 记录请求权限状态
    private void saveRequestPrivstate(int iCount)
    {
        Resources  resources = this.getResources();
        String     strConfigfile = resources.getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigfile, MODE_PRIVATE);
        String     strName = resources.getString(R.string.done_request_priv);
        // Adds iCount to the stored total; checkAndRequestPermission passes 1 each time it fires a
        // request.
        int        iNewCount = pref.getInt(strName, 0) + iCount;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strName, iNewCount);
        editor.apply();
    }

// ---------------------------------------------------------------------- 
    // 是否已经在该阶段已经请求过权限了
    private boolean haveRequestPriv()
    {
        Resources  resources = this.getResources();
        String     strConfigfile = resources.getString(R.string.config_file);
        SharedPreferences pref = getSharedPreferences(strConfigfile, MODE_PRIVATE);
        String     strName = resources.getString(R.string.done_request_priv);
        int        iPrivCount = pref.getInt(strName, 0);
        // At or above MAX_PRIV_TIME the app no longer asks, whatever the user answered.
        if( iPrivCount >= MAX_PRIV_TIME )
        {
            return true;
        }
        return false;
    }

// ---------------------------------------------------------------------- 
    //  检查请求权限是否本地没有
    @TargetApi(23)
    private boolean  checkAndRequestPermission()
    {
        // checkSelfPermission and requestPermissions are API 23 Activity methods, hence the target
        // annotation.
        String PERMISSION_READ = "android.permission.READ_EXTERNAL_STORAGE";
        String PERMISSION_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
        List lackedPermission = new ArrayList();   // 申请没有得到过的权限
        if (!(checkSelfPermission(PERMISSION_READ) == PackageManager.PERMISSION_GRANTED))
        {
            lackedPermission.add(PERMISSION_READ);
        }
        if (!(checkSelfPermission(PERMISSION_WRITE) == PackageManager.PERMISSION_GRANTED))
        {
            lackedPermission.add(PERMISSION_WRITE);
        }

        // With nothing missing, this returns true at once and no dialog appears.
        if (lackedPermission.size() != 0)   // 如果没有请求权限
        {
            // If permissions are missing but were requested before, this returns true, so the
            // avatar flow continues without storage access.
            if( this.haveRequestPriv() ) return true;   // 已请求过，不再弹出
            final AlertDialog   CloseDlg = new AlertDialog.Builder(this).create();  // 可关闭的对话框
            CloseDlg.show();
            Window window = CloseDlg.getWindow();
            window.setContentView(R.layout.alert_quanxian);
            final Button  btn_ok = window.findViewById(R.id.btn_ok);
            TextView   tv_showtip = window.findViewById(R.id.tv_showtip);
            tv_showtip.setText("我们需要申请您的存储权限，用于完成头像的设置！");
            btn_ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    CloseDlg.dismiss();
                }
            });
            // The request is fired from the dismiss listener, so tapping OK, pressing back or
            // touching outside all lead to the system prompt with code 1024 and bump the stored
            // count.
            CloseDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    String[] requestPermissions = new String[lackedPermission.size()];
                    lackedPermission.toArray(requestPermissions);
                    requestPermissions(requestPermissions, 1024);
                    saveRequestPrivstate(1);    // 已请求过权限 
                }
            });
            
            return false;
        }

        return true;
    }

// ---------------------------------------------------------------------- 
    // 判定所有权限是否通过 
    private boolean hasAllPermissionsGranted(int[] grantResults)
    {
        // An empty results array yields true, because the loop never runs.
        for (int grantResult : grantResults)
        {
            if (grantResult == PackageManager.PERMISSION_DENIED)
            {
                return false;
            } 
        } 
        return true;
    }
    
// ---------------------------------------------------------------------- 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant under code 1024 starts InitLocalDbService; a denial, or any other request code,
        // shows how to re-enable storage access in the system settings.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults))
        {
        // 请求成功。这里要创建数据库
            this.procLocalDatabase();
        }
        else
        {
            new android.app.AlertDialog.Builder(this)
                                    .setTitle("温馨提示").setMessage("关闭存储权限会影响头像的正常设置，如需再次打开可进入手机系统[设置]-[应用]-[权限管理]中进行设置")
                                    .setCancelable(true).setNegativeButton("OK",null).show();
        }
    }

// ---------------------------------------------------------------------- 
    private void procLocalDatabase()
    {
        Intent  intent = new Intent(this, InitLocalDbService.class);
        this.startService(intent);
    }

// ---------------------------------------------------------------------- 
    private static class RegUserHandler extends Handler     // 注册
    {
        /**
         * The weak reference lets a finished activity be collected while a network reply is still
         * pending; handleMessage then finds null and drops the message.
         */
        private final WeakReference<RegUserActivity> mActivity;

        public RegUserHandler(RegUserActivity activity)
        {
            mActivity = new WeakReference<RegUserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) 
        {
            RegUserActivity activity = mActivity.get();
            // Messages are also ignored after onDestroy has cleared mb_isActivityRun, even while
            // the object is still reachable.
            if ( activity == null || !activity.mb_isActivityRun ) return;   // 已经销毁或者没有运行了

            switch( msg.what )
            {
                case R.integer.REG_USER_FAIL:
                {
                    activity.btn_save_reguser.setEnabled(true);
                    if( activity.tv_result != null )
                        activity.tv_result.setText("保存失败：服务器没有响应");
                    break;
                }
                case R.integer.REG_USER_SUCCESS:
                {
                    activity.btn_save_reguser.setEnabled(true);
                    String  strMsg = (String)msg.obj;
                    // A 2xx reply counts as accepted only if its text contains "success"; any
                    // other text is shown after the failure prefix.
                    if( strMsg.contains("success") )
                    {
                        StringBuilder strbReward = new StringBuilder();
                    // 如果是第一次注册，那么赠送积分
                        if( !activity.mb_isUserReg )
                        {
                            activity.calcUserScoreToConfig(500);  // 计算新积分，并累积
                            strbReward.append("   赠送积分 ").append(500).append("    ");
                    // Toast弹出积分
                            String strPrompt = strbReward.toString();
                            ToastUtil toastUtil = new ToastUtil();
                            toastUtil.Short(activity.getApplicationContext(), strPrompt).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
                            
                            activity.addCreateUserTimes();  // 新账号创建个数增加 
                        }
                    // 还需保存在本地配置
                        if( activity.tv_result != null )
                            activity.tv_result.setText("已提交，待系统审核...");
                        // Local storage is updated only after the server has accepted the save;
                        // this also moves the nickname baseline and change day.
                        activity.saveRegUserInfo();    // 在本地配置中保存一份
                        activity.mb_isUserReg = true;
                    }
                    else
                    {
                        if( activity.tv_result != null )
                            activity.tv_result.setText("保存失败："+strMsg);
                    }
                    break;
                }
            }
        }
    }
    
// ---------------------------------------------------------------------- 
}
