package com.ralnovel.datatype;

import android.content.Context;
import com.ralnovel.activity.ADPException;
import com.ralnovel.util.Utility;
import java.util.ArrayList;
import java.util.Collections;
import org.robolectric.RuntimeEnvironment;

/**
 * Discipline records in the app's database, saved through the app's own methods: the codes and incidents a download
 * leaves, and incidents recorded on the device as the incident screens save them.
 */
public final class DisciplineRecords {
    /**
     * The school every record here belongs to; codes() makes it the current school.
     */
    public static final int SCHOOL = 1;

    private DisciplineRecords() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * School 1 is the current one. Penalties 1 Detention, 2 Suspension; actions 1 Verbal warning (no amount), 2 One
     * detention (1 of penalty 1), 3 Two detentions (2 of penalty 1), 4 Suspension (3 of penalty 2); infraction 1
     * Tardy (actions 1, 2, 3); served 1 (1 of penalty 1); place 1 Classroom; teacher T-1 Smith, Ann.
     */
    public static void codes() throws ADPException {
        // Set first, so reads of the current school's data see these codes.
        Utility.saveCurrentSchoolId(context(), SCHOOL);
        Incident codes = new Incident();
        codes.getPenalties().add(penalty(1, "Detention"));
        codes.getPenalties().add(penalty(2, "Suspension"));
        codes.getActions().add(action(1, "Verbal warning", 1, 0));
        codes.getActions().add(action(2, "One detention", 1, 1));
        codes.getActions().add(action(3, "Two detentions", 1, 2));
        codes.getActions().add(action(4, "Suspension", 2, 3));
        Infraction tardy = new Infraction();
        tardy.setId(1);
        tardy.setCode("TARDY");
        tardy.setName("Tardy");
        // Action ids joined by underscores: Tardy allows actions 1, 2 and 3.
        tardy.setAction_codes("1_2_3");
        codes.getInfractions().add(tardy);
        Served served = new Served();
        served.setId(1);
        served.setCode("SRVD");
        served.setDescription("Served detention");
        served.setPenalty_id(1);
        served.setPenalty_amount(1);
        codes.getServedActions().add(served);
        Place classroom = new Place();
        classroom.setId(1);
        classroom.setCode("CLS");
        classroom.setName("Classroom");
        codes.getPlaces().add(classroom);
        // One Incident serves only as a container for all the code lists.
        Incident.saveIncidentCodes(context(), codes, SCHOOL);
        Staff smith = new Staff();
        smith.setGuid("T-1");
        smith.setLastName("Smith");
        smith.setFirstName("Ann");
        Staff.save(context(), new ArrayList<>(Collections.singletonList(smith)), SCHOOL);
    }

    /** An incident as the download of a student's incidents saves it: synced and on the server. */
    public static void downloaded(String ref, String student, long[] actions, long[] served) throws ADPException {
        Incident incident = new Incident();
        incident.setIncidentRefNo(ref);
        incident.setStudentId(student);
        // Downloaded dates use a three-letter month, unlike the full month passed to recorded().
        incident.setDate("01 Dec,2026");
        Infraction infraction = new Infraction();
        infraction.setId(1);
        // Id 1 is Tardy, so codes() must have run first.
        infraction.setIncidentId(ref);
        incident.getInfractions().add(infraction);
        // Each id should be an action from codes(). Actions are dated the first day, served
        // actions the second.
        for (long id : actions) {
            Action action = new Action();
            action.setId(id);
            action.setIncidentId(ref);
            action.setDate("01 Dec,2026");
            incident.getActions().add(action);
        }
        for (long id : served) {
            Served s = new Served();
            s.setId(id);
            s.setIncidentId(ref);
            s.setDate("02 Dec,2026");
            incident.getServedActions().add(s);
        }
        // Saved as a one-element list, the form a download of a student's incidents takes.
        Incident.saveStudentIncidents(context(), new ArrayList<>(Collections.singletonList(incident)), SCHOOL);
    }

    /** An incident recorded on the device, as the Add incident screen saves it: the incident, then its infraction. */
    public static Incident recorded(String ref, String student, String date) throws ADPException {
        Incident incident = new Incident();
        incident.setIncidentRefNo(ref);
        incident.setStudentId(student);
        incident.setDate(date);
        // The incident row is saved before its infraction, which refers to it by ref.
        incident.save(context());
        Infraction infraction = new Infraction();
        infraction.setId(1);
        infraction.setIncidentId(ref);
        infraction.save(context());
        return incident;
    }

    private static Penalty penalty(long id, String description) {
        Penalty penalty = new Penalty();
        penalty.setId(id);
        // The code is the first three letters in capitals: "Detention" → "DET", "Suspension" →
        // "SUS". A description shorter than three characters throws.
        penalty.setCode(description.substring(0, 3).toUpperCase());
        penalty.setDescription(description);
        return penalty;
    }

    private static Action action(long id, String description, long penalty, double amount) {
        Action action = new Action();
        action.setId(id);
        // "A" plus the id, so action 2 gets "A2".
        action.setCode("A" + id);
        action.setDescription(description);
        action.setPenalty_id(penalty);
        action.setPenalty_amount(amount);
        return action;
    }
}
