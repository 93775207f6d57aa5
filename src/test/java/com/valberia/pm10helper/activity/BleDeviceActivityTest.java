package com.valberia.pm10helper.activity;

import static com.valberia.pm10helper.activity.DeviceActivityTest.assertNoDataThenOkFinishes;
import static com.valberia.pm10helper.activity.DeviceActivityTest.saved;
import static com.valberia.pm10helper.activity.DeviceActivityTest.waitFor;
import static com.valberia.pm10helper.activity.DeviceActivityTest.wave;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.recorder.BleRecorder;
import com.valberia.pm10helper.recorder.Recording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {

    private Application app;
    private BleRecorder recorder;
    private ActivityController<BleDeviceActivity> controller;
    private long phoneTime;

    @Before
    public void setUp() {
        app = AppStart.phone();
        phoneTime = System.currentTimeMillis();
        recorder = new BleRecorder("PM10 L", "00:11:22:33:44:20");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void sync(int delete) {
        app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE).edit()
                .putInt("LANGUAGE", 1).putInt("SOUND", 1).putInt("DURATION", 1).putInt("DELETE", delete).commit();
        // The launcher screen applies the stored language first, as when the app starts.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        Intent intent = new Intent(app, BleDeviceActivity.class)
                .putExtra(DeviceListActivity.EXTRA_DEVICE_INFO, "PM10 L\n00:11:22:33:44:20")
                .putExtra("device", recorder.device);
        controller = Robolectric.buildActivity(BleDeviceActivity.class, intent).setup();
    }

    private boolean linkClosed() {
        return recorder.gatt != null && shadowOf(recorder.gatt).isClosed();
    }

    @Test
    public void downloadsTheRecordingsAndKeepsThem() throws Exception {
        Recording normal = new Recording(new int[] {2026, 12, 3, 8, 0, 1}, 66, new int[] {0, 0, 0, 0, 0, 0}, wave(2500, 3));
        Recording findings = new Recording(new int[] {2026, 12, 4, 21, 15, 30}, 131, new int[] {10, 11, 0, 0, 0, 0}, wave(3750, 9));
        recorder.recordings.add(normal);
        recorder.recordings.add(findings);
        sync(0);
        final ListView list = (ListView) controller.get().findViewById(R.id.expand_listview);
        waitFor(() -> list.getCount() == 2 && linkClosed());

        Calendar clock = Calendar.getInstance();
        int[] c = recorder.clock;
        clock.set(c[0], c[1] - 1, c[2], c[3], c[4], c[5]);
        assertTrue(clock.getTimeInMillis() > phoneTime - 1000 && clock.getTimeInMillis() < System.currentTimeMillis());
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, recorder.settings);

        assertArrayEquals(normal.samples, saved(normal.fileName()));
        assertArrayEquals(findings.samples, saved(findings.fileName()));

        List<Case> stored = AppStart.store.queryAllCases();
        assertEquals(2, stored.size());
        assertEquals("2026-12-04 21:15:30", stored.get(0).getCheckedTime());
        assertEquals(131, stored.get(0).getHeartRate());
        assertEquals(15, stored.get(0).getDuration());
        assertEquals("Tachycardia,Arrhythmia", stored.get(0).getAnalysisResult());
        assertEquals("2026-12-03 08:00:01", stored.get(1).getCheckedTime());
        assertEquals(10, stored.get(1).getDuration());
        assertEquals("No abnormalities", stored.get(1).getAnalysisResult());

        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.textView7);
        TextView second = (TextView) list.getChildAt(1).findViewById(R.id.textView7);
        assertEquals("No abnormalities", first.getText().toString());
        assertEquals(Color.BLACK, first.getCurrentTextColor());
        assertEquals("Tachycardia,Arrhythmia", second.getText().toString());
        assertEquals(Color.RED, second.getCurrentTextColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, recorder.recordings.size());
        assertEquals(2, recorder.uploaded.size());
    }

    @Test
    public void deleteSettingDropsTheUploadedRecordingAndALostPacketCostsOnlyItsGroup() throws Exception {
        Recording r = new Recording(new int[] {2026, 12, 5, 7, 7, 7}, 70, new int[] {0}, wave(2500, 1));
        recorder.recordings.add(r);
        recorder.losePacket = true;
        sync(1);
        waitFor(() -> AppStart.store.getCasescount() == 1 && linkClosed());
        assertEquals(1, AppStart.store.getCasescount());
        assertTrue(recorder.recordings.isEmpty());
        assertArrayEquals(r.samples, saved(r.fileName()));
    }

    @Test
    public void caseFileThatCantBeWrittenStillListsTheCase() throws Exception {
        Recording r = new Recording(new int[] {2026, 12, 7, 7, 7, 7}, 70, new int[] {0}, wave(600, 1));
        recorder.recordings.add(r);
        // A folder stands where the file goes, so it can't be opened.
        new File(Environment.getExternalStorageDirectory(), "PM10SyncSoft/" + r.fileName()).mkdirs();
        sync(0);
        waitFor(() -> AppStart.store.getCasescount() == 1 && linkClosed());
        assertEquals(1, AppStart.store.getCasescount());
    }

    @Test
    public void droppedLinkClosesTheGattClient() throws Exception {
        sync(0);
        waitFor(() -> recorder.clock != null);
        recorder.dropLink();
        assertTrue(linkClosed());
    }

    @Test
    public void nothingToUploadShowsNoDataAndOkFinishes() throws Exception {
        sync(0);
        assertNoDataThenOkFinishes(controller.get());
    }
}
