/*
 * Seeds the data that the rule tests need, with no network, by saving one school with every rights
 * value "2" and one student. It then feeds hand-written XML replies through the app's own parsers:
 * field definitions, the student's field values, contact field definitions, then contacts and
 * their links to the student. The school is made current as id 1 before the student and settings
 * are stored, and every later save and parser is given that same id. seed hands back the student
 * as read from storage by guid.
 */
package com.ralnovel.activity;

import android.content.Context;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;
import com.ralnovel.xmlparser.DBFieldsParser;
import com.ralnovel.xmlparser.GetContactFieldDataParser;
import com.ralnovel.xmlparser.GetContactFieldParser;
import com.ralnovel.xmlparser.GetStudentsFieldDataParser;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import org.xml.sax.InputSource;

/**
 * For the rule tests: one school with one student, her fields and two contacts, stored by the app's own classes and
 * parsers from the replies the web service sends; demographics enabled with every field and both addresses folded.
 */
final class SchoolRecords {
    private SchoolRecords() {
    }

    /**
     * Returns Student.getStudent for "S-1", so the caller gets the record as stored rather than
     * the object built here.
     */
    static Student seed(Context ctx) throws Exception {
        School school = new School();
        school.setName("Lincoln High");
        school.setDb_rights("2");
        school.setAt_rights("2");
        school.setRc_rights("2");
        school.setSc_rights("2");
        school.setDs_rights("2");
        school.setNs_rights("2");
        // School.save takes an ArrayList, so Arrays.asList is wrapped in one.
        School.save(ctx, new ArrayList<>(Arrays.asList(school)));
        Utility.saveCurrentSchoolId(ctx, 1);
        Student jane = new Student();
        jane.setGuid("S-1");
        jane.setRecordId("42");
        jane.setLastName("Doe");
        jane.setFirstName("Jane");
        jane.setGrade("9");
        jane.setGender("F");
        jane.setStatus("A");
        Student.save(ctx, new ArrayList<>(Arrays.asList(jane)), 1);
        Student.clearIdsAndGuids();

        DemographicsSettings settings = DemographicsSettings.getDemographicsSettings(ctx, 1);
        settings.setEnable(true);
        // The selected ids are exactly the six FLD ids defined below: 1, 22, 23, 24, 25 and 30.
        settings.setSelectedDemographicsFieldIDs("1,22,23,24,25,30");
        settings.setAddressEnabled(true);
        settings.setContactAddressEnabled(true);
        // Types D, T and P go with the date, the address fields and the phone; the STF section is
        // empty, so no staff fields are defined.
        new DBFieldsParser(ctx, xml("<DBFIELDS><STU>" + field("1", "D", "Birth Date") + field("22", "T", "Street")
                + field("23", "T", "City") + field("24", "T", "State") + field("25", "T", "Zip") + field("30", "P", "Home Phone")
                + "</STU><STF></STF></DBFIELDS>"), false, 1).parse();
        // City (23) is sent with an empty value, so the student has the field present but blank.
        new GetStudentsFieldDataParser(ctx, xml("<STUFIELDDATA><STU GUID=\"S-1\">" + value("1", "01/02/2010")
                + value("22", "12 Main St") + value("23", "") + value("24", "NJ") + value("25", "07001") + value("30", "555-0100")
                + "</STU></STUFIELDDATA>"), false, 1).parse();
        // Field 2 is the only one with LG="L"; each link fills it with the same Y or N as its PRI
        // element.
        StringBuilder fields = new StringBuilder("<CONTACTFIELDS><CFLDS><CFLD ID=\"2\" LG=\"L\" R=\"1\" Type=\"T\">Primary</CFLD>");
        // Each pair is an id and a display name, appended as one CFLD element by the loop below.
        String[][] globals = {{"14", "Address Line 1"}, {"15", "Address Line 2"}, {"16", "Street"}, {"17", "City"},
                {"18", "State"}, {"20", "Zip"}};
        for (String[] global : globals) {
            fields.append("<CFLD ID=\"").append(global[0]).append("\" LG=\"G\" R=\"1\" Type=\"T\">").append(global[1]).append("</CFLD>");
        }
        // The mobile field's id is the string "22_Mobile", and each contact's value uses that same
        // id.
        new GetContactFieldParser(ctx, xml(fields + "<CFLD ID=\"22_Mobile\" LG=\"G\" R=\"1\" Type=\"P\">Mobile Phone</CFLD>"
                + "</CFLDS></CONTACTFIELDS>"), false, 1).parse();
        // John has empty address lines and is not primary; Mary has "Apt 4" and "Rear" and is
        // primary.
        new GetContactFieldDataParser(ctx, xml("<STUCONTACTS><Contacts>"
                + contact("C-1", "John", "", "", "555-0300") + contact("C-2", "Mary", "Apt 4", "Rear", "555-0200")
                + "</Contacts><Stu_Cnts><STU GUID=\"S-1\">" + link("C-1", "Father", "N") + link("C-2", "Mother", "Y")
                + "</STU></Stu_Cnts></STUCONTACTS>"), false, 1).parse();
        return Student.getStudent(ctx, "S-1");
    }

    /**
     * Parsers read the XML from memory, so no file is involved.
     */
    private static InputSource xml(String text) {
        return new InputSource(new StringReader(text));
    }

    private static String field(String id, String type, String name) {
        return "<FLD ID=\"" + id + "\" T=\"" + type + "\" R=\"1\">" + name + "</FLD>";
    }

    /**
     * Unlike field, value writes only the ID attribute; the text goes in as given.
     */
    private static String value(String id, String value) {
        return "<FLD ID=\"" + id + "\">" + value + "</FLD>";
    }

    private static String contact(String guid, String first, String line1, String line2, String mobile) {
        return "<CNT GUID=\"" + guid + "\"><LN>Doe</LN><FN>" + first + "</FN><MN></MN><HH>H-1</HH><FLDS>" + value("14", line1)
                + value("15", line2) + value("16", "5 Oak Rd") + value("17", "Springfield") + value("18", "IL") + value("20", "62701")
                + value("22_Mobile", mobile) + "</FLDS></CNT>";
    }

    /**
     * The primary flag is written twice, as PRI and as the value of contact field 2.
     */
    private static String link(String guid, String relation, String primary) {
        return "<CNT GUID=\"" + guid + "\"><REL>" + relation + "</REL><PRI>" + primary + "</PRI>" + value("2", primary) + "</CNT>";
    }
}
