/*
 * Static helpers the tests use to act as a user would. They find tabs by title, fragments by class
 * and list rows by index, open row menus, and answer list and text dialogs. Every action ends with
 * AppHost.settle so the app's posted work has run before the caller asserts. Rows are read as the
 * joined visible texts of the list's laid-out child views, and dialogs are always the latest one
 * ShadowDialog has recorded, which must still be showing.
 */
package com.player.media.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.player.media.video.entities.MusicEntry;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds and works the app's views as a user does: tabs, list rows, row menus and dialogs. */
final class Ui {

    /**
     * Only static helpers; no instances.
     */
    private Ui() {
    }

    /** Clicks the tab with that title in the tab strip. */
    static void tab(MainActivity activity, String title) {
        // The strip's first child is taken to be the LinearLayout of tab views, each of them a
        // TextView with the tab title.
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) activity.findViewById(R.id.tabStripMain);
        LinearLayout tabs = (LinearLayout) strip.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
                AppHost.settle();
                return;
            }
        }
        // An unknown title fails the test instead of silently doing nothing.
        throw new AssertionError("no tab " + title);
    }

    /** The newest fragment of that class in the activity (a tab's page or a pushed detail). */
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        T found = null;
        // The loop runs to the end, so the last matching fragment in the manager's list is
        // returned; a detail pushed over a tab wins over the tab's page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                found = type.cast(fragment);
        if (found == null)
            throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    static AbsListView list(Fragment fragment) {
        // The grid id is tried first and the list id is the fallback; if the view has neither, the
        // cast yields null and callers fail when they use it.
        View grid = fragment.getView().findViewById(R.id.gridview);
        return (AbsListView) (grid != null ? grid : fragment.getView().findViewById(R.id.listview));
    }

    /** The list's rows as shown: each row's texts joined by " / ". */
    static List<String> rows(Fragment fragment) {
        AbsListView list = list(fragment);
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are read, so these are the rows on screen, indexed from the
        // first visible one, not the adapter's whole data set.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            // A row with the texts "Compass" and "Clara Stone" becomes "Compass / Clara Stone"; a
            // row with one text has no separator.
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    /** The titles of the service's play queue. */
    static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (MusicEntry entry : AppHost.service.getPlaylist())
            titles.add(entry.getTitle());
        return titles;
    }

    static String emptyText(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.txt_noresult)).getText().toString();
    }

    private static void texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, and TextViews with
        // empty text add nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    static View row(Fragment fragment, int position) {
        // Child index equals adapter position only while the list is scrolled to its top.
        return list(fragment).getChildAt(position);
    }

    /** Taps the row. */
    static void tap(Fragment fragment, int position) {
        AbsListView list = list(fragment);
        // Passes the row view, its position and the adapter id, the same arguments a real tap
        // gives the item click listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    /** Opens the row's menu (its img_menu button) and picks the item. */
    static void menu(Fragment fragment, int position, String item) {
        // Opening the menu shows a list dialog, which choose then answers.
        row(fragment, position).findViewById(R.id.img_menu).performClick();
        choose(item);
    }

    /** Picks the item of the list dialog on screen. */
    static void choose(String item) {
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their toString text exactly, including case, so "Add to queue"
            // and "Add to Queue" are different items.
            if (items.getItemAtPosition(i).toString().equals(item)) {
                // No row view is passed, so this works only where the dialog's click handling uses
                // the index alone.
                items.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in the dialog");
    }

    /** Types the text into the dialog on screen and presses its positive button. */
    static void enter(String text) {
        AlertDialog dialog = dialog();
        // The first EditText found depth-first in the dialog gets the text; a dialog without one
        // throws here.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static void ok() {
        // Presses the positive button of the dialog on screen without typing anything, as a
        // confirmation.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest, so a showing check is needed to avoid
        // acting on a closed one.
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no dialog on screen");
        return (AlertDialog) dialog;
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * one among its descendants, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
