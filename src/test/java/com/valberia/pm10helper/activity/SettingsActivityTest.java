/*
 * Drives SettingsActivity and checks the LANGUAGE, SOUND and DURATION values it stores in
 * PM10Sync.pref and shows. It also checks the warning dot that compares those values with the
 * recorder's copy in SHARED_DEVICE_SETTINGS. The dot shows red_point when the two differ and
 * green_point when they match.
 */
package com.valberia.pm10helper.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = AppStart.phone();
        pref = app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE);
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the warning ImageView's drawable was created from, so red and green
     * are told apart without comparing pixels.
     */
    private static int dot(SettingsActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_warning)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chosenLanguageIsStoredAndShown() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.rl_language).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list position is the value stored: item 2 stores LANGUAGE 2, and the screen then
        // shows German with its other rows relabelled too.
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, pref.getInt("LANGUAGE", 0));
        SettingsActivity activity = controller.get();
        assertEquals("Deutsch", text(activity, R.id.tv_language));
        assertEquals("10 s", text(activity, R.id.tv_length_of_measurement));
        assertEquals("Aus", text(activity, R.id.tv_sound_control));
    }

    @Test
    public void soundAndLengthCycleAndTheDotShowsSync() {
        pref.edit().putInt("LANGUAGE", 1).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Nothing is stored in SHARED_DEVICE_SETTINGS yet, so the settings show as not
        // synchronized, with the red dot.
        assertEquals(R.drawable.red_point, dot(activity));
        assertEquals(activity.getString(R.string.warning_not_synchronize), text(activity, R.id.tv_warning));

        activity.findViewById(R.id.rl_sound_control).performClick();
        assertEquals("On", text(activity, R.id.tv_sound_control));
        assertEquals(1, pref.getInt("SOUND", 0));
        activity.findViewById(R.id.rl_sound_control).performClick();
        assertEquals("Off", text(activity, R.id.tv_sound_control));
        assertEquals(0, pref.getInt("SOUND", 1));

        // Each tap moves the length from 10 s to 15, 30 and back to 10 s, stored as DURATION 1, 2
        // and 0.
        String[] lengths = {"15 s", "30 s", "10 s"};
        for (int i = 0; i < lengths.length; i++) {
            activity.findViewById(R.id.rl_length_of_measurement).performClick();
            assertEquals(lengths[i], text(activity, R.id.tv_length_of_measurement));
            assertEquals((i + 1) % 3, pref.getInt("DURATION", -1));
        }

        // Before the next tap the phone holds LANGUAGE 1, SOUND 0 and DURATION 0. The tap sets
        // SOUND 1, which matches the recorder, so the dot turns green. The length tap after it
        // sets DURATION 1 and turns the dot red again.
        app.getSharedPreferences("SHARED_DEVICE_SETTINGS", Context.MODE_PRIVATE).edit()
                .putInt("deviceLanguage", 1).putInt("deviceSound", 1).putInt("deviceDuration", 0).commit();
        activity.findViewById(R.id.rl_sound_control).performClick();
        assertEquals(R.drawable.green_point, dot(activity));
        assertEquals("Settings synchronized with the recorder", text(activity, R.id.tv_warning));
        activity.findViewById(R.id.rl_length_of_measurement).performClick();
        assertEquals(R.drawable.red_point, dot(activity));
    }
}
