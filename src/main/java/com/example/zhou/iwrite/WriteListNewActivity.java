/*
 * Shows a list of essays for a category passed in the launching intent. On create it requests the
 * address from the intent on a worker thread, splits the reply into "<br>"-separated records, and
 * shows them in shuffled order. A swipe-to-refresh fetches a second list from a server URL and
 * puts it ahead of the current rows. Each download reports back to the UI thread as a Handler
 * message whose what code picks the parsing path. Tapping a row hands the list and the tapped
 * index to ContentCycleHelp before opening ContentCycleActivity, and onDestroy resets that shared
 * state.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WriteListNewActivity extends AppCompatActivity implements View.OnClickListener {

	private ListView mlv_WriteList;
	private ImageButton mbtn_Back;
	private TextView tv_lstnumVstotal;
	private String mstr_curAddKey;
	private TextView tv_tipinfo,tv_title_info;
	private SwipeRefreshLayout vpswipe_layout;
	/**
	 * Set only after a refresh succeeds, so a failed refresh can be retried by pulling again, but
	 * after one success later pulls just stop the spinner.
	 */
	private boolean mb_haveLoadNewList;

	private WriteListAdapter ma_loadAdapter;
	private ArrayList<Map<String, String>> mlst_CachData;

	/**
	 * Backing list owned by the adapter; the parse methods change it in place and then notify the
	 * adapter.
	 */
	private ArrayList<Map<String, String>> mlst_LoadData;
	private String mstr_fileName;

	private Handler mh_Handler;

	/**
	 * Turned off in onDestroy so that replies arriving after the screen closes are dropped by the
	 * handler.
	 */
	private boolean mb_isActivityRun;

	private String mstr_curMainSearchKey;
	/**
	 * Record terminator: text after the last separator is never parsed, so an unterminated final
	 * record is dropped.
	 */
	static final String USER_FLIT_KEY = "<br>";

	/**
	 * Request and result codes come in pairs, one pair for the initial file load and one for the
	 * refresh, and DownLoad_Link_Html_Msg posts whichever pair it was given.
	 */
	private final static int FILE_LOAD_OK = 2048;
	private final static int FILE_LOAD_NOK = 2056;

	private static final int WRITE_LOAD_OK = 29238;
	private static final int WRITE_LOAD_NOK = 28727;

	/**
	 * Holds the activity weakly so that a download thread still running does not keep a finished
	 * activity alive.
	 */
	private static class WriteListNewHandler extends Handler {
		private final WeakReference<WriteListNewActivity> mActivity;

		public WriteListNewHandler(WriteListNewActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WriteListNewActivity activity = mActivity.get();
			if (activity == null || !activity.mb_isActivityRun)
				return;
			switch (msg.what) {
			case FILE_LOAD_OK:
				activity.showWriteList((String) msg.obj);
				activity.endSearchLocal();
				break;
			case FILE_LOAD_NOK:
				Toast.makeText(activity,"刷新失败：" + msg.obj, Toast.LENGTH_SHORT).show();
				activity.endSearchLocal();
				break;
			case WRITE_LOAD_OK:
				activity.mb_haveLoadNewList = true;
				activity.showNewWriteList((String) msg.obj);
				activity.endLoad();
				break;
			case WRITE_LOAD_NOK:
				Toast.makeText(activity,"刷新失败：" + msg.obj, Toast.LENGTH_SHORT).show();
				activity.endLoad();
				break;
			}
		}
	}

	/**
	 * Unlike showWriteList, this keeps the existing rows, leaves word counts without a prefix and
	 * does not shuffle. Each record is inserted at index 0, so "a<br>b<br>" on top of old rows [x]
	 * gives [b, a, x].
	 */
	private void showNewWriteList(String stt_Msg) {

		int startIndex = stt_Msg.indexOf(USER_FLIT_KEY);
		while(startIndex >= 0 && stt_Msg.length() > 0){
			String curMsg = stt_Msg.substring(0, startIndex);
			stt_Msg = stt_Msg.substring(startIndex + USER_FLIT_KEY.length());
			Map<String, String> writeItem = new HashMap<String,String>();
			// Each field is stored under two keys with the same value, so readers of either key
			// see it.
			String titleStr = CacheInfoMgr.getValueByKey(curMsg, "name");
			writeItem.put("title", titleStr);
			writeItem.put("name", titleStr);

			String grade_str = CacheInfoMgr.getValueByKey(curMsg, "maintype");
			writeItem.put("grade", grade_str);
			writeItem.put("maintype", grade_str);

			String subtypeStr = CacheInfoMgr.getValueByKey(curMsg, "subtype");
			writeItem.put("filelink", subtypeStr);
			writeItem.put("subtype", subtypeStr);

			String wordnumStr = CacheInfoMgr.getValueByKey(curMsg, "wordnum");
			writeItem.put("wordnum", wordnumStr);

			// Inserting at the front reverses the server order among the new records.
			mlst_LoadData.add(0, writeItem);
			
			startIndex = stt_Msg.indexOf(USER_FLIT_KEY);
		}

		if (mlv_WriteList != null)
			ma_loadAdapter.notifyDataSetChanged();

		String showStr = "今日推荐 "+mlst_LoadData.size()+" 篇";
		tv_lstnumVstotal.setText(showStr);
	}

	/**
	 * Replaces the whole list, for example "a<br>b<br>c" gives two rows and drops "c", then
	 * shuffles and scrolls to the top.
	 */
	private void showWriteList(String stt_Msg) {
		mlst_LoadData.clear();
		int startIndex = stt_Msg.indexOf(USER_FLIT_KEY);
		while(startIndex >= 0 && stt_Msg.length() > 0){
			String curMsg = stt_Msg.substring(0, startIndex);
			stt_Msg = stt_Msg.substring(startIndex + USER_FLIT_KEY.length());
			Map<String, String> writeItem = new HashMap<String, String>();
			String titleStr = CacheInfoMgr.getValueByKey(curMsg, "name");
			writeItem.put("title", titleStr);
			writeItem.put("name", titleStr);

			String grade_str = CacheInfoMgr.getValueByKey(curMsg, "maintype");
			writeItem.put("grade", grade_str);
			writeItem.put("maintype", grade_str);

			String subtypeStr = CacheInfoMgr.getValueByKey(curMsg, "subtype");
			writeItem.put("filelink", subtypeStr);
			writeItem.put("subtype", subtypeStr);
			
			String wordnumStr = CacheInfoMgr.getValueByKey(curMsg, "wordnum");
			// The word count is stored with a display prefix here, whereas the refresh path stores
			// the raw value.
			writeItem.put("wordnum", "字数："+wordnumStr);
			
			mlst_LoadData.add(0, writeItem);
			startIndex = stt_Msg.indexOf(USER_FLIT_KEY);
		}

		try {
			if (mlst_LoadData.size() > 0) {
				// The shuffle also undoes the reversal caused by inserting at index 0.
				Collections.shuffle(mlst_LoadData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mlv_WriteList != null)
			ma_loadAdapter.notifyDataSetChanged();

		String showStr = "今日推荐 " + mlst_LoadData.size() + " 篇";
		tv_lstnumVstotal.setText(showStr);
		mlv_WriteList.smoothScrollToPosition(0);
	}

	private void endSearchLocal() {
		tv_title_info.setText(mstr_curMainSearchKey+"作文");
	}

	private void startSearchLocal() {
		tv_title_info.setText("作文查找中...");
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_writelist);
		// Must be true before the first download starts, or the handler would ignore its reply.
		mb_isActivityRun = true;

		mb_haveLoadNewList = false;
		// The handler has to exist before procMainFilter, because the worker thread posts to it
		// only when it is non-null.
		mh_Handler = new WriteListNewHandler(this);
		init();

		Intent it = getIntent();
		mstr_fileName = it.getStringExtra(UnitHelper.FILE_KEY_NAME);
		mstr_curMainSearchKey = it.getStringExtra(UnitHelper.TYPE_KEY_NAME);
		// Both query keys start out equal to the category, so category K requests ?key1=K&key2=K.
		mstr_curAddKey = mstr_curMainSearchKey;
		procMainFilter();
	}

	private void init() {
		mbtn_Back = findViewById(R.id.btn_back);
		tv_lstnumVstotal = findViewById(R.id.tv_lstnumVstotal);
		tv_title_info = findViewById(R.id.tv_title_info);
		// The tip stays visible until the first refresh ends, and endLoad hides it for good.
		tv_tipinfo = findViewById(R.id.tv_tipinfo); tv_tipinfo.setVisibility(View.VISIBLE);

		vpswipe_layout = findViewById(R.id.vpswipe_layout);
		mbtn_Back.setOnClickListener(this);

		vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				procRefreshNewList();
			}
		});

		mlst_LoadData = new ArrayList<Map<String, String>>();
		mlst_CachData = new ArrayList<Map<String, String>>();
		mlv_WriteList = findViewById(R.id.lv_writelist);
		ma_loadAdapter = new WriteListAdapter(this, mlst_LoadData);
		mlv_WriteList.setAdapter(ma_loadAdapter);
		// listview click method
		mlv_WriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// The viewer gets the list and the position, so the position must match the
					// list's current order, which may have been shuffled or had rows prepended.
					ContentCycleHelp.Instance().setWriteListData(mlst_LoadData);
					ContentCycleHelp.Instance().setCurWriteIndex(position);

					Intent rintent = new Intent(WriteListNewActivity.this, ContentCycleActivity.class);
					rintent.putExtra("CNTTYPE", 0);
					WriteListNewActivity.this.startActivity(rintent);
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});

	}

	private void procMainFilter() {
		startSearchLocal();
		DownLoad_Link_Html_Msg(mstr_fileName, FILE_LOAD_OK, FILE_LOAD_NOK);
	}

	@Override
	protected void onDestroy() {
		if (mlst_LoadData != null)
			mlst_LoadData.clear();
		// Clears the shared list and sets the index to -1 so the viewer no longer refers to this
		// screen's data.
		ContentCycleHelp.Instance().setWriteListData(null);
		ContentCycleHelp.Instance().setCurWriteIndex(-1);
		mb_isActivityRun = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int flag = v.getId();
		switch (flag) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	private void startLoad(){
		if (vpswipe_layout != null){
			vpswipe_layout.setRefreshing(true);
		}

		if (tv_tipinfo != null){
			tv_tipinfo.setText("拼命加载中...");
		}
	}

	private void endLoad(){
		if (vpswipe_layout != null){
			vpswipe_layout.setRefreshing(false);
		}

		if (tv_tipinfo != null){
			tv_tipinfo.setVisibility(View.GONE);
		}
	}

	private void procRefreshNewList() {
		startLoad();
		// The spinner is already on from startLoad, so the branch that skips the download must
		// still call endLoad to turn it off.
		if(!mb_haveLoadNewList)
			doRefreshNewList();
		else{
			endLoad();
		}
	}

	private void doRefreshNewList() {
		// The address comes from a string resource plus both keys, and the reply is routed to
		// showNewWriteList.
		String urlstr = getResources().getString(R.string.get_writelist_new_asp) + "?key1="+mstr_curMainSearchKey+"&key2="+mstr_curAddKey;
		DownLoad_Link_Html_Msg(urlstr, WRITE_LOAD_OK,WRITE_LOAD_NOK);
	}

	/**
	 * Builds a new client on each call with 15-second connect and read timeouts and runs the GET
	 * on a new thread. It posts the ok code with the trimmed body, or the failure code with a
	 * reason, and the handler delivers either on the main thread.
	 */
	private void DownLoad_Link_Html_Msg(final String srcUrl, final int htmlLoadOk, final int htmlLoadNok) {
		new Thread() {
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);

				OkHttpClient client = builder.build();

				Request request = new Request.Builder().get().url(srcUrl).build();
				Call call = client.newCall(request);
				// Try-with-resources closes the response, and with it the body, on every path.
				try (Response response = call.execute()) {
					if (response.isSuccessful()){
						// Trimming removes surrounding whitespace, so a body that ends in "<br>\n"
						// still parses its last record.
						String show_html = response.body().string().trim();
						if (mh_Handler != null){
								Message msg = mh_Handler.obtainMessage();
								msg.what = htmlLoadOk;
								msg.obj = show_html;
								mh_Handler.sendMessage(msg);
						}
					}else {
						// A non-2xx response and an IOException both send the failure code with the
						// reason as the message object.
						if (mh_Handler != null)
							mh_Handler.sendMessage(mh_Handler.obtainMessage(htmlLoadNok, "HTTP " + response.code()));
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (mh_Handler != null)
						mh_Handler.sendMessage(mh_Handler.obtainMessage(htmlLoadNok, e.getMessage()));
				}
			}
		}.start();
	}

}
