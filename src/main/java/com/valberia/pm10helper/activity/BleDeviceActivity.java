/*
 * Connects to a Bluetooth LE device picked on the previous screen, sends it the phone's time and
 * stored settings, then lists the cases the device returns and stores each one through the bound
 * DatabaseService. The nested DealMsg receives BleBluetoothConnect events and turns most of them
 * into MessageFactory codes posted to mHandler, which shows progress and alert dialogs and fills
 * the adapter. The expected sequence is connect, setTime, setTimeSuccess, configDevice, the case
 * count, then a start, progress and end message for each case. The download position is kept in
 * downloadCaseIndex and downloadCaseCount, which the handler branches share and reset on timeout
 * or when the dialog is dismissed.
 */
package com.valberia.pm10helper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.valberia.pm10helper.adapter.CaseAdapter;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.communicate.BleBluetoothConnect;
import com.valberia.pm10helper.communicate.CallMsg;
import com.valberia.pm10helper.tools.DatabaseService;
import com.valberia.pm10helper.tools.MessageFactory;
import com.valberia.pm10helper.tools.ToolUtil;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BleDeviceActivity extends Activity {
    private String TAG = "BleDeviceActivity";
    public static int para[] = new int[7];
    /**
     * Read from the "DELETE" preference in initData, defaulting to 2 when unset; being static, the
     * last value read stays visible outside this instance.
     */
    public static int isDelete = 2;
    /**
     * Divisor that turns a device duration into the value stored on a Case: a duration of 2500
     * gives 10, and integer division drops the remainder, so 2600 also gives 10.
     */
    private int SAMPLE = 250;
    private Context mContext;
    private BleBluetoothConnect mConnect;
    private DealMsg mCallMsg;
    // 连接的设备
    private BluetoothDevice device = null;
    private SharedPreferences sharedPreferences;
    private CaseAdapter adapter;
    private DatabaseService.MyBinder mBinder;
    /**
     * Backing list given to the CaseAdapter in initView; the download handler appends to it and
     * then calls notifyDataSetChanged, so it is changed only from handleMessage on the main
     * thread.
     */
    private List<Case> cases = new ArrayList<>();
    private int downloadCaseIndex = 0;// 未上传检测个例索引
    private int downloadCaseCount = 0;// 未上传检测个例总个数
    private CaseInfo[] unuploadCases;// 从设备获取的未上传个例数组 wait_for_upload/unupload list

    /**
     * One dialog reference reused across states: built on connect success or on a download start
     * when none is showing, and dismissed when the count arrives, when a case ends, or on timeout.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        setContentView(R.layout.activity_cases);
        // initView must run before initData, because initData may start the connection, and the
        // resulting messages reach a handler that uses the adapter created in initView.
        initView();
        initData();
    }

    /**
     * mBinder stays null until the service connects. The item click and MESSAGE_DOWNLOAD_END
     * both call it without a check.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Kept for the life of the binding; used to insert downloaded cases and to record a
            // case as read.
            mBinder = (DatabaseService.MyBinder) service;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 绑定服务
        this.bindService(new Intent(this, DatabaseService.class), conn,
                Context.BIND_AUTO_CREATE);
    }

    private void initView() {

        // The back icon and the title text share one listener that closes the screen.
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
        SwipeMenuListView mListview = (SwipeMenuListView) this
                .findViewById(R.id.expand_listview);
        // The adapter is given the cases list itself, which the download handler later appends to
        // before calling notifyDataSetChanged.
        adapter = new CaseAdapter(this, cases);
        mListview.setAdapter(adapter);

        // 设置item点击事件,跳转
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Case caInfo = (Case) adapter.getItem(position);
                // 跳转至回放个例界面
                Intent intent = new Intent(BleDeviceActivity.this,
                        ReviewWaveActivity.class);
                intent.putExtra(CasesActivity.EXTRA_KEY_REVIEW_CASE, caInfo);
                startActivity(intent);

                // 修改该item为已读状态
                caInfo.setHasRead(true);
                // The read flag is set both on the Case shown by the adapter, for the redraw
                // below, and in the database by id, so it persists beyond this screen.
                mBinder.updateCaseReadState(caInfo.getId(), true);
                adapter.notifyDataSetChanged();
            }

        });
    }

    private void initData() {
        // Creates the app data folder under external storage if it is absent; mkdir creates only
        // the last path level.
        File file = new File(Environment.getExternalStorageDirectory()
                + MyApplication.APP_SAVE_DATA_DIR_NAME);
        if (!file.exists()) {
            file.mkdir();
        }
        sharedPreferences = getSharedPreferences(MyApplication.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        // Expected as "name\naddress": for example "Meter\n00:11:22:33:44:55" splits into the name
        // at index 0 and the address at index 1; a string with no newline gives a single element,
        // and reading index 1 throws.
        String deviceInfo = getIntent().getStringExtra(
                DeviceListActivity.EXTRA_DEVICE_INFO);
        // Without device info no connection is made, so mConnect stays null. onDestroy guards for
        // that.
        if (deviceInfo == null || "".equals(deviceInfo)) {
            return;
        }

        // Read only when device info is present; otherwise isDelete keeps whatever static value it
        // already had.
        isDelete = sharedPreferences.getInt("DELETE", 2);
        // deviceInfo格式为: 设备名称\n设备地址
        String[] deviceInfos = deviceInfo.split("\n");
        // 保存当前连接的蓝牙设备名称和mac地址
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(
                MyApplication.SHARED_PREF_KEY_CURRENT_DEVICE,
                deviceInfos[0]);
        editor.putString(
                MyApplication.SHARED_PREF_KEY_CURRENT_ADDRESS,
                deviceInfos[1]);
        // commit writes synchronously, so the name and address are saved before the connection is
        // started below.
        editor.commit();
        // deviceInfo第二个元素是mac地址
        TextView title_name = (TextView) findViewById(R.id.tv_title_name);
        title_name.setText(deviceInfos[0]);
        // 发现设备时,如果获取到正在连接的蓝牙设备,去回调方法中进行不同操作
        mCallMsg = new DealMsg();
        // Only LE devices get a connection. Other types leave the screen empty with no
        // callbacks.
        device = (BluetoothDevice) getIntent().getExtras().get("device");
        // 新增的蓝牙设备,根据 蓝牙设备的类型 进行判断 type : 1-spp  2-ble
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            Log.e("TAG", "Ble蓝牙设备采用BleBluetoothConnect");
            // mCallMsg is passed in so that every connection event comes back through DealMsg;
            // communicate starts the exchange.
            mConnect = new BleBluetoothConnect(this, device, mCallMsg);
            mConnect.communicate();
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there. Every DealMsg callback posts a
     * MessageFactory code here instead of touching views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Shows a one-button alert whose OK closes this screen; posted by
                // ConnectionexceptionMsg.
                case MessageFactory.MESSAGE_CONNECT_FAILED:
                    /* 连接失败 */
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(R.string.string_toast_connect_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    break;

                // A new sync dialog is built only when none is showing, so a repeated success
                // message does not stack dialogs; its listeners do nothing, so dismissing it
                // leaves the download counters untouched.
                case MessageFactory.MESSAGE_CONNECT_SUCCESS:
                    /* 连接成功 让用户等待设置时间 并自动设置和同步时间 */
                    if (mProgressDialog == null
                            || (mProgressDialog != null && !mProgressDialog
                            .isShowing())) {
                        mProgressDialog = new ProgressDialog(
                                mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setMessage(getString(R.string.string_sync_setting));
                        mProgressDialog.show();
                        mProgressDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }

                                });
                        mProgressDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                    }
                                });
                    }

                    break;
                // Reads the static caseInfos list from BleBluetoothConnect rather than the message
                // payload. Every entry is converted and inserted into the database, but an entry
                // is added to the list view only when cases does not already contain an equal
                // Case. Dismissing a dialog built by DOWNLOAD_START then fires its listener and
                // zeroes the counters.
                case MessageFactory.MESSAGE_DOWNLOAD_END:
                    List<CaseInfo> caseInfos = BleBluetoothConnect.caseInfos;
                    Log.e(TAG, "数据数目 = " + caseInfos.size());
                    for (int i = 0; i < caseInfos.size(); i++) {
                        CaseInfo info = null;
                        info = caseInfos.get(i);
                        Case cas = getCase(info);
                        mBinder.insertData(cas);
                        // 相同则不添加adapter
                        if (!cases.contains(cas)) {
                            cases.add(cas);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;

                // Dismisses the sync dialog and restarts the index at 0 with the total sent by
                // CaseListMsg as a string. A total of 0, as sent for a null case array, shows a
                // no-data alert that closes the screen; a positive total only sets the count, and
                // the progress dialog appears on the first DOWNLOAD_START.
                case MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT:
                    /* 传过来的个例数量 */
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    String num = (String) msg.obj;
                    downloadCaseIndex = 0;
                    downloadCaseCount = Integer.parseInt(num);
                    if (downloadCaseCount > 0) {
                    } else {
                        builder = new AlertDialog.Builder(
                                mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder
                                .setTitle(
                                        R.string.string_toast_device_has_no_data)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                finish();

                                            }
                                        }).show();
                    }

                    break;

                // The index is raised before display, so with 3 cases the first start reads "1/3
                // 0%", then "2/3" and "3/3". A dialog already showing only has its text replaced;
                // otherwise a new one is built whose dismiss listener clears unuploadCases and
                // both counters.
                case MessageFactory.MESSAGE_DOWNLOAD_START:
                    /* 单个个例开始 */
                    downloadCaseIndex++;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setMessage(getString(R.string.string_downloading)
                                + "  "
                                + downloadCaseIndex
                                + "/"
                                + downloadCaseCount
                                + " " + "0%");
                    } else {
                        mProgressDialog = new ProgressDialog(
                                mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setMessage(getString(R.string.string_downloading)
                                + "  "
                                + downloadCaseIndex
                                + "/"
                                + downloadCaseCount
                                + " " + "0%");
                        mProgressDialog.show();
                        mProgressDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }

                                });
                        mProgressDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        unuploadCases = null;
                                        downloadCaseIndex = 0;
                                        downloadCaseCount = 0;
                                    }
                                });
                    }
                    break;
                // msg.obj holds the Integer from callProgressMsg, hence toString before parsing;
                // for case 2 of 5 at 40 the text ends "2/5: 40%". It expects an earlier connect or
                // start message to have built mProgressDialog.
                case MessageFactory.MESSAGE_DOWNLOAD_PROGRESS:
                    /* 单个个例进度 */

                    int caseProgress = Integer.parseInt(msg.obj
                            .toString());
                    mProgressDialog.setMessage(getString(R.string.string_downloading)
                            + "  "
                            + downloadCaseIndex
                            + "/"
                            + downloadCaseCount
                            + ": "
                            + caseProgress
                            + "%");
                    break;
                // Clears the download state here directly, because a dialog built on connect
                // success has a dismiss listener that does nothing.
                case MessageFactory.MESSAGE_DOWNLOAD_CONNECT_TIMEOUT:
                    /* 传输超时 */
                    unuploadCases = null;
                    downloadCaseIndex = 0;
                    downloadCaseCount = 0;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                // MESSAGE_UPDATE_DEVICE_SETTING, posted by ConfigDeviceMsg, lands here and has no
                // effect.
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Maps a device CaseInfo to a local Case: the device ID goes into caseId while the database
     * assigns its own id, the file name feeds both the display time and the stored file name, and
     * every case starts unread.
     */
    public Case getCase(CaseInfo n) {
        Case c = new Case();
        // 个例编号本地数据库不用 本地数据库自己添加id
        c.setCaseId(n.getID());
        String fileName = n.getFileName();
        // 日期格式转换
        String checkedTime = ToolUtil.convertCheckedTimeForShow(fileName);
        c.setCheckedTime(checkedTime);
        // 个例名称(文件名称)
        c.setFileName(fileName);

        // 分析结果,去掉末尾的逗号
        String analysisResult = n.getResult();
        // Drops a single trailing comma: "x,y," becomes "x,y", but "x,," becomes "x,"; null passes
        // through unchanged.
        if (analysisResult != null && analysisResult.endsWith(",")) {
            analysisResult = analysisResult.substring(0,
                    analysisResult.length() - 1);
        }
        c.setAnalysisResult(analysisResult);
        // 心率
        c.setHeartRate(n.getHR());
        // 检测时长
        c.setDuration(n.getDuration() / SAMPLE);
        // 初始化为未读状态
        c.setHasRead(false);
        return c;
    }

    /**
     * Receives BleBluetoothConnect events; besides posting handler codes, ConnectedMsg and
     * setTimeSuccess drive the next step of the exchange themselves.
     */
    private class DealMsg extends CallMsg {
        /**
         * Posts success first so the sync dialog appears, waits one second, then asks the device
         * to set its time; setTimeSuccess continues the chain.
         */
        public void ConnectedMsg() {
            mHandler.obtainMessage(MessageFactory.MESSAGE_CONNECT_SUCCESS).sendToTarget();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 设置时间
            mConnect.setTime();
        }

        @Override
        public void DeviceVersionMsg(String sSerial) {

        }

        @Override
        public void setTimeSuccess() {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The stored language, sound and duration each default to 0 and are packed into a
            // six-slot array for configDevice: slot 0 language, slots 1 to 3 fixed at 1, slot 4
            // duration, slot 5 sound.
            int ndeviceLanguage = sharedPreferences.getInt("LANGUAGE", 0);
            int ndeviceSound = sharedPreferences.getInt("SOUND", 0);
            int ndeviceDuration = sharedPreferences.getInt("DURATION", 0);
            int nCount = 6;
            // Language values are remapped before sending: 0 stays 0, 2 becomes 13, 3 becomes 4,
            // and any other value, such as 1, becomes 1.
            int[] nDeviceInfo = new int[nCount];

            // 语言: APP端设置值转换为设备端的值
            if (ndeviceLanguage == 0) {
                nDeviceInfo[0] = 0;
            } else {
                if (ndeviceLanguage == 2) {
                    nDeviceInfo[0] = 13;
                } else if (ndeviceLanguage == 3) {
                    nDeviceInfo[0] = 4;
                } else {
                    nDeviceInfo[0] = 1;
                }
            }

            nDeviceInfo[1] = 1;

            nDeviceInfo[2] = 1;

            nDeviceInfo[3] = 1;

            // 时长
            nDeviceInfo[4] = ndeviceDuration;

            // 音量
            nDeviceInfo[5] = ndeviceSound;
            // The app-side values, not the remapped array, are saved to the device-settings
            // preferences before the array is sent.
            SharedPreferences sp_settings = getSharedPreferences(
                    MyApplication.SHARED_DEVICE_SETTINGS,
                    MODE_PRIVATE);
            // 保存下发给设备的设置
            SharedPreferences.Editor editor1 = sp_settings.edit();
            editor1.putInt("deviceLanguage", ndeviceLanguage);
            editor1.putInt("deviceSound", ndeviceSound);
            editor1.putInt("deviceDuration", ndeviceDuration);
            editor1.commit();

            // Last step of the sequence that ConnectedMsg starts.
            mConnect.configDevice(nDeviceInfo);
        }

        @Override
        public void getSetInfoSuccess() {

        }

        @Override
        public void configDeviceSuccess() {

        }

        @Override
        public void ConnectionexceptionMsg() {
            /* 连接失败 */
            /* 连接异常,一般是拔出连接线导致连接失败 */
            mHandler.obtainMessage(MessageFactory.MESSAGE_CONNECT_FAILED).sendToTarget();
        }

        @Override
        public void NewDataMsg(int ndataNum) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Clears the case array between two half-second pauses, so the next CaseListMsg
            // supplies a fresh one.
            unuploadCases = null;// 重置未上传检测个例数据数组
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void CaseListMsg(CaseInfo[] caseInfo) {
            // The count is sent to the handler as a String, which parses it back; a null array is
            // reported as "0" so that the no-data alert runs.
            if (caseInfo != null) {
                String nCount = String.valueOf(caseInfo.length);
                unuploadCases = caseInfo;
                /* 传过来的个例数量 */
                mHandler.obtainMessage(MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT, nCount).sendToTarget();

            } else {
                unuploadCases = null;
                /* 传过来的个例数量 */
                mHandler.obtainMessage(MessageFactory.MESSAGE_UNUPLOAD_DATA_COUNT, "0").sendToTarget();
            }
        }

        @Override
        public void SingleCaseStartMsg(int nCount) {
            // nCount travels in msg.obj, but the handler counts the starts itself and does not
            // read it.
            mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_START, nCount).sendToTarget();
        }

        @Override
        public void SingleCaseEndMsg(int nTag) {
            mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_END, nTag).sendToTarget();
        }

        @Override
        public void ConfigDeviceMsg(int[] nPara) {
            mHandler.obtainMessage(MessageFactory.MESSAGE_UPDATE_DEVICE_SETTING, nPara).sendToTarget();
        }

        @Override
        public void callProgressMsg(int nCount) {
            mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_PROGRESS, nCount).sendToTarget();
        }

        @Override
        public void ConnectionTimeout() {
            mHandler.obtainMessage(MessageFactory.MESSAGE_DOWNLOAD_CONNECT_TIMEOUT).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解绑服务: the link and the store stay while a case is reviewed, so a download goes on.
        unbindService(conn);
        if (mConnect != null) {
            mConnect.bluetoothDestroy();
        }
    }
}
