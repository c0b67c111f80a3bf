package com.ralnovel.datatype;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The penalty totals of the Discipline tab: what a student's actions add up to, and what is left after the served ones. */
@RunWith(RobolectricTestRunner.class)
public class PenaltyTest {

    private static Student student(String guid) {
        Student student = new Student();
        student.setGuid(guid);
        return student;
    }

    @Test
    public void totalsAndPendingAmountsArePerPenaltyAndPerStudent() throws Exception {
        DisciplineRecords.codes();
        DisciplineRecords.downloaded("I-1", "S-1", new long[] {2, 3}, new long[] {1});
        DisciplineRecords.downloaded("I-2", "S-1", new long[] {4, 1}, new long[] {});
        DisciplineRecords.downloaded("I-3", "S-2", new long[] {2}, new long[] {1, 1});

        HashMap<Long, Penalty> first = Penalty.getTotalAndPendingActions(DisciplineRecords.context(), student("S-1"));
        assertEquals(3, first.get(1L).getTotalAmount(), 0);      // one and two detentions
        assertEquals(2, first.get(1L).getPendingAmount(), 0);    // one served
        assertEquals(3, first.get(2L).getTotalAmount(), 0);
        assertEquals(3, first.get(2L).getPendingAmount(), 0);

        // the same shared penalties, counted again for the next student; served more than assigned goes below zero
        HashMap<Long, Penalty> second = Penalty.getTotalAndPendingActions(DisciplineRecords.context(), student("S-2"));
        assertEquals(1, second.get(1L).getTotalAmount(), 0);
        assertEquals(-1, second.get(1L).getPendingAmount(), 0);
        assertEquals(0, second.get(2L).getTotalAmount(), 0);
        assertEquals(0, first.get(2L).getPendingAmount(), 0);
    }
}
