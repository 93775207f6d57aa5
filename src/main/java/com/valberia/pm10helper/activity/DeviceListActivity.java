package com.valberia.pm10helper.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.tools.DatabaseService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the PM10 / NX- devices found by Bluetooth discovery. When a device is
 * chosen by the user, the Activity for that device is started.
 */
public class DeviceListActivity extends AppCompatActivity {
    // Intent extra carrying the selected device's name and address
    protected static String EXTRA_DEVICE_INFO = "device_INFO";

    // Member fields
    private BluetoothAdapter mBtAdapter = null;
    private PullToRefreshListView newDevicesListView = null;
    /**
     * Parallel to mNewDevicesArrayAdapter: entry i here is the device shown in adapter row i. The
     * onResume click handler relies on this order, so both lists must always be cleared and
     * updated together.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    // Array adapter
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private SharedPreferences sharedPreferences;
    private Resources resources ;
    private DisplayMetrics dm;
    private Configuration configuration;
    private long firstTime = 0;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Holds the "name\naddress" text of the tapped row. This is the value passed as
     * EXTRA_DEVICE_INFO.
     */
    private String selectedDeviceInfo;
    private TextView tvMainTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        tvMainTitle = (TextView) findViewById(R.id.tv_title_name);
        // Runs before initView so that the getString labels set there use the stored language.
        setLanguage();
        // Set up the buttons and the device list
        initView();

