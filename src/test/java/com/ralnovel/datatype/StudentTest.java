package com.ralnovel.datatype;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.ralnovel.util.Utility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the student list rests on: the chosen name order, the ticked grades of the current school only. */
@RunWith(RobolectricTestRunner.class)
public class StudentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheTickedGradesOfTheSchoolInTheChosenNameOrder() throws Exception {
        Utility.saveCurrentSchoolId(ctx, 1);
        Student.save(ctx, list(student("Zane", "Amy", "Lee", "9"), student("Adams", "Zoe", null, "10"),
                student("Moss", "Amy", "Beth", "K"), student("Adams", "Bob", null, "9")), 1);
        Student.save(ctx, list(student("Aaron", "Al", null, "9")), 2);
        GeneralSettings settings = GeneralSettings.getGeneralSettings(ctx, 1);
        settings.setFilteredGradeLevels("9,10,K");

        settings.setSelectedNameView(0);
        assertEquals(Arrays.asList("Adams, Bob", "Adams, Zoe", "Moss, Amy", "Zane, Amy"), names(0));
        settings.setSelectedNameView(1);
        assertEquals(Arrays.asList("Amy Moss", "Amy Zane", "Bob Adams", "Zoe Adams"), names(1));
        assertEquals(Arrays.asList(Student.getNamesFirstLast(ctx)), names(1));
        settings.setSelectedNameView(2);
        assertEquals(Arrays.asList("Amy Beth Moss", "Amy Lee Zane", "Bob Adams", "Zoe Adams"), names(2));

        settings.setFilteredGradeLevels("9,K");
        assertEquals(Arrays.asList("Amy Beth Moss", "Amy Lee Zane", "Bob Adams"), names(2));
        settings.setFilteredGradeLevels("");
        assertEquals(0, names(2).size());
    }

    private List<String> names(int view) throws Exception {
        List<String> names = new ArrayList<>();
        for (Student s : Student.getStudentsForAdmin(ctx)) names.add(Student.getName(view, s));
        return names;
    }

    private static Student student(String last, String first, String middle, String grade) {
        Student s = new Student();
        s.setGuid(last + first);
        s.setRecordId("1");
        s.setLastName(last);
        s.setFirstName(first);
        s.setMiddleName(middle);
        s.setGrade(grade);
        return s;
    }

    private static ArrayList<Student> list(Student... students) {
        return new ArrayList<>(Arrays.asList(students));
    }
}
