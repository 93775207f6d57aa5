package com.valberia.pm10helper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.view.swipemenulistview.SwipeMenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CasesActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppStart.phone();
        // German, chosen as the app does: stored, then applied by the launcher screen.
        app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE).edit()
                .putInt("LANGUAGE", 2).putString("SHARED_PREF_KEY_CURRENT_DEVICE", "PM10 A").commit();
        Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    public static Case kase(String fileName, String time, int heartRate, int duration, String result) {
        Case c = new Case();
        c.setFileName(fileName);
        c.setCheckedTime(time);
        c.setHeartRate(heartRate);
        c.setDuration(duration);
        c.setAnalysisResult(result);
        return c;
    }

    private ListView start() {
        CasesActivity activity = Robolectric.buildActivity(CasesActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.expand_listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredCasesAndOpensDeletesThem() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PM10SyncSoft");
        dir.mkdirs();
        File file = new File(dir, "20261201100000.dat");
        assertTrue(file.createNewFile());
        AppStart.store.insertData(kase("20261201100000.dat", "2026-12-01 10:00:00", 72, 10, "No abnormalities"));
        AppStart.store.insertData(kase("20261202113000.dat", "2026-12-02 11:30:00", 48, 30, "Bradycardia,Arrhythmia"));

        ListView list = start();
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("1", text(newest, R.id.textView1));
        assertEquals("PM10 A", text(newest, R.id.textView2));
        assertEquals("2026-12-02 11:30:00", text(newest, R.id.tv_time));
        assertEquals("48", text(newest, R.id.textView4));
        assertEquals("30s", text(newest, R.id.textView6));
        assertEquals("Bradykardie\u00a0,Arrhythmie\u00a0", text(newest, R.id.textView7));
        assertEquals(Color.RED, ((TextView) newest.findViewById(R.id.textView7)).getCurrentTextColor());
        View older = list.getChildAt(1);
        assertEquals("2", text(older, R.id.textView1));
        assertEquals("In Ordnung", text(older, R.id.textView7));
        assertEquals(Color.BLACK, ((TextView) older.findViewById(R.id.textView7)).getCurrentTextColor());

        list.performItemClick(newest, 0, 0);
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(ReviewWaveActivity.class.getName(), review.getComponent().getClassName());
        Case opened = (Case) review.getSerializableExtra(CasesActivity.EXTRA_KEY_REVIEW_CASE);
        assertEquals("20261202113000.dat", opened.getFileName());
        List<Case> stored = AppStart.store.queryAllCases();
        assertTrue(stored.get(0).hasRead());
        assertFalse(stored.get(1).hasRead());
        assertEquals(1, AppStart.store.getUnReadCaseCount());

        // Swipe the older row left: its delete item shows; tapping it deletes the file and the row.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        swipeLeft(list, row);
        SwipeMenuView menu = (SwipeMenuView) row.getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        TextView delete = (TextView) menu.getChildAt(0);
        assertEquals("Löschen", delete.getText().toString());
        delete.performClick();
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.string_toast_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, AppStart.store.queryAllCases().size());
        assertEquals("20261202113000.dat", AppStart.store.queryAllCases().get(0).getFileName());
    }

    private static void swipeLeft(ListView list, View row) {
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, y, 0));
        for (int x = 380; x >= 100; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void nothingStoredShowsAnEmptyList() {
        assertEquals(0, start().getCount());
    }
}
