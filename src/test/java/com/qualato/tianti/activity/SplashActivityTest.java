package com.qualato.tianti.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartsUnderTheAppAndShowsItsLayout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DHTApplication);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(activity.findViewById(AppResources.IdRes.splash_invite));
        assertNotNull(((TextView) activity.findViewById(AppResources.IdRes.loading_info)).getText());
    }
}
