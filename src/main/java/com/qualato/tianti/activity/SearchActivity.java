/*
 * Chooses what to show from the package name the app runs under. Under the torrent package it
 * builds a SearchFragment, found by reflection in the search package, and adds it to
 * R.id.container. Under the main package it opens SplashActivity and closes itself. Under any
 * other package the bare layout stays. The back key closes the activity only when pressed twice
 * within two seconds, and initSdk and releaseSdk register and unregister it with DHTApplication.
 */
package com.qualato.tianti.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.qualato.tianti.R;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.ToastUtil;

import java.lang.reflect.InvocationTargetException;

public class SearchActivity extends BaseActivity {
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Class fragmentClass = null;
    private Fragment fragment = null;
    /**
     * Time of the last back press that showed the exit toast; the starting value of 0 means the
     * first press always shows it.
     */
    private long lastBackPressTime = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {

    }

    @Override
    public String[] getTitles() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DHTApplication.getApp().getPackageName().equals(DHTApplication.torrentPackage)) {
            fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            try {
                fragmentClass = Class.forName(DHTApplication.searchPackage + ".fragment.SearchFragment");
                // newInstance is looked up as a public no-argument method and invoked with a null
                // target, so it has to be static. A failure in any reflective step is only
                // printed, and fragment stays null.
                fragment = (Fragment) fragmentClass.getMethod("newInstance").invoke(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            fragmentTransaction.add(R.id.container, fragment);
            fragmentTransaction.commit();
        } else if (DHTApplication.getApp().getPackageName().equals(DHTApplication.mainPackage)) {
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: two presses 1.5 s apart close the activity, while presses 2.5 s apart show
            // the toast again and restart the two-second window.
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                ToastUtil.showToast(this, "再按一次退出程序", Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                this.finish();
            }
            // The back key never reaches super.onKeyDown, in either the toast branch or the finish
            // branch.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initSdk() {
        DHTApplication.addActivity(this);
    }

    @Override
    public void releaseSdk() {
        DHTApplication.removeActivity(this);
    }
}