        // On Android 6 and later, discovery reports no devices without location permission. The
        // result of this request is not checked here.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE},0);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the adapter check, so onDestroy can always unregister
        // it, even after the early finish() on devices without Bluetooth.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        /*
            Get the local Bluetooth adapter
         */
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        /*
            When the device does not support Bluetooth
         */
        if (mBtAdapter == null) {
            Toast.makeText(this,R.string.bluetooth_not_support_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        //If Bluetooth is not turned on, ask the user to enable it
        if (!mBtAdapter.isEnabled()){
            // Records whether Bluetooth was already on before this Activity asked for it.
            // onDestroy uses this to put the adapter back the way it was. An Activity recreated
            // after a configuration change keeps the first record.
            DatabaseService.bluetoothEnabledBefore = false;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }else if (savedInstanceState == null) {
            DatabaseService.bluetoothEnabledBefore = true;
        }
    }

    private void setLanguage(){
        resources = getResources();
        configuration = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        sharedPreferences = getSharedPreferences(MyApplication.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, Simplified Chinese. Values outside 0 to 3 leave the system
        // locale in place.
        int value = sharedPreferences.getInt("LANGUAGE", 0);
        if (value == 0) {
            // 切换为简体中文
            configuration.locale= Locale.SIMPLIFIED_CHINESE;
        } else if (value == 1) {
            // 切换为英文
            configuration.locale = Locale.ENGLISH;
        } else if (value == 2) {
            // 切换为德文
            configuration.locale = Locale.GERMANY;
        } else if (value == 3) {
            // 切换为法文
            configuration.locale = Locale.FRANCE;
        }
        resources.updateConfiguration(configuration,dm);
    }


    /*
        Setup the activity component
     */
    private void initView(){

        Button tvCases = (Button)findViewById(R.id.tv_cases);
        tvCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the refresh header before leaving, so it is not left spinning while
                // discovery is cancelled.
                newDevicesListView.onRefreshComplete();
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }
                Intent intent = new Intent(DeviceListActivity.this,CasesActivity.class);
                startActivity(intent);
            }
        });
        Button tvSettings = (Button)findViewById(R.id.tv_settings);
        tvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDevicesListView.onRefreshComplete();
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }
                Intent intent = new Intent(DeviceListActivity.this,SettingsActivity.class);
                startActivity(intent);
            }
        });



        // Initialize the array adapter for discovered devices
        newDevicesListView = (PullToRefreshListView)findViewById(R.id.list_bluetooth_devices);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_device);

        // Find and set up the ListView for newly discovered devices
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*
                    Cancel discovery because it's costly and we're about to connect
                 */
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }

                //Get the name and address of the device shown in the item
                selectedDeviceInfo = ((String) parent.getItemAtPosition(position));

                //Start the Activity of the selected device
                Intent intent = new Intent(DeviceListActivity.this,DeviceActivity.class);
                intent.putExtra(EXTRA_DEVICE_INFO,selectedDeviceInfo);
                startActivity(intent);
            }
        });
        newDevicesListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_search));
        newDevicesListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.searching));
        newDevicesListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_search));
        newDevicesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clear the list and search for devices again
                String time =  (String) DateFormat.format("MM/dd/yyyy HH:mm", System.currentTimeMillis());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(time);
                mNewDevicesArrayAdapter.clear();
                devices.clear();
                doDiscovery();
            }
        });


    }

    @Override
    protected void onResume(){

        Button tvCases = (Button)findViewById(R.id.tv_cases);


        // Labels are set again on every resume so that a language change made in SettingsActivity
        // shows on return.
        tvCases.setText(getString(R.string.action_cases));
        tvCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }
                Intent intent = new Intent(DeviceListActivity.this,CasesActivity.class);
                startActivity(intent);
            }
        });
        Button tvSettings = (Button)findViewById(R.id.tv_settings);

        tvSettings.setText(getString(R.string.action_settings));
        tvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }
                Intent intent = new Intent(DeviceListActivity.this,SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Initialize the array adapter for discovered devices
        newDevicesListView = (PullToRefreshListView)findViewById(R.id.list_bluetooth_devices);
        // onResume always runs after onCreate, so this adapter and the listeners below replace the
        // ones set in initView before the user can touch the list. Each resume starts with an
        // empty list until the next pull-to-refresh.
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_device);
        devices.clear();

        // Find and set up the ListView for newly discovered devices
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        // Passes the BluetoothDevice itself as well as the display string, and picks the target
        // Activity by device type.
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*
                    Cancel discovery because it's costly and we're about to connect
                 */
                if (mBtAdapter.isDiscovering()){
                    mBtAdapter.cancelDiscovery();
                }

                //Get the name and address of the device shown in the item
                selectedDeviceInfo = ((String) parent.getItemAtPosition(position));
                // The pull-to-refresh header takes position 0
                BluetoothDevice device=devices.get(position-1);
                // Only devices that report DEVICE_TYPE_LE go to BleDeviceActivity. Classic,
                // dual-mode and unknown types all go to DeviceActivity.
                if(device.getType()== BluetoothDevice.DEVICE_TYPE_LE){
                    //Start the Activity for a BLE device
                    Intent intent = new Intent(DeviceListActivity.this,BleDeviceActivity.class);
                    intent.putExtra(EXTRA_DEVICE_INFO,selectedDeviceInfo);
                    intent.putExtra("device",device);
                    startActivity(intent);
                }else {
                    //Start the Activity for a classic Bluetooth device
                    Intent intent = new Intent(DeviceListActivity.this,DeviceActivity.class);
                    intent.putExtra(EXTRA_DEVICE_INFO,selectedDeviceInfo);
                    intent.putExtra("device",device);
                    startActivity(intent);
                }

            }
        });
        newDevicesListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_search));
        newDevicesListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.searching));
        newDevicesListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_search));
        newDevicesListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clear the list and search for devices again
                String time =  (String) DateFormat.format("MM/dd/yyyy HH:mm", System.currentTimeMillis());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(time);
                mNewDevicesArrayAdapter.clear();
                devices.clear();
                doDiscovery();
            }
        });
        // Re-applied on resume for the same reason as the button labels.
        tvMainTitle.setText(R.string.main_title);

        super.onResume();
    }
    /*
        Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Start discovering
        mBtAdapter.startDiscovery();
    }

    /*
        The BroadcastReceiver that listens for discovered devices and
        completes the refresh when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Skip devices without a name
                if (device.getName() == null){
                    return;
                }
                String key = device.getName() + "\n" + device.getAddress();
                if(key==null){
                    return;
                }
                // The filter is a substring test on the combined name and address string. Only
                // matching devices are listed.
                if (key.contains("PM10")||key.contains("NX-")) {
                    // Remove-then-add keeps one entry per device and moves a re-found device to
                    // the end. The adapter gets the same move just below, its old row found by the
                    // device's place, as the name may have changed between scans, so list
                    // positions stay aligned with this list.
                    int oldRow = devices.indexOf(device);
                    devices.remove(device);
                    devices.add(device);
                    if (oldRow >= 0) {
                        mNewDevicesArrayAdapter.remove(mNewDevicesArrayAdapter.getItem(oldRow));
                    }
                    mNewDevicesArrayAdapter.add(key);
                    mNewDevicesArrayAdapter.notifyDataSetChanged();
                    // 设置下拉刷新 刷新完成。
                    newDevicesListView.onRefreshComplete();
                }
            // When discovery is finished, complete the refresh
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                newDevicesListView.onRefreshComplete();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(event.getKeyCode()== KeyEvent.KEYCODE_BACK){
            long secondTime = System.currentTimeMillis();
            // The first Back press is consumed and shows a hint. A second press within 2000 ms
            // reaches super and leaves. For example, presses at 10000 and 11500 ms are 1500 apart,
            // so the second one exits. A press at 12500 would only reset the window.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, getString(R.string.pushagain), Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop discovery
        if (mBtAdapter != null){
            mBtAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
        //Restore the state of Bluetooth
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !isChangingConfigurations()) {
            // Restores the state recorded in onCreate: turns Bluetooth back on if it was on, or
            // off if this app had it turned on. Not while the Activity is only being recreated.
            if (DatabaseService.bluetoothEnabledBefore && ! bluetoothAdapter.isEnabled()){
                bluetoothAdapter.enable();
            } else if (!DatabaseService.bluetoothEnabledBefore && bluetoothAdapter.isEnabled()){
                bluetoothAdapter.disable();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery is stopped whenever the Activity leaves the foreground, and the spinner is
        // closed to match.
        if (mBtAdapter != null){
            mBtAdapter.cancelDiscovery();
        }
        newDevicesListView.onRefreshComplete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If the user declines to enable Bluetooth, the list cannot work, so the Activity closes.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.bluetooth_disabled_bluetooth, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
