/*
 * Feeds PackManager frames built by SppRecorder and watches what it reports through the CallMsg it
 * is given. SingleCaseEndMsg comes when a case's samples are complete, and CaseListMsg once the
 * announced cases are decoded. setCaseInfo names the case before its data frames arrive, and
 * DeviceActivityTest.saved reads the finished samples back from that case's file. PackManager is
 * called through static methods, so the listener set in setUp receives every report.
 */
package com.valberia.pm10helper.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.format.Time;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.activity.DeviceActivityTest;
import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.communicate.CallMsg;
import com.valberia.pm10helper.recorder.Recording;
import com.valberia.pm10helper.recorder.SppRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PackManagerTest {

    /**
     * Set by CaseListMsg; ended is set by SingleCaseEndMsg and stays -1 until a case ends.
     */
    private CaseInfo[] listed;
    private int ended = -1;

    @Before
    public void setUp() {
        AppStart.phone();
        PackManager.setDealMsg(new CallMsg() {
            @Override public void callProgressMsg(int value) {}
            @Override public void ConnectedMsg() {}
            @Override public void ConnectionexceptionMsg() {}
            @Override public void ConnectionTimeout() {}
            @Override public void SingleCaseEndMsg(int id) { ended = id; }
            @Override public void SingleCaseStartMsg(int id) {}
            @Override public void DeviceVersionMsg(String uid) {}
            @Override public void CaseListMsg(CaseInfo[] cases) { listed = cases; }
            @Override public void getSetInfoSuccess() {}
            @Override public void configDeviceSuccess() {}
            @Override public void setTimeSuccess() {}
            @Override public void ConfigDeviceMsg(int[] conf) {}
            @Override public void NewDataMsg(int n) {}
        });
    }

    @Test
    public void wrongSequenceByteDropsTheBufferedSamples() throws Exception {
        short[] first = new short[50];
        short[] second = new short[50];
        for (int i = 0; i < 50; i++) {
            first[i] = (short) (1000 + i);
            // From 40000 up the values overflow short into negatives, 40000 becoming -25536, so
            // the saved file also shows that negative samples come back intact.
            second[i] = (short) (40000 + 7 * i);
        }
        CaseInfo info = new CaseInfo();
        info.setID(7);
        info.setDuration(50);
        info.setFileName("20261203040506.dat");
        PackManager.setCaseInfo(info);

        // Overwriting byte 63 with a wrong sequence value makes unPackData return false, whether
        // the frame is marked 0 or marked 3 in place of 1.
        byte[] outOfOrder = SppRecorder.dataFrame(first, 0);
        outOfOrder[63] = 0;
        assertFalse(PackManager.unPackData(outOfOrder));
        assertTrue(PackManager.unPackData(SppRecorder.dataFrame(first, 0)));
        byte[] skipped = SppRecorder.dataFrame(first, 1);
        skipped[63] = 3;
        assertFalse(PackManager.unPackData(skipped));
        assertTrue(PackManager.unPackData(SppRecorder.dataFrame(second, 0)));
        // This 50-sample case ends only after its second frame. The file then holds just the
        // second array, so the samples of the accepted first frame were dropped when the bad frame
        // came.
        assertEquals(-1, ended);
        assertTrue(PackManager.unPackData(SppRecorder.dataFrame(second, 1)));
        assertEquals(7, ended);

        assertArrayEquals(second, DeviceActivityTest.saved("20261203040506.dat"));
    }

    @Test
    public void unwritableFileStillEndsTheCaseAndTheNextStartsClean() throws Exception {
        short[] first = DeviceActivityTest.wave(25, 1);
        short[] second = DeviceActivityTest.wave(25, 2);
        CaseInfo info = new CaseInfo();
        info.setID(8);
        info.setDuration(25);
        info.setFileName("20261204000000.dat");
        // A folder stands where the file goes, so it can't be opened.
        new File(Environment.getExternalStorageDirectory(), "PM10SyncSoft/20261204000000.dat").mkdirs();
        PackManager.setCaseInfo(info);
        // Writing fails, yet the 25-sample case still ends after its single frame and reports id
        // 8.
        assertTrue(PackManager.unPackData(SppRecorder.dataFrame(first, 0)));
        assertEquals(8, ended);

        // The same CaseInfo under a new file name saves only the new samples, so nothing from the
        // failed case is left buffered.
        info.setFileName("20261205000000.dat");
        PackManager.setCaseInfo(info);
        assertTrue(PackManager.unPackData(SppRecorder.dataFrame(second, 0)));
        assertArrayEquals(second, DeviceActivityTest.saved("20261205000000.dat"));
    }

    @Test
    public void summaryAndCaseFramesDecode() {
        // The all-zero codes read as "No abnormalities", and the sample count, 7500 here, is what
        // getDuration reports.
        Recording normal = new Recording(new int[] {2026, 3, 4, 5, 6, 7}, 200, new int[] {0, 0, 0, 0, 0, 0}, new short[7500]);
        Recording findings = new Recording(new int[] {2026, 11, 30, 23, 59, 58}, 61, new int[] {12, 14, 0, 1}, new short[2500]);
        byte[] summary = new byte[64];
        // A summary frame starts with 0xE0, and its byte 1 gives the number of cases to follow,
        // which unPackSummary returns.
        summary[0] = (byte) 0xE0;
        summary[1] = 2;
        assertEquals(2, PackManager.unPackSummary(summary));
        PackManager.unPackSingleCaseInfo(SppRecorder.caseFrame(300, normal), false);
        // CaseListMsg waits until as many case frames as the summary announced have arrived. ID
        // 300 also shows that an ID is not limited to one byte.
        assertEquals(null, listed);
        PackManager.unPackSingleCaseInfo(SppRecorder.caseFrame(2, findings), false);

        assertEquals(2, listed.length);
        assertEquals(300, listed[0].getID());
        assertEquals("20260304050607.dat", listed[0].getFileName());
        assertEquals(200, listed[0].getHR());
        assertEquals(7500, listed[0].getDuration());
        assertEquals("No abnormalities", listed[0].getResult());
        Time time = listed[0].getDate();
        // Time.month counts from 0, hence the + 1 to compare with the calendar month given.
        assertArrayEquals(new int[] {2026, 3, 4, 5, 6, 7},
                new int[] {time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second});
        assertEquals(2, listed[1].getID());
        assertEquals("20261130235958.dat", listed[1].getFileName());
        assertEquals(2500, listed[1].getDuration());
        assertEquals(" ST elevation,Missed beat", listed[1].getResult());
    }
}
