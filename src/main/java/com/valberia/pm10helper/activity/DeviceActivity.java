/*
 * Connects over Bluetooth to the device named in the launching intent, pulls its cases into the
 * local store, and lists them; tapping a row opens a review screen. DealMsg is the device callback
 * chain: it sets the time, pushes settings, asks for the case list and then for cases one at a
 * time, posting MessageFactory messages to mHandler for all dialog and list work. unuploadCases,
 * downloadCaseIndex and downloadCaseCount are shared between those callbacks and the handler, and
 * each finished case triggers the request for the next. Storage goes through the DatabaseService
 * binder, and reading and storing cases need that binding to have completed.
 */
package com.valberia.pm10helper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.adapter.CaseListAdapter;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.communicate.BleBluetoothConnect;
import com.valberia.pm10helper.communicate.BluetoothConnect;
import com.valberia.pm10helper.communicate.CallMsg;
import com.valberia.pm10helper.communicate.Connect;
import com.valberia.pm10helper.tools.DatabaseService;
import com.valberia.pm10helper.tools.MessageFactory;
import com.valberia.pm10helper.tools.ToolUtil;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuListView;

import java.io.File;

public class DeviceActivity extends Activity {

	private String TAG = DeviceActivity.class.getSimpleName();
	private Context mContext;
	private Connect mConnect;
	private BluetoothDevice device;
	private DealMsg mCallMsg;
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private ProgressDialog mProgressDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Set by CaseListMsg and cleared on new data, timeout, or when the download dialog is
	 * dismissed; the handler indexes it with downloadCaseIndex.
	 */
	private CaseInfo[] unuploadCases;
	private DatabaseService.MyBinder mBinder;
	private CaseListAdapter adapter;

