package com.valberia.pm10helper.recorder;

/**
 * One recording held by a recorder stand-in (SppRecorder, BleRecorder): its start time, heart rate,
 * result codes (0..13, the order of Case.mResult) and ECG samples.
 */
public class Recording {

    /** Year, month (1..12), day, hour, minute, second. */
    public final int[] start;
    public final int heartRate;
    public final int[] results;
    public final short[] samples;

    public Recording(int[] start, int heartRate, int[] results, short[] samples) {
        this.start = start;
        this.heartRate = heartRate;
        this.results = results;
        this.samples = samples;
    }

    /** The file name that the app gives this recording: yyyyMMddHHmmss.dat. */
    public String fileName() {
        return String.format("%04d%02d%02d%02d%02d%02d.dat", start[0], start[1], start[2], start[3], start[4], start[5]);
    }
}
