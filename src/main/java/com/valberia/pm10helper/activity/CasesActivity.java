/*
 * Shows every case stored in DatabaseService as a list, with tap-to-review and swipe-to-delete.
 * onCreate records that the page has been visited and binds the service; onServiceConnected copies
 * all cases into caseList and only then calls init to build the list, because the list and its
 * delete action need the binder. Deleting removes the case file from external storage first, and
 * removes the database row only when that deletion succeeds or the file is already gone.
 */
package com.valberia.pm10helper.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.adapter.CaseListAdapter;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.tools.DatabaseService;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenu;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuCreator;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuItem;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuListView;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CasesActivity extends Activity {

	// 传递个例到回放界面的key
	public static String EXTRA_KEY_REVIEW_CASE = "extraReviewCase";
	private Context mContext;
	private CaseListAdapter adapter;
	private List<Case> caseList = new ArrayList<Case>();
	private DatabaseService.MyBinder mBinder;

	private SharedPreferences pref;
	// 是否为第一次进入个例管理页面
	public static final String KEY_CASEMANAGER_FIRST_START = "caseManagerFirstManager";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cases);
		mContext = this;
		pref = getSharedPreferences(MyApplication.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// 1.判断是否第一次进入页面
		boolean isFirstManager = pref.getBoolean(KEY_CASEMANAGER_FIRST_START, true);
		// The first-visit flag defaults to true and is set to false on the first entry; this
		// screen writes it and does not otherwise act on it.
		if (isFirstManager) {
			// 第一次跳转到个例管理页面时将参数设为false
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(KEY_CASEMANAGER_FIRST_START, false);
			editor.commit();
		}
		// 绑定数据库服务
		Intent intent = new Intent(this, DatabaseService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(conn);
	}

	private void init() {
		ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		imageView1.setOnClickListener(listener);
		textView1.setOnClickListener(listener);

		// 初始化适配器数据
		adapter = new CaseListAdapter(this);
		// 如果无检测数据则直接返回
		if (caseList.size() == 0) {
			// With no cases the method returns before the adapter, the click listener or the swipe
			// menu is attached to the list view.
			return;
		}
		for (int i = 0; i < caseList.size(); i++) {
			adapter.add(caseList.get(i));
		}

		// 添加适配器到listview
		SwipeMenuListView listView = (SwipeMenuListView) this
				.findViewById(R.id.expand_listview);
		listView.setAdapter(adapter);
		// 设置item点击事件,跳转
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Case caInfo = (Case) adapter.getItem(position);
				// 跳转至回放个例界面
				Intent intent = new Intent(CasesActivity.this,
						ReviewWaveActivity.class);
				intent.putExtra(EXTRA_KEY_REVIEW_CASE, caInfo);
				startActivity(intent);
				// 修改该item为已读状态
				caInfo.setHasRead(true);
				mBinder.updateCaseReadState(caInfo.getId(), true);
				adapter.notifyDataSetChanged();
			}
		});

		// create menu
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.RED));
				// 86 dp converted to pixels; at density 2.0 that is 172 px.
				deleteItem.setWidth(dip2px(86));
				deleteItem.setTitle(getString(R.string.string_delete));
				deleteItem.setTitleSize(16);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		listView.setMenuCreator(creator);
		// step 2. listener item click event
		listView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(SwipeMenuListView listView,
							SwipeMenuView view, int position, SwipeMenu menu,
							int index) {
						// The creator adds exactly one menu item, so index 0 is the delete action.
						switch (index) {
						case 0:

							// delete
							Case item = (Case) adapter.getItem(position);
							// 删除成功则删除adapter中的个例
							String url = Environment.getExternalStorageDirectory() + MyApplication.APP_SAVE_DATA_DIR_NAME + "/" + item.getFileName();
							// The path is the external storage root, then the app data folder,
							// then "/" and the case's file name.
							File file = new File(url);
							// A missing file counts as already deleted, so the case is still
							// removed from the list and the database; when the file exists and
							// delete fails, the list and the database are left untouched.
							if (!file.exists()) {
								adapter.remove(item);
								adapter.notifyDataSetChanged();
								mBinder.deleteData(item.getId());
								Toast.makeText(mContext,
										R.string.string_toast_delete_success,
										Toast.LENGTH_SHORT).show();
							} else {
								// 删除文件
								if (file.delete()) {
									adapter.remove(item);
									adapter.notifyDataSetChanged();
									mBinder.deleteData(item.getId());

									Toast.makeText(mContext,
											R.string.string_toast_delete_success,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext,
											R.string.string_toast_delete_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
							break;
						}
					}
				});

	}

	private int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 86 dp at density 1.75 is
		// 150.5, plus 0.5 gives 151, where plain truncation would give 150.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Bound in onCreate and released in onDestroy; all list setup waits for this callback.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (DatabaseService.MyBinder) service;
			// 1.获取到所有的检测数据
			caseList.clear();
			// Clearing first keeps a reconnect from appending the same cases a second time.
			List<Case> queryAllCases = mBinder.queryAllCases();
			caseList.addAll(queryAllCases);

			// init runs only here, after caseList is loaded, so the list view stays empty until
			// the service connects.
			init();
		}
	};

}
