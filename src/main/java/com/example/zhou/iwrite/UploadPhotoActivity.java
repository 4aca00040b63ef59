/*
 * Has no layout of its own. It launches the system content picker at once and reads the chosen
 * image fully into memory. If storage permissions are granted it also writes a copy to the app's
 * external files folder. It then uploads the bytes with the stored user ID as a multipart form on
 * a background thread. The caller gets RESULT_OK with "ok" or "fail" in the result extra; a
 * cancelled pick returns no data.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// 选取头像图片，保存为用户头像文件并上传到服务器；结果放在 "result" 中返回
public class UploadPhotoActivity extends AppCompatActivity
{
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The chosen image comes back through onActivityResult under request code PICK_IMAGE.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Another request code, a cancelled pick or a reply without a URI closes the screen with
        // the default result, RESULT_CANCELED.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
        {
            finish();   // 取消选择，不返回数据
            return;
        }
        Resources resource = getResources();
        SharedPreferences config = CacheInfoMgr.getConfig(this);
        final String strUserName = config.getString(resource.getString(R.string.user_key), "");
        final byte[] imgBytes;
        try (InputStream in = getContentResolver().openInputStream(data.getData()))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads the stream 8 KB at a time until it ends.
            for (int n; (n = in.read(buf)) > 0; )
                bos.write(buf, 0, n);
            imgBytes = bos.toByteArray();
            // Without both storage permissions the local copy is skipped, but the upload still
            // goes ahead. The file name comes from the config, with userphoto.jpg as the default.
            if (CacheInfoMgr.ifHaveStoragePriv(this))
            {
                String strFileName = config.getString(resource.getString(R.string.user_photo_file), "userphoto.jpg");
                try (FileOutputStream out = new FileOutputStream(CacheInfoMgr.Instance().getSystemDBFilePath(this, strFileName)))
                {
                    out.write(imgBytes);
                }
            }
        }
        catch (Exception e)
        {
            // A read or write failure returns fail at once, and no upload is started.
            e.printStackTrace();
            finishWithResult("fail");
            return;
        }
        final String strUploadAsp = resource.getString(R.string.upload_userimg_asp);
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("username", strUserName)
                        .addFormDataPart("file", "userphoto.jpg", RequestBody.create(MediaType.get("image/jpeg"), imgBytes))
                        .build();
                String strResult = "fail";
                try (Response response = client.newCall(new Request.Builder().post(body).url(strUploadAsp).build()).execute())
                {
                    // Only a 2xx reply whose body contains success counts as ok; every other
                    // outcome, including an exception, stays fail.
                    if (response.isSuccessful() && response.body().string().contains("success"))
                        strResult = "ok";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                final String strShow = strResult;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Sets the result and closes the screen back on the UI thread.
                        finishWithResult(strShow);
                    }
                });
            }
        }.start();
    }

    private void finishWithResult(String strResult)
    {
        setResult(RESULT_OK, new Intent().putExtra("result", strResult));
        finish();
    }
}
