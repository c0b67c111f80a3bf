package com.ralnovel.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** What the job tests read off a screen: the texts shown under a view, the rows of a list. */
final class Rows {
    private Rows() {
    }

    /** The non-empty texts of the visible text views under v, in drawing order. */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        collect(v, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view hides its whole subtree, so none of its texts are collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so blank views do not shift the positions the tests compare.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The text of the view with the given id in each row of a list, as its adapter draws the rows. */
    static List<String> column(ListView list, int id) {
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is made afresh by the adapter, so rows off screen are read too. Every row
            // must hold a TextView with this id.
            column.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return column;
    }
}
