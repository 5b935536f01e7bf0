/*
 * Shows fragments as ViewPager pages. Pages are detached when they leave the pager instead of
 * being removed, so each one stays in the FragmentManager under a tag built from the container id
 * and item id, and a later instantiateItem finds it and reattaches it. instantiateItem and
 * destroyItem add their work to one shared transaction, and finishUpdate commits it.
 * setPrimaryItem tracks the page in front and switches menu visibility and the user-visible hint
 * between pages.
 */
package com.qualato.tianti.view.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

public abstract class CustomPagerAdapter extends PagerAdapter {
	private Logger logger = LogManager.getLogger(CustomPagerAdapter.class);
	private final FragmentManager fragmentManager;
    /**
     * Opened lazily by whichever of instantiateItem or destroyItem runs first in an update, and
     * reset to null by finishUpdate.
     */
    private FragmentTransaction curTransaction = null;
    /**
     * Page last passed to setPrimaryItem; null until then.
     */
    private Fragment currentPrimaryItem = null;

    public CustomPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Called only when the FragmentManager has no fragment under this position's tag, so the
     * returned fragment is added, not attached.
     */
    public abstract Fragment getItem(int position);
    
    /**
     * Example: container id 5 and item id 2 give "android:switcher:5:2"; the tag must stay the
     * same across calls or the page is built again.
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * The id becomes part of the tag, so an override must return ids that are unique and stable
     * for each page.
     */
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        final long itemId = getItemId(position);
        String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // A fragment found by tag was detached by destroyItem, so attaching it again avoids adding
        // a second copy.
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(),
                    fragment,
                    makeFragmentName(container.getId(), itemId));
        }
        // New or reattached pages start hidden; only the page chosen by setPrimaryItem gets its
        // menu and hint switched on.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }
    
    @Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		// Detach keeps the fragment and its tag in the manager for reuse by instantiateItem.
		curTransaction.detach((Fragment) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, and restoreState ignores what it receives.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			curTransaction.commitAllowingStateLoss();
			// Cleared before executePendingTransactions, so any update started during execution
			// opens a fresh transaction.
			curTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// Switches only on a change of page; a null object just hides the old page.
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}
}
