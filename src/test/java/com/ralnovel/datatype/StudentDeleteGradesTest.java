package com.ralnovel.datatype;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.ralnovel.util.DBHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a grade removal deletes: the students of those grades in that school only. */
@RunWith(RobolectricTestRunner.class)
public class StudentDeleteGradesTest {
    @Test
    public void removedGradesDeleteOnlyThatSchoolsStudents() {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DBHelper.getSQLiteDatabase(app);
        for (int school = 1; school <= 2; school++) {
            for (String grade : new String[] {"7", "8", "9"}) {
                ContentValues v = new ContentValues();
                v.put("record_id", "R" + school + grade);
                v.put("school_id", school);
                v.put("grade_level", grade);
                db.insert("Students", null, v);
            }
        }
        Student.deleteSelectedGrades(app, "7,8", 1);
        try (Cursor c = db.rawQuery("SELECT school_id, group_concat(grade_level) FROM Students GROUP BY school_id", null)) {
            c.moveToFirst();
            assertEquals("1 9", c.getInt(0) + " " + c.getString(1));
            c.moveToNext();
            assertEquals("2 7,8,9", c.getInt(0) + " " + c.getString(1));
        }
    }
}
