/*
 * Opens ReviewWaveActivity in English on a case built by CasesActivityTest.kase and checks what it
 * shows. The checks cover heart rate, time, result colour, duration, the ECGView's height as speed
 * and gain change, and the share intent. The wave comes from a file the test writes into
 * PM10SyncSoft on external storage under the case's file name. The ECGView is drawn into a bitmap,
 * and its black pixels tell whether a trace was drawn. Other tests cover a gallery that refuses
 * the image, a missing file and unmounted storage.
 */
package com.valberia.pm10helper.activity;

import static com.valberia.pm10helper.activity.DeviceActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.valberia.pm10helper.AppStart;
import com.valberia.pm10helper.R;
import com.valberia.pm10helper.view.ECGView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewWaveActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppStart.phone();
        // LANGUAGE 1 makes the texts checked below, such as "Duration: 30" and "Share failed!",
        // English.
        app.getSharedPreferences("PM10Sync.pref", Context.MODE_PRIVATE).edit().putInt("LANGUAGE", 1).commit();
        Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    private ReviewWaveActivity open(String result) {
        Intent intent = new Intent(app, ReviewWaveActivity.class).putExtra(CasesActivity.EXTRA_KEY_REVIEW_CASE,
                CasesActivityTest.kase("20261201100000.dat", "2026-12-01 10:00:00", 72, 30, result));
        // The case has heart rate 72 and duration 30. visible() attaches the window so the views
        // are laid out with a width and can be drawn.
        return Robolectric.buildActivity(ReviewWaveActivity.class, intent).setup().visible().get();
    }

    private static String text(ReviewWaveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Draws the view at its laid-out size into an ARGB bitmap and counts pixels that are exactly
     * opaque black; 0 means nothing black was drawn.
     */
    private static int blackPixels(ECGView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void showsTheCaseWaveZoomsAndShares() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PM10SyncSoft");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "20261201100000.dat"))) {
            // 7500 samples, 250 for each of the case's 30 seconds: a sine of amplitude 1000 around
            // 16384, each written low byte first.
            for (int i = 0; i < 30 * 250; i++) {
                short sample = (short) (16384 + 1000 * Math.sin(i / 10.0));
                out.write(new byte[] {(byte) sample, (byte) (sample >> 8)});
            }
            out.write(0x40); // cut short: a last byte with no pair
        }
        // An abnormal result such as Bradycardia is shown in red, while "No abnormalities" is
        // shown in black.
        final ReviewWaveActivity activity = open("Bradycardia");
        assertEquals("72", text(activity, R.id.tv_hr));
        assertEquals("2026-12-01 10:00:00", text(activity, R.id.tv_time));
        assertEquals("Bradycardia", text(activity, R.id.tv_result));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_result)).getCurrentTextColor());
        assertEquals("Duration: 30", text(activity, R.id.tv_duration));

        final ECGView ecg = (ECGView) activity.findViewById(R.id.ecgview);
        final int width = ecg.getWidth();
        // 30 s at 12.5 mm/s and 5 mm/mV: (30 * 12.5 / 60 + 2) * 3 = 24 rows of big squares.
        waitFor(() -> ecg.getHeight() == 24 * width / 12);
        assertEquals(24 * width / 12, ecg.getHeight());
        assertTrue(blackPixels(ecg) > 0);

        String[] speeds = {"Speed: 25 mm/s", "Speed: 50 mm/s", "Speed: 12.5 mm/s"};
        // Each tap moves the speed from 12.5 to 25, 50 and back to 12.5 mm/s. By the formula
        // above, 25 mm/s gives (12.5 + 2) * 3 = 43.5 and 50 mm/s gives (25 + 2) * 3 = 81, against
        // the 43 and 81 rows expected.
        int[] speedRows = {43, 81, 24};
        for (int i = 0; i < speeds.length; i++) {
            activity.findViewById(R.id.tv_speed).performClick();
            assertEquals(speeds[i], text(activity, R.id.tv_speed));
            assertEquals(speedRows[i] * width / 12, ecg.getMeasuredHeight());
        }
        String[] gains = {"Gain: 10 mm/mV", "Gain: 20 mm/mV", "Gain: 5 mm/mV"};
        // Gain cycles from 5 to 10, 20 and back to 5 mm/mV, with the speed back at 12.5 mm/s, so
        // only the gain moves the rows expected.
        int[] gainRows = {24, 49, 24};
        for (int i = 0; i < gains.length; i++) {
            activity.findViewById(R.id.tv_gain).performClick();
            assertEquals(gains[i], text(activity, R.id.tv_gain));
            assertEquals(gainRows[i] * width / 12, ecg.getMeasuredHeight());
        }

        // Sharing puts an image into MediaStore's external images and offers it through a chooser
        // wrapped around ACTION_SEND, with the image URI as EXTRA_STREAM.
        activity.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void shareThatTheGalleryRefusesToasts() {
        ReviewWaveActivity activity = open("No abnormalities");
        // The gallery takes no image, as without storage permission.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), () -> {
                    throw new SecurityException("no storage permission");
                });
        // Clearing first means a null next activity shows that the failed share started nothing.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.tv_share).performClick();
        assertEquals("Share failed!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void normalResultIsBlack() {
        ReviewWaveActivity activity = open("No abnormalities");
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.tv_result)).getCurrentTextColor());
    }

    @Test
    public void missingFileAndUnmountedStorageToast() throws Exception {
        ReviewWaveActivity activity = open("No abnormalities");
        // No file was written for this case, so the screen toasts that the case file is missing
        // and the ECGView draws no black pixel.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(" Do not found this Case File!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, blackPixels((ECGView) activity.findViewById(R.id.ecgview)));

        // With storage marked unmounted, a second screen on the same case toasts that instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open("No abnormalities");
        waitFor(() -> "Sd card unmounted！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sd card unmounted！", ShadowToast.getTextOfLatestToast());
    }
}
