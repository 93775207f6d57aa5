package com.valberia.pm10helper.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.recorder.Recording;
import com.valberia.pm10helper.recorder.SppRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    private static final String ADDRESS = "00:11:22:33:44:10";
    private Application app;
    private SppRecorder recorder;
    private ActivityController<DeviceActivity> controller;
    private long phoneTime;

    @Before
    public void setUp() throws Exception {
        // Read first: the phone's clock, which the app sends, stands at the time phone() set it.
        phoneTime = System.currentTimeMillis();
        app = AppStart.phone();
        recorder = new SppRecorder("PM10 S", ADDRESS);
    }

    @After
    public void tearDown() {
        // Leaving the screen closes the link, so that no thread of the app outlives the test.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public static short[] wave(int count, int seed) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (16384 + 900 * Math.sin((i + seed) / 12.0) + (i % 7) * 130);
        }
        return samples;
    }

    /** The samples in PM10SyncSoft/fileName, read as ReviewWaveActivity reads them. */
    public static short[] saved(String fileName) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "PM10SyncSoft/" + fileName);
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.capacity() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /** Idles the main looper until done, at most 40 s: the exchange runs on the app's threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog with a title: ProgressDialog is an AlertDialog too, with none. */
    static AlertDialog titled() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && shadowOf(dialog).getTitle().length() > 0 ? dialog : null;
    }

    /** The no-data dialog shows, and its OK closes the screen. */
    static void assertNoDataThenOkFinishes(Activity activity) throws InterruptedException {
        waitFor(() -> titled() != null);
        AlertDialog dialog = titled();
        assertEquals(activity.getString(R.string.string_toast_device_has_no_data), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private ActivityController<DeviceActivity> sync() {
        // The launcher screen applies the stored language first, as when the app starts.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        recorder.start();
        Intent intent = new Intent(app, DeviceActivity.class)
                .putExtra(DeviceListActivity.EXTRA_DEVICE_INFO, "PM10 S\n" + ADDRESS);
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        return controller;
    }

    @Test
    public void downloadsTheRecordingsIntoFilesAndTheStore() throws Exception {
        app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE).edit()
                .putInt("LANGUAGE", 3).putInt("SOUND", 1).putInt("DURATION", 2).commit();
        Recording normal = new Recording(new int[] {2026, 12, 1, 9, 5, 7}, 72, new int[] {0, 0, 0, 0, 0, 0}, wave(2500, 0));
        Recording findings = new Recording(new int[] {2026, 12, 2, 18, 30, 0}, 48, new int[] {9, 11, 0, 0, 0, 0}, wave(3750, 5));
        recorder.recordings.add(normal);
        recorder.recordings.add(findings);

        sync();
        final ListView list = (ListView) controller.get().findViewById(R.id.expand_listview);
        waitFor(() -> recorder.downloadEnded && list.getCount() == 2);
        assertTrue(recorder.downloadEnded);

        // The recorder's clock is the phone's time, which the app sends as Beijing time.
        Calendar clock = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        int[] c = recorder.clock;
        clock.set(c[0], c[1] - 1, c[2], c[3], c[4], c[5]);
        assertTrue(clock.getTimeInMillis() > phoneTime - 1000 && clock.getTimeInMillis() < System.currentTimeMillis());
        assertArrayEquals(new int[] {4, 1, 1, 1, 2, 1}, recorder.settings);
        SharedPreferences mirror = app.getSharedPreferences("SHARED_DEVICE_SETTINGS", Context.MODE_PRIVATE);
        assertEquals(3, mirror.getInt("deviceLanguage", -1));
        assertEquals(1, mirror.getInt("deviceSound", -1));
        assertEquals(2, mirror.getInt("deviceDuration", -1));

        for (Recording r : recorder.recordings) {
            assertArrayEquals(r.samples, saved(r.fileName()));
        }

        List<Case> stored = AppStart.store.queryAllCases();
        assertEquals(2, stored.size());
        Case second = stored.get(0);
        assertEquals(2, second.getCaseId());
        assertEquals("2026-12-02 18:30:00", second.getCheckedTime());
        assertEquals(48, second.getHeartRate());
        assertEquals(15, second.getDuration());
        assertEquals("Bradycardia,Arrhythmia", second.getAnalysisResult().trim());
        Case first = stored.get(1);
        assertEquals(1, first.getCaseId());
        assertEquals("2026-12-01 09:05:07", first.getCheckedTime());
        assertEquals(10, first.getDuration());
        assertEquals("No abnormalities", first.getAnalysisResult());

        assertEquals("2026-12-01 09:05:07", ((Case) list.getItemAtPosition(0)).getCheckedTime());
        assertEquals("2026-12-02 18:30:00", ((Case) list.getItemAtPosition(1)).getCheckedTime());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reviewingACaseMidDownloadKeepsTheDownloadGoing() throws Exception {
        recorder.recordings.add(new Recording(new int[] {2026, 12, 6, 6, 6, 6}, 60, new int[] {0}, wave(2500, 4)));
        sync();
        waitFor(() -> recorder.clock != null);
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> recorder.downloadEnded);
        assertTrue(recorder.downloadEnded);
        assertEquals(1, AppStart.store.getCasescount());
    }

    @Test
    public void leavingWhileConnectingClosesTheSocket() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).blockConnect();
        sync();
        waitFor(socket::isConnected);
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void recorderWithoutRecordingsShowsNoDataAndOkFinishes() throws Exception {
        sync();
        assertNoDataThenOkFinishes(controller.get());
    }

    @Test
    public void recorderOutOfReachShowsConnectFailed() throws Exception {
        recorder.outOfReach();
        sync();
        waitFor(() -> titled() != null);
        assertEquals(app.getString(R.string.string_toast_connect_failed), shadowOf(titled()).getTitle());
    }
}
