package com.ralnovel.activity;

import android.view.View;
import android.widget.TextView;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.util.Utility;
import com.ralnovel.datatype.Incident;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;

/** A user's taps on the incident screens (tabs 5 and 6), whose rows have no names of their own. */
public final class IncidentSteps {
    /** Kowalski, James (S-1012) and Williams, Noah (S-1004) on the student list. */
    public static final int KOWALSKI = 6;
    public static final int WILLIAMS = 13;

    private IncidentSteps() {
    }

    /** The "+" of a section (Infraction, Action, Teacher, Place, Comments). */
    public static void add(AppHost host, String section) {
        // Index 1 beside a section label is its "+"; edit and delete use 2 and 3 beside a row
        // label.
        host.beside(section, 1);
    }

    /** A detail row's date (edit) icon. */
    public static void edit(AppHost host, String row) {
        host.beside(row, 2);
    }

    /** A detail row's delete icon. */
    public static void delete(AppHost host, String row) {
        host.beside(row, 3);
    }

    /** Picks an item of the open code list and presses OK. */
    public static void pick(AppHost host, String item) {
        host.answer(item);
        // These dialogs have their OK on the negative button, so answering "negative" presses OK.
        host.answer("negative");
    }

    /** Types a comment into the open comment dialog and presses OK. */
    public static void comment(AppHost host, String text) {
        host.type("etComment", text);
        host.answer("negative");
    }

    /** The message of the alert showing. */
    public static String alert(AppHost host) {
        return String.valueOf(((TextView) host.view("android:id/message")).getText());
    }

    /** Whether the screen shows a detail row, section or text. */
    public static boolean shows(AppHost host, String text) {
        try {
            host.view(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The current school's incidents not yet uploaded, read back from the database. */
    public static ArrayList<Incident> unsent() {
        // This reads the current school's rows only, so incidents saved under another school are
        // not counted.
        return Incident.getIncidentsNotInSync(RuntimeEnvironment.getApplication(),
                Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication()));
    }
}
