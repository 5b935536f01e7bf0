/*
 * A vertical list of task rows that records each child added through addView(View), so clearTasks
 * can stop its PeerTask tag and remove it.
 */
package com.qualato.tianti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qualato.tianti.dht.PeerTask;

import java.util.ArrayList;
import java.util.List;

public class SearchTaskList extends LinearLayout {
	private ArrayList<View> viewList = new ArrayList<>();

	public SearchTaskList(Context context) {
		this(context, null, 0);
	}

	public SearchTaskList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchTaskList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/***
	 * 清除所有控件，并且释放关联数据
	 *
	 */
	public void clearTasks() {
		// Walks from the end so each remove(i) leaves the lower indices valid; each recorded
		// child's tag must be a PeerTask.
		for (int i = viewList.size() - 1; i >= 0; i--) {
			View child = viewList.remove(i);
			PeerTask peerTask = (PeerTask) child.getTag();
			peerTask.stop();
			removeView(child);
		}
	}

	/**
	 * Only this one-argument overload is overridden, so children added through other addView
	 * overloads are not recorded and clearTasks leaves them.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);
		viewList.add(child);
	}

	/**
	 * Returns the live list, not a copy; changes to it change what clearTasks removes.
	 */
	public List<View> getViewList() {
		return viewList;
	}
}
