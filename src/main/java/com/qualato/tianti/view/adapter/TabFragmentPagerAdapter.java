/*
 * Builds the home pager's pages and reacts to paging. The first page depends on the app's package
 * name: the main package adds a VPN fragment and the torrent package adds a search fragment, both
 * created by reflection. The dig fragment and a PersonFragment always follow, so there are two or
 * three pages. While the user scrolls, the radio group background fades between two colors. On
 * selection, the adapter resumes the chosen fragment, pauses the others and checks the matching
 * radio button.
 */
package com.qualato.tianti.view.adapter;

import android.animation.ArgbEvaluator;
import android.app.Fragment;
import android.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qualato.tianti.activity.HomeActivity;
import com.qualato.tianti.cache.MiningTaskQueue;
import com.qualato.tianti.cache.SearchDigControlListener;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.fragment.NewDigFragment;
import com.qualato.tianti.fragment.PersonFragment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TabFragmentPagerAdapter extends CustomPagerAdapter implements ViewPager.OnPageChangeListener {
	/**
	 * List order sets page positions, and getItem hands these same instances to
	 * CustomPagerAdapter.
	 */
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	
	private ArgbEvaluator argbEvaluator;
	private RadioGroup radioGroup;
	private int lastPosition = 0;
	
	private ArrayList<RadioButton> radioButtons;
	
	public TabFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		final NewDigFragment digFragment = NewDigFragment.newInstance();
		
		if (DHTApplication.getApp().getPackageName().equals(DHTApplication.mainPackage)) {
			Fragment vpnFragment = null;
			
			// If the class lookup or newInstance fails, vpnFragment stays null and is skipped. If
			// a later call fails, the fragment is still added but its listener setup is not
			// finished.
			try {
				final Class<?> clazz = Class.forName(DHTApplication.vpnPackage + ".fragment.VPNFragment");
				final Fragment vpnInstance = (Fragment) clazz.getMethod("newInstance").invoke(null);
				vpnFragment = vpnInstance;
				
				// The same queue goes to the dig fragment and to the VPN fragment; its execute
				// calls stopVpn on that VPN instance.
				MiningTaskQueue miningTaskQueue = new MiningTaskQueue() {
					
					@Override
					public void execute() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
						clazz.getMethod("stopVpn").invoke(vpnInstance);
					}
				};
				
				digFragment.setTaskQueue(miningTaskQueue);
				clazz.getMethod("setVPNDigControlListener", MiningTaskQueue.class).invoke(vpnFragment, miningTaskQueue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (vpnFragment != null) {
				fragments.add(vpnFragment);
			}
		} else if (DHTApplication.getApp().getPackageName().equals(DHTApplication.torrentPackage)) {
			Fragment searchFragment = null;
			try {
				final Class<?> clazz = Class.forName(DHTApplication.searchPackage + ".fragment.SearchFragment");
				searchFragment = (Fragment) clazz.getMethod("newInstance").invoke(null);
				
				// An anonymous listener with no overrides, shared between the dig fragment and the
				// search fragment.
				SearchDigControlListener searchDigControlListener = new SearchDigControlListener() {
				};
				digFragment.setDataSource(searchDigControlListener);
				clazz.getMethod("setSearchDigControlListener", SearchDigControlListener.class).invoke(searchFragment, searchDigControlListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (searchFragment != null) {
				fragments.add(searchFragment);
			}
		}
		
		fragments.add(digFragment);
		fragments.add(new PersonFragment());
		
		argbEvaluator = new ArgbEvaluator(); 
	}
	
	/**
	 * Only this constructor sets the radio views; after the single-argument constructor they are
	 * null.
	 */
	public TabFragmentPagerAdapter(FragmentManager fm, ArrayList<RadioButton> radioButtons, RadioGroup group) {
		this(fm);
		this.radioButtons = radioButtons;
		radioGroup = group;
	}
	
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	public Fragment getFragment(int position){
		return fragments.get(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Example: position 0 with offset 0.25 gives 0.25, a 25% blend from PRIMARY_COLOR to
		// WHITE_COLOR. Position 1 with offset 0.5 gives 1.5, halfway from white back to primary.
		// From 2 onward the color is left alone.
		float scrollPosition = position + positionOffset;
		
		if (scrollPosition < 1) {
			radioGroup.setBackgroundColor((Integer) argbEvaluator.evaluate(positionOffset, HomeActivity.PRIMARY_COLOR, HomeActivity.WHITE_COLOR));
		} else if (scrollPosition < 2) {
			radioGroup.setBackgroundColor((Integer) argbEvaluator.evaluate(positionOffset, HomeActivity.WHITE_COLOR, HomeActivity.PRIMARY_COLOR));
		} 
	
	}

	@Override
	public void onPageSelected(int position) {
		
		// Lifecycle callbacks are called directly: the selected fragment gets onResume and every
		// other one gets onPause.
		for (int i = 0; i < fragments.size(); i++) {
			if (i == position) {
				fragments.get(i).onResume();
			} else {
				fragments.get(i).onPause();
			}
		}
		
		if (radioButtons != null) {
			// The radio button index must match the page position, so the list needs at least
			// getCount() entries.
			radioButtons.get(position).setChecked(true);
		}
		
		lastPosition = 0;
	}
	
	public void release(){
		// After this, getCount returns 0.
		fragments.clear();
		radioButtons.clear();
	}
}
