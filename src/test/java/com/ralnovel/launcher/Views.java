package com.ralnovel.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** What a user reads in a part of a screen. */
public final class Views {
    private Views() {
    }

    /** The texts of the visible text views under v, in layout order, empty ones left out. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /**
     * Depth-first in child index order. A view that is not VISIBLE is skipped along with
     * everything under it.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Trimmed, so whitespace-only text counts as empty. Buttons and edit texts are
            // TextViews and are read too.
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