	/**
	 * Number of cases started so far: raised on each MESSAGE_DOWNLOAD_START and reset to 0 when a
	 * new count arrives or the download is abandoned.
	 */
	private int downloadCaseIndex = 0;
	/**
	 * Total to fetch, parsed from the MESSAGE_UNUPLOAD_DATA_COUNT string; the download stops when
	 * the index reaches it.
	 */
	private int downloadCaseCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_cases);
		// initView runs first because initData starts the connection, whose callbacks later fill
		// the adapter built here.
		initView();
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, DatabaseService.class);
		// mBinder is set only after onServiceConnected, so the list click and
		// MESSAGE_DOWNLOAD_END depend on the binding having completed.
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	private void initView() {
		ImageView ivBack = (ImageView) findViewById(R.id.imageView1);
		TextView tvTitleName = (TextView) findViewById(R.id.textView1);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// The back arrow and the title both just close the screen.
		ivBack.setOnClickListener(onClickListener);
		tvTitleName.setOnClickListener(onClickListener);

		SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.expand_listview);

		adapter = new CaseListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Case kase = (Case) adapter.getItem(position);
				Intent detailIntent = new Intent(DeviceActivity.this, ReviewWaveActivity.class);
				detailIntent.putExtra(CasesActivity.EXTRA_KEY_REVIEW_CASE, kase);
				startActivity(detailIntent);
				// The row is marked read both in memory, so the list redraws at once, and in the
				// store by its database id.
				kase.setHasRead(true);
				mBinder.updateCaseReadState(kase.getId(), true);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void initData() {
		// 检查默认sd卡下是否有文件夹PM10SyncSoft
		File file = null;
		String filePath = "";
		filePath = Environment.getExternalStorageDirectory() + MyApplication.APP_SAVE_DATA_DIR_NAME;
		file = new File(filePath);
		// mkdir makes only the last path element, so this relies on the external storage root
		// existing.
		if (!file.exists()) {
			file.mkdir();
		}
		sharedPreferences = getSharedPreferences(MyApplication.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		Intent intent = getIntent();
		String deviceInfo = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_INFO);
		// With no device string the screen stays empty and mConnect stays null; onDestroy checks
		// for that.
		if (deviceInfo == null || "".equals(deviceInfo)) {
			return;
		}
		// 设备信息格式：名称\n地址
		String[] split = deviceInfo.split("\n");
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// The name goes to split[0] and the address to split[1]; both are saved so other screens
		// can read the current device.
		edit.putString(MyApplication.SHARED_PREF_KEY_CURRENT_DEVICE, split[0]);
		edit.putString(MyApplication.SHARED_PREF_KEY_CURRENT_ADDRESS, split[1]);
		edit.commit();
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_name);
		tvTitle.setText(split[0]);
		mCallMsg = new DealMsg();
		device = mBluetoothAdapter.getRemoteDevice(split[1]);
		// Classic and dual-mode devices are reached by address through BluetoothConnect, LE
		// devices through BleBluetoothConnect with the device object; any other type leaves
		// mConnect null and nothing connects.
		switch (device.getType()) {
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				mConnect = new BluetoothConnect(this, split[1], mCallMsg);
				mConnect.communicate();
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				mConnect = new BluetoothConnect(this, split[1], mCallMsg);
				mConnect.communicate();
				break;
			case BluetoothDevice.DEVICE_TYPE_LE:
				mConnect = new BleBluetoothConnect(this, device, mCallMsg);
				mConnect.communicate();
				break;
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on DatabaseService returning its MyBinder from onBind.
			mBinder = (DatabaseService.MyBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MessageFactory.MESSAGE_CONNECT_SUCCESS:
					// A dialog already on screen is kept as is; otherwise a new "sync setting"
					// dialog is shown, unless the activity is already destroyed.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
					} else {
						mProgressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setMessage(getString(R.string.string_sync_setting));
						if (!isDestroyed()) {
							mProgressDialog.show();
						}
					}
					break;
				case MessageFactory.MESSAGE_DOWNLOAD_START:
					// Shown as the 1-based position, e.g. the first start with a count of 3 reads
					// "1/3 0%".
					downloadCaseIndex++;
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.setMessage(getString(R.string.string_downloading) + "  " + downloadCaseIndex + "/" + downloadCaseCount + " 0%");
					} else {
						mProgressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setMessage(getString(R.string.string_downloading) + "  " + downloadCaseIndex + "/" + downloadCaseCount + " 0%");
						mProgressDialog.show();
						mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						// Dismissing the dialog wipes the download state, so a later case list
						// starts from zero.
						mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								unuploadCases = null;
								downloadCaseIndex = 0;
								downloadCaseCount = 0;
							}
						});
					}
					break;
				case MessageFactory.MESSAGE_DOWNLOAD_END:
					// downloadCaseIndex is 1-based by now, because MESSAGE_DOWNLOAD_START increments it
					// before each case. So an end must always follow its own start, and index - 1
					// picks the case just finished.
					CaseInfo caseData = unuploadCases[downloadCaseIndex - 1];
					Case kase = getCase(caseData);
					mBinder.insertData(kase);
					// With a count of 3, the end of case 1 requests unuploadCases[1] and the end
					// of case 2 requests unuploadCases[2]; the end of case 3 falls to the else
					// branch.
					if (downloadCaseIndex < downloadCaseCount) {
						mConnect.getSingleCase(unuploadCases[downloadCaseIndex]);
					} else {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// A new Case is built for each downloaded entry to fill the list, separate
						// from the objects already inserted, so every one appears unread.
						for (int i = 0; i < downloadCaseCount; i++) {
							CaseInfo caseData2 = unuploadCases[i];
							Case kase2 = getCase(caseData2);
							adapter.add(kase2);
						}
						adapter.notifyDataSetChanged();
						// endDownload is called on a new thread, not on the handler's thread.
						new Thread() {
							@Override
							public void run() {
								mConnect.endDownload();
							}
						}.start();
					}
					break;
				case MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT:
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					String value = (String) msg.obj;
					downloadCaseIndex = 0;
					// The count comes as a decimal string, e.g. "4" from CaseListMsg, or "0" when
					// the list was null.
					downloadCaseCount = Integer.parseInt(value);
					if (downloadCaseCount > 0) {
						try {
							// This sleep blocks the handler's thread for half a second before the
							// first case is requested.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The download is driven by callbacks: each SingleCaseEndMsg
						// (MESSAGE_DOWNLOAD_END) asks for the next case until the count is reached.
						mConnect.getSingleCase(unuploadCases[downloadCaseIndex]);
					} else {
						// With nothing to download, the user is told so, and OK closes the screen.
						new AlertDialog.Builder(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.string_toast_device_has_no_data).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
					}
					break;
				case MessageFactory.MESSAGE_DOWNLOAD_PROGRESS:
					// obj arrives as the boxed int from callProgressMsg, so it is turned back into
					// a number via its text.
					int progress = Integer.parseInt(msg.obj.toString());
					// This assumes a dialog already exists, so progress messages must only come
					// after a MESSAGE_DOWNLOAD_START.
					mProgressDialog.setMessage(getString(R.string.string_downloading) + "  " + downloadCaseIndex + "/" + downloadCaseCount + ": " + progress + "%");
					break;
				case MessageFactory.MESSAGE_DOWNLOAD_CONNECT_TIMEOUT:
					// A timeout drops the case list and counters the same way the dismiss listener
					// does, then closes the dialog.
					unuploadCases = null;
					downloadCaseIndex = 0;
					downloadCaseCount = 0;
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					break;
				case MessageFactory.MESSAGE_CONNECT_FAILED:
					// Any connection failure ends in a dialog whose OK closes the screen.
					new AlertDialog.Builder(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.string_toast_connect_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Maps a device CaseInfo to a stored Case; the checked time is derived from the file name and
	 * the case starts unread.
	 */
	public Case getCase(CaseInfo caseData) {
		Case kase = new Case();

		kase.setCaseId(caseData.getID());
		String fileName = caseData.getFileName();
		String checkedTime = ToolUtil.convertCheckedTimeForShow(fileName);
		kase.setCheckedTime(checkedTime);
		kase.setFileName(fileName);
		String analysisResult = caseData.getResult();
		// One trailing comma is trimmed, e.g. "A,B," becomes "A,B"; a null result is stored as
		// null.
		if (analysisResult != null && analysisResult.endsWith(",")) {
			analysisResult = analysisResult.substring(0, analysisResult.length() - 1);
		}
		kase.setAnalysisResult(analysisResult);
		kase.setHeartRate(caseData.getHR());
		// Integer division by 250, e.g. 7500 gives 30 and 7600 also gives 30.
		kase.setDuration(caseData.getDuration() / 250);
		kase.setHasRead(false);
		return kase;
	}

	@Override
	protected void onDestroy() {
		// The binding made in onStart is undone here rather than in onStop.
		super.onDestroy();
		// The link and the store stay while a case is reviewed, so a download goes on; both are
		// released only here.
		unbindService(conn);
		if (mConnect != null) {
			mConnect.bluetoothDestroy();
		}
	}

	/**
	 * Connection callbacks form a chain: connect, set time, config, read settings, case list, then
	 * one case at a time. UI work is posted to mHandler as MessageFactory messages.
	 */
	private class DealMsg extends CallMsg {

		@Override
		public void ConnectedMsg() {
			mHandler.obtainMessage(MessageFactory.MESSAGE_CONNECT_SUCCESS).sendToTarget();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mConnect.setTime();
		}

		@Override
		public void setTimeSuccess() {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Unset keys read as 0, so a fresh install sends language 0, duration 0 and sound 0.
			int deviceLanguage = sharedPreferences.getInt("LANGUAGE", 0);
			int deviceSound = sharedPreferences.getInt("SOUND", 0);
			int deviceDuration = sharedPreferences.getInt("DURATION", 0);

			int[] param = new int[6];
			// 语言设置：中文 0，日文 13，法文 4，其他 1
			if(deviceLanguage == 0){
				param[0] = 0;
			}else if(deviceLanguage == 2){
				param[0] = 13;
			}else if(deviceLanguage == 3){
				//法文
				param[0] = 4;
			}
			else{
				param[0] = 1;
			}

			// These three slots are always sent as 1, whatever the stored settings.
			param[1] = 1;
			param[2] = 1;
			param[3] = 1;
			//记录时长
			param[4] = deviceDuration;
			//声音
			param[5] = deviceSound;

			// 将设置选项同步到手机本地
			SharedPreferences mSettingPreferences = getSharedPreferences(MyApplication.SHARED_DEVICE_SETTINGS, MODE_PRIVATE);
			// The raw preference values, not the mapped param[0], are copied under new keys into a
			// separate settings file.
			mSettingPreferences.edit().putInt("deviceLanguage", deviceLanguage).putInt("deviceSound", deviceSound).putInt("deviceDuration", deviceDuration).commit();

			mConnect.configDevice(param);
		}

		@Override
		public void configDeviceSuccess() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mConnect.getSetInfo();
		}

		@Override
		public void getSetInfoSuccess() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reading the settings back leads to the case-list request, whose reply arrives in
			// CaseListMsg.
			mConnect.getCaseList(1);
		}

		@Override
		public void ConnectionexceptionMsg() {
			mHandler.obtainMessage(MessageFactory.MESSAGE_CONNECT_FAILED).sendToTarget();
		}

		@Override
		public void NewDataMsg(int newDataNum) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// New data on the device drops the old list and asks for the case list again, which
			// restarts the count and download.
			unuploadCases = null;
			mConnect.getCaseList(1);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void CaseListMsg(CaseInfo[] mcaseList) {
			// A null list is reported as a count of "0", which ends in the no-data dialog.
			if (mcaseList != null) {
				String tempDownNum = String.valueOf(mcaseList.length);
				unuploadCases = mcaseList;
				mHandler.obtainMessage(MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT, tempDownNum).sendToTarget();
			} else {
				unuploadCases = null;
				mHandler.obtainMessage(MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT, "0").sendToTarget();
			}
		}

		@Override
		public void SingleCaseStartMsg(int progress) {
			// The handler ignores the progress value for this message and just advances its own
			// index.
			mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_START, progress).sendToTarget();
		}

		@Override
		public void SingleCaseEndMsg(int progress) {
			mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_END, progress).sendToTarget();
		}

		@Override
		public void ConfigDeviceMsg(int[] changeDeviceSettings) {
			// The handler has no case for this message, so it falls to default and is dropped.
			mHandler.obtainMessage(MessageFactory.MESSAGE_UPDATE_DEVICE_SETTING, changeDeviceSettings).sendToTarget();
		}

		@Override
		public void callProgressMsg(int progress) {
			mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_PROGRESS, progress).sendToTarget();
		}

		@Override
		public void DeviceVersionMsg(String mversion) {
			// Only logs; the version string itself is not used.
			Log.e(TAG, "DeviceVersionMsg");
		}

		@Override
		public void ConnectionTimeout() {
			mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_CONNECT_TIMEOUT).sendToTarget();

		}
	}
}
