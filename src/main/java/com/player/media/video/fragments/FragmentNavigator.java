/*
 * Wraps one activity's support FragmentManager to add fragments into a single container view and
 * to pop the back stack. addFragment with addToBackStack true records the transaction, so a later
 * popFragment undoes it; popFragment does nothing when the back stack is empty. Exceptions from
 * either call are printed and swallowed, so callers get no sign of failure.
 */
package com.player.media.video.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

/**
 * helper class to add fragments into an activity's container
 * 
 */
public class FragmentNavigator {
	FragmentManager fragmentManager;
	private int containerId;
	private FragmentActivity activity;
	private static String TAG = "FragmentTransactionHelper";

	public FragmentNavigator(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * add fragment to container view
	 */
	public void addFragment(Fragment fragment, boolean addToBackStack) {
		try {
			if (activity.getSupportFragmentManager() != null) {
				if (addToBackStack) {
					fragmentManager
							.beginTransaction().add(containerId, fragment)
							.addToBackStack(null).commit();

				} else {
					Log.i(TAG, "addFragmentToView - not stack");
					fragmentManager.beginTransaction()
					.add(containerId, fragment).commit();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * pop last fragment out from backstack
	 * 
	 */
	public void popFragment() {
		try {
			if (activity.getSupportFragmentManager() != null
					&& fragmentManager.getBackStackEntryCount() > 0) {
				// popBackStack queues the pop rather than running it immediately.
				fragmentManager.popBackStack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
