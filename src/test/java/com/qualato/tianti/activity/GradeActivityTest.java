/*
 * Tests the grade screen by opening it with five threads set and seven day sign-ins stored for an
 * earlier week. The radar's private point array, read by reflection, gives the figures for
 * threads, liveness and digging. A sign-in is then pressed, and the phone score computed in the
 * background is awaited. Last, RadarView is driven directly to check the score its count-up ends
 * on.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SettingActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.view.RadarView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Grade: the radar from the usage figures, the weekly sign-in. */
@RunWith(RobolectricTestRunner.class)
public class GradeActivityTest {

    @Test
    public void radarFromUsageAndWeeklySignIn() throws Exception {
        freshPrefs().setThreadCount(5);
        SharedPreferences grade = DHTApplication.getAppContext().getSharedPreferences("grade", Context.MODE_PRIVATE);
        // Setting "week" to -1 marks the seven stored sign-ins as belonging to a week other than
        // the current one.
        SharedPreferences.Editor lastWeek = grade.edit().putInt("week", -1);
        for (String day : new String[]{"one", "two", "three", "four", "five", "six", "seven"}) {
            lastWeek.putInt(day, 1);
        }
        lastWeek.commit();

        GradeActivity activity = open(GradeActivity.class);
        // gradePoints is the radar's own array, so it shows later changes such as the sign-in
        // below without being read again.
        int[] points = ReflectionHelpers.getField(activity.findViewById(AppResources.IdRes.grade_radar), "gradePoints");
        assertEquals(59 + 2 * 4, points[1]); // two threads above the three everyone has
        assertEquals(65, points[2]); // last week's sign-ins do not count
        assertEquals(80, points[4]); // no digging today
        TextView button = activity.findViewById(AppResources.IdRes.grade_sign_in_button);
        assertEquals(activity.getString(AppResources.StringRes.grade_sign_in), button.getText().toString());

        // One sign-in raises liveness from 65 to 70. The button then reads "already signed in" and
        // is disabled.
        button.performClick();
        assertEquals(activity.getString(AppResources.StringRes.grade_sign_in_already), button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(70, points[2]);
        assertEquals(activity.getString(AppResources.StringRes.grade_today_liveness_format, 70),
                ((TextView) activity.findViewById(AppResources.IdRes.grade_liveness_text)).getText().toString());
        // Only one stored value equals 1, so last week's seven sign-ins were reset before today's
        // sign-in was stored.
        assertEquals(1, grade.getAll().values().stream().filter(v -> v.equals(1)).count());
        // The phone score is computed in the background and saved as "phone"; the radar's fourth
        // point must match it.
        await(() -> grade.contains("phone"));
        assertEquals(grade.getInt("phone", 0), points[3]);

        // a point that changes, or a second count-up that starts, while the score counts up is what it ends on
        RadarView radar = activity.findViewById(AppResources.IdRes.grade_radar);
        radar.setGradePoint(new int[]{80, 50, 100, 60, 40});
        radar.setPhonePoint(100);
        // Three seconds of main-looper time lets the count-up animation reach its final score.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("68.0", ReflectionHelpers.getField(radar, "scoreText"));
        radar.setGradePoint(new int[]{80, 50, 100, 60, 40});
        radar.setGradePoint(new int[]{100, 100, 100, 100, 100});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("100.0", ReflectionHelpers.getField(radar, "scoreText"));
    }
}
