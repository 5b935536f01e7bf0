/*
 * Drives HomeActivity through its three pages under Robolectric and checks that the pager, the tab
 * group, the bar colour, the tab icons and the divider line stay in step. The test sets up an
 * account and a BackendServer, and writes that server's host and port into the server_config
 * preferences before the activity is built. It then swipes to the dig page with a fake drag and
 * taps the person tab. Last, it checks that NotificationService is started and bound while the
 * activity lives and unbound once the controller runs through pause, stop and destroy. iconColor
 * reads a tab's icon colour for the colour checks.
 */
package com.qualato.tianti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.qualato.search.fragment.SearchFragment;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.fragment.NewDigFragment;
import com.qualato.tianti.fragment.PersonFragment;
import com.qualato.tianti.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen: the dig page's jewel area needs the height
public class HomeActivityTest {

    /**
     * Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom). getCurrent()
     * picks the state child that matches the tab's checked state, and that child must be a
     * GradientDrawable or the cast throws.
     */
    static int iconColor(RadioButton tab) {
        return ((GradientDrawable) tab.getCompoundDrawables()[1].getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void threeTabsSwitchByTabAndSwipeAndTheNotificationServiceIsBound() throws Exception {
        SplashActivityTest.reset();
        SplashActivityTest.account("secret1");
        // try-with-resources closes the server when the test ends, even after a failed assertion.
        try (BackendServer server = SplashActivityTest.backend(1)) {
            // commit() writes synchronously, so the host and port are stored before the activity
            // is built below.
            RuntimeEnvironment.getApplication().getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                    .putString("search_server_host", "127.0.0.1").putInt("search_server_port", server.getPort()).commit();
            // setup() takes the activity through create, start, post-create, resume and visible.
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            // Lets queued main-thread work finish before the fragments and views are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home.getFragment(0) instanceof SearchFragment);
            assertTrue(home.getFragment(1) instanceof NewDigFragment);
            assertTrue(home.getFragment(2) instanceof PersonFragment);
            ViewPager pager = home.findViewById(AppResources.IdRes.vp_home_activity);
            RadioGroup tabs = home.findViewById(AppResources.IdRes.rg_home);
            View line = home.findViewById(AppResources.IdRes.home_space_line);
            RadioButton searchTab = home.findViewById(AppResources.IdRes.rb_vpn);
            RadioButton digTab = home.findViewById(AppResources.IdRes.rb_dug);
            RadioButton personTab = home.findViewById(AppResources.IdRes.rb_person);
            // The activity opens on page 0, the search page, with the bar in PRIMARY_COLOR.
            assertEquals(0, pager.getCurrentItem());
            assertEquals(HomeActivity.PRIMARY_COLOR, ((ColorDrawable) tabs.getBackground()).getColor());

            // a swipe towards the dig page blends the bar colour, then settles on it
            pager.beginFakeDrag();
            // A negative drag of half the page width pulls towards page 1. Halfway across, the bar
            // colour must be neither end colour. endFakeDrag then lets the pager settle on page 1.
            pager.fakeDragBy(-pager.getWidth() / 2f);
            int blended = ((ColorDrawable) tabs.getBackground()).getColor();
            assertTrue(blended != HomeActivity.PRIMARY_COLOR && blended != HomeActivity.WHITE_COLOR);
            pager.endFakeDrag();
            assertEquals(1, pager.getCurrentItem());
            assertTrue(digTab.isChecked());
            // On the dig page the search tab's icon comes from the plain icon_vpn_dig_normal
            // drawable rather than the selector, and the divider line is gone.
            assertEquals(AppResources.DrawableRes.icon_vpn_dig_normal, shadowOf(searchTab.getCompoundDrawables()[1]).getCreatedFromResId());
            assertEquals(View.GONE, line.getVisibility());
            // on the white bar the icons are plain: the checked tab's label tells it apart
            assertTrue(digTab.getCurrentTextColor() != searchTab.getCurrentTextColor());

            // Tapping a tab also moves the pager, so the link runs from tab to pager as well as
            // from pager to tab.
            personTab.performClick();
            assertEquals(2, pager.getCurrentItem());
            // Away from the dig page the selector icon comes back and the divider shows again.
            assertEquals(AppResources.DrawableRes.selector_vpn_radiobutton, shadowOf(searchTab.getCompoundDrawables()[1]).getCreatedFromResId());
            assertEquals(View.VISIBLE, line.getVisibility());
            // on the navy bar the checked icon and label show, and differ from the unchecked ones
            int checkedIcon = iconColor(personTab);
            assertTrue(checkedIcon != HomeActivity.PRIMARY_COLOR && checkedIcon != iconColor(searchTab));
            assertTrue(personTab.getCurrentTextColor() != HomeActivity.PRIMARY_COLOR
                    && personTab.getCurrentTextColor() != searchTab.getCurrentTextColor());

            // getNextStartedService takes the first service started from the activity. Exactly one
            // connection is bound while the activity is alive, and exactly one is unbound after
            // destroy.
            assertEquals(NotificationService.class.getName(),
                    shadowOf(home).getNextStartedService().getComponent().getClassName());
            assertEquals(1, shadowOf(home.getApplication()).getBoundServiceConnections().size());
            controller.pause().stop().destroy();
            assertEquals(1, shadowOf(home.getApplication()).getUnboundServiceConnections().size());
        }
    }
}
