/*
 * Wraps one activity's support FragmentManager to add, replace or pop fragments in a single
 * container view. addFragment and replaceFragment commit right away and, when isStack is true,
 * push the transaction onto the back stack without a name, so popFragment or the back key undoes
 * it. Each method catches and prints exceptions, such as the IllegalStateException that a commit
 * throws after the activity has saved its state, so a failed transaction leaves the screen
 * unchanged.
 */
package com.weldania.music.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class FragmentTransactionHelper {

    private FragmentActivity activity;
    private int containerId;
    private FragmentManager fragmentManager;
    private static String TAG = "FragmentTransactionHelper";

    public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
        super();
        this.activity = activity;
        this.containerId = containerId;
        // Fetched once. The null checks in the methods query the activity again, but the
        // transactions use this cached manager.
        fragmentManager = activity.getSupportFragmentManager();
    }

    public void addFragment(Fragment fragment, boolean isStack) {
        try {
            if (activity.getSupportFragmentManager() != null) {
                if (isStack) {
                    fragmentManager.beginTransaction()
                            .add(containerId, fragment).addToBackStack(null).commit();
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

    public void replaceFragment(Fragment fragment, boolean isStack) {
    	try {
            if (activity.getSupportFragmentManager() != null) {
                if (isStack) {
                    fragmentManager.beginTransaction()
                            .replace(containerId, fragment).addToBackStack(null).commit();
                } else {
                    Log.i(TAG, "addFragmentToView - not stack");
                    fragmentManager.beginTransaction()
                            .replace(containerId, fragment).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void popFragment() {
        try {
            if (activity.getSupportFragmentManager() != null) {
                // Popping is skipped when the back stack is empty, so calling this with nothing
                // stacked does nothing.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
