/*
 * Drives DeviceListActivity under Robolectric the way a user would. It starts the screen on the
 * phone state that AppStart.phone() sets up, pulls the list down to scan, feeds devices in as
 * ACTION_FOUND broadcasts and taps rows. It then reads the started intents, the toasts and the
 * finishing state. Each Bluetooth case (no adapter, adapter off, adapter on) is chosen through the
 * shadow of the default adapter before the screen starts, and the helpers idle the main looper so
 * posted work and receivers have run before the asserts.
 */
package com.valberia.pm10helper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppStart.phone();
    }

    /**
     * Runs create, start, resume and visible, then drains the main looper, so any setup the screen
     * posts is done before the activity is returned.
     */
    private DeviceListActivity start() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Names and types a device from the default adapter and announces it the way discovery does.
     * It then idles so the activity's receiver has handled it; a null name gives a device that
     * reports none.
     */
    private BluetoothDevice found(String name, String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void languageComesFromStoredSetting() {
        // With no LANGUAGE key stored the screen comes up in Chinese. Storing 1 and building a new
        // screen switches it to English, so the setting is read when the screen is built.
        DeviceListActivity activity = start();
        assertEquals("PM10 记录仪", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals("病例", ((Button) activity.findViewById(R.id.tv_cases)).getText().toString());

        app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE).edit().putInt("LANGUAGE", 1).commit();
        activity = start();
        assertEquals("PM10 recorders", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.tv_settings)).getText().toString());
    }

    @Test
    public void buttonsStartCasesAndSettings() {
        DeviceListActivity activity = start();
        activity.findViewById(R.id.tv_cases).performClick();
        assertEquals(CasesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshListsRecordersOnceAndTapOpensTheirScreen() {
        DeviceListActivity activity = start();
        PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.list_bluetooth_devices);
        pullDown(list);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice ble = found("PM10 BLE", "00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_LE);
        found("Headset", "00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Of the five broadcasts only the two recorders get rows: the headset and the nameless
        // device are left out, and the repeated address keeps one row.
        found(null, "00:11:22:33:44:03", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice classic = found("NX-100", "00:11:22:33:44:04", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Found again under another name: its one row moves to the end with the new name.
        found("PM10 BLE 2", "00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_LE);

        // One header row comes before the devices in this ListView, so the two device rows are
        // read at positions 1 and 2 and the count leaves headers and footers out.
        ListView rows = list.getRefreshableView();
        assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertEquals("NX-100\n00:11:22:33:44:04", rows.getItemAtPosition(1));
        assertEquals("PM10 BLE 2\n00:11:22:33:44:01", rows.getItemAtPosition(2));

        // The device type picks the screen: the classic device opens DeviceActivity and the LE one
        // opens BleDeviceActivity. Each is given the row text and the device itself.
        rows.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("NX-100\n00:11:22:33:44:04", intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_INFO));
        assertEquals(classic, intent.getParcelableExtra("device"));

        rows.performItemClick(null, 2, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleDeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PM10 BLE 2\n00:11:22:33:44:01", intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_INFO));
        assertEquals(ble, intent.getParcelableExtra("device"));
    }

    @Test
    public void noBluetoothAdapterToastsAndFinishes() {
        // Without an adapter the activity toasts and finishes inside create, so only create() is
        // run before the controller is destroyed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsBluetoothSupported(false);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).create();
        assertEquals(app.getString(R.string.bluetooth_not_support_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalFinishes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity activity = start();
        // An adapter that is off makes the screen ask with ACTION_REQUEST_ENABLE through
        // startActivityForResult, and a cancelled answer finishes it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothThatTheAppTurnedOnStaysOnThroughRotationTillTheAppLeaves() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Delivering the result does not switch the shadow adapter on, so enable() plays the
        // user's yes before RESULT_OK arrives.
        adapter.enable();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);

        // The adapter stays on across the recreate with no new enable request. It goes off only
        // when the screen is paused, stopped and destroyed, because this app turned it on.
        controller.recreate();
        assertTrue(adapter.isEnabled());
        // The newest request is the new screen's permissions: no second ask to turn Bluetooth on.
        assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        controller.pause().stop().destroy();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void backTwiceLeaves() {
        DeviceListActivity activity = start();
        pressBack(activity);
        assertEquals(activity.getString(R.string.pushagain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * One down, twenty moves from y 30 to 600 in 30-pixel steps and one up, all at x 100 and one
     * timestamp, make a long downward drag from near the top.
     */
    private static void pullDown(PullToRefreshListView list) {
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
