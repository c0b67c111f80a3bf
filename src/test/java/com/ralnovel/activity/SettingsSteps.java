package com.ralnovel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import com.ralnovel.launcher.AppHost;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the settings job tests do and look at: the drawer's Settings, the app's database, the screen's texts. */
final class SettingsSteps {
    private SettingsSteps() {
    }

    /** The student list's drawer, then Settings. */
    static void openSettings(AppHost host) {
        host.click("showaction");
        host.click("Settings");
    }

    /** A date picked on DatePickerActivity (month 0-11), then its OK. */
    static void pickDate(AppHost host, int year, int month, int day) {
        CompoundButton current = (CompoundButton) host.view("cbCurrentDate");
        // The box is clicked only when it shows and is ticked, so this click never ticks it.
        if (current.isShown() && current.isChecked()) host.click("cbCurrentDate");
        ((DatePicker) host.view("datePicker")).updateDate(year, month, day);
        host.click("btOk");
    }

    /** A date days from today picked on DatePickerActivity, then its OK. */
    static void pickDate(AppHost host, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.MONTH is 0-11, as DatePicker.updateDate takes it, so it is passed unchanged.
        pickDate(host, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** A date days from today as the date picker gives it (d-MMM-yyyy). */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Locale.ENGLISH keeps month names like "Mar" whatever the device locale, for example
        // "1-Mar-2026".
        return new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /** The number of rows a query of the app's database gives; "?" stands for the current school's id. */
    static int count(String sql) {
        // Wrapping the query in COUNT(*) works for any SELECT; the count comes back as text.
        return Integer.parseInt(value("SELECT COUNT(*) FROM (" + sql + ")"));
    }

    /** The first column of the first row of a query ("?" is the current school's id), or null. */
    static String value(String sql) {
        String school = String.valueOf(Utility.getCurrentSchoolId(RuntimeEnvironment.getApplication()));
        // Every '?' is replaced textually, even inside string literals; nothing is bound.
        try (Cursor c = DBHelper.getSQLiteDatabase(RuntimeEnvironment.getApplication())
                .rawQuery(sql.replace("?", school), null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A text of the screen (under any dialog). */
    static String text(AppHost host, int id) {
        return String.valueOf(((TextView) host.focus().findViewById(id)).getText());
    }

    /** A checkbox of the screen (under any dialog). */
    static boolean checked(AppHost host, int id) {
        return ((CompoundButton) host.focus().findViewById(id)).isChecked();
    }

    /** The number of rows of the student list. */
    static int listCount(AppHost host) {
        return ((ListView) host.focus().findViewById(R.id.student_ListView)).getCount();
    }

    /** The name shown on a row of the student list. */
    static String listRow(AppHost host, int row) {
        ListView list = (ListView) host.focus().findViewById(R.id.student_ListView);
        // getChildAt takes the on-screen index, so the row must be visible; otherwise the child is
        // null and this throws.
        return String.valueOf(((TextView) list.getChildAt(row - list.getFirstVisiblePosition())
                .findViewById(R.id.student_name)).getText());
    }

    /** The showing dialog's message, or null. */
    static String message(AppHost host) {
        Dialog d = host.dialog();
        // Null is returned for any dialog that is not an AlertDialog.
        if (!(d instanceof AlertDialog)) return null;
        CharSequence m = ((ShadowAlertDialog) Shadow.extract(d)).getMessage();
        return m == null ? null : m.toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
