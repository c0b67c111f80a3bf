/*
 * Fills an XML template, read from the mobile_settings raw resource, with one school's saved
 * settings and returns the result as a string. buildXMLInputForSettings reads the template through
 * getXMLAsString and loads all six settings objects for the given school id. It then swaps each
 * placeholder word in the template, one after another, for either a text setting value or a
 * "Y"/"N" flag.
 */
package com.ralnovel.util;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

/**
 * A helper class which can be used to generate the settings XML String from the mobile_settings raw resource
 */
public class SettingsXMLBuilder {
    /**
     * Builds a raw XML string from the {@link GeneralSettings}, {@link DemographicsSettings},
     * {@link AttendanceSettings}, {@link ReportCardsSettings}, {@link ScheduleSettings} and {@link DisciplineSettings}
     * @param context - The context in which it needs to load the base XML file
     * @param schoolid - The school for which it needs to build the XML. It will read the settings for
     *                  the given school id
     * @return The XML string with the placeholders replaced by the settings values
     */
    public static String buildXMLInputForSettings(Context context, int schoolid) {
        // Yields null if reading the resource throws IOException; no other state is kept between
        // calls, so each call rereads the template.
        String xmlString = getXMLAsString(context);

        // All six settings objects are loaded before any placeholder is replaced. If any load
        // throws ADPException, the catch is reached with no replacements made and the raw template
        // is returned.
        try {
            // Each loader is given the same schoolid, so every value written into the template
            // belongs to one school.
            GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(context, schoolid);
            DemographicsSettings demographicsSettings = DemographicsSettings.getDemographicsSettings(context, schoolid);
            AttendanceSettings attendanceSettings = AttendanceSettings.getAttendanceSettings(context, schoolid);
            ReportCardsSettings reportCardsSettings = ReportCardsSettings.getReportCardsSettings(context, schoolid);
            ScheduleSettings scheduleSettings = ScheduleSettings.getScheduleSettings(context, schoolid);
            DisciplineSettings disciplineSettings = DisciplineSettings.getDisciplineSettings(context, schoolid);

            // replaceFirst treats the placeholder as a regular expression; text setting values are
            // quoted so that a "$" or "\" is copied literally. Only the first match in the
            // template is replaced each time.
            xmlString = xmlString.replaceFirst("school_name", Matcher.quoteReplacement(String.format("<![CDATA[%s]]>", generalSettings.getCurrentSchool())));
            xmlString = xmlString.replaceFirst("year", Matcher.quoteReplacement(generalSettings.getYear()));
            xmlString = xmlString.replaceFirst("grades", Matcher.quoteReplacement(generalSettings.getSelectedGradeLevels()));
            // Boolean settings are written as the fixed letters "Y" or "N". These hold no regex
            // replacement characters, so they are not passed through quoteReplacement.
            xmlString = xmlString.replaceFirst("student_image", generalSettings.isShowStudentPictures() ? "Y" : "N");

            // Placeholders are matched as plain substrings, and several contain others:
            // "marking_periods" sits inside "sum_marking_periods" and "skill_marking_periods", and
            // "start_date" sits inside "inc_start_date". Each call takes the earliest match in the
            // current string, so the order of these calls has to line up with the order of
            // placeholders in the template.
            xmlString = xmlString.replaceFirst("db_enable", demographicsSettings.isEnable() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("fields_stu", Matcher.quoteReplacement(demographicsSettings.getSelectedDemographicsFieldIDs()));
            xmlString = xmlString.replaceFirst("demo_field_names", Matcher.quoteReplacement(demographicsSettings.getSelectedDemographicsFields()));
            xmlString = xmlString.replaceFirst("fields_stf", Matcher.quoteReplacement(demographicsSettings.getSelectedStaffFieldIDs()));
            xmlString = xmlString.replaceFirst("stf_field_names", Matcher.quoteReplacement(demographicsSettings.getSelectedStaffFields()));
            xmlString = xmlString.replaceFirst("cntcts_relations", Matcher.quoteReplacement(demographicsSettings.getShowContacts()));
            xmlString = xmlString.replaceFirst("cntcts_global", Matcher.quoteReplacement(demographicsSettings.getSelectedContactFieldIDs()));
            xmlString = xmlString.replaceFirst("global_cntct_field_names", Matcher.quoteReplacement(demographicsSettings.getSelectedContactFields()));
            xmlString = xmlString.replaceFirst("cntcts_local", Matcher.quoteReplacement(demographicsSettings.getSelectedContactLocalFieldIDs()));
            xmlString = xmlString.replaceFirst("local_cntct_field_names", Matcher.quoteReplacement(demographicsSettings.getSelectedContactLocalFields()));
            xmlString = xmlString.replaceFirst("student_address_enabled", demographicsSettings.isAddressEnabled() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("staff_address_enabled", demographicsSettings.isStaffAddressEnabled() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("contact_address_enabled", demographicsSettings.isAddressEnabled() ? "Y" : "N");

            // These attendance lines use the "start_date" and "end_date" placeholders; the
            // discipline dates further down use the longer "inc_start_date" and "inc_end_date".
            xmlString = xmlString.replaceFirst("at_enable", attendanceSettings.isEnable() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("start_date", Matcher.quoteReplacement(attendanceSettings.getFromDate()));
            xmlString = xmlString.replaceFirst("end_date", Matcher.quoteReplacement(attendanceSettings.getToDate()));
            xmlString = xmlString.replaceFirst("at_codes", attendanceSettings.isShowEntryNWithdrawls() ? "Y" : "N");

            xmlString = xmlString.replaceFirst("rc_enable", reportCardsSettings.isEnable() ? "Y" : "N");
            // The detailed, summary and skill marking-period lists are filled in separately, each
            // from its own getter on reportCardsSettings.
            xmlString = xmlString.replaceFirst("marking_periods", Matcher.quoteReplacement(reportCardsSettings.getSelectedDetailedCourseMarkingPeriods()));
            xmlString = xmlString.replaceFirst("sum_marking_periods", Matcher.quoteReplacement(reportCardsSettings.getSelectedSummaryCourseMarkingPeriods()));
            xmlString = xmlString.replaceFirst("skill_enable", reportCardsSettings.isShowSkillGrades() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("skill_marking_periods", Matcher.quoteReplacement(reportCardsSettings.getSelectedSkillMarkingPeriods()));
            xmlString = xmlString.replaceFirst("comments", reportCardsSettings.isShowComments() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("narratives", reportCardsSettings.isShowNarratives() ? "Y" : "N");

            xmlString = xmlString.replaceFirst("sc_enable", scheduleSettings.isEnable() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("roations", Matcher.quoteReplacement(scheduleSettings.getSelectedRotations()));
            xmlString = xmlString.replaceFirst("curr_rotation", Matcher.quoteReplacement(scheduleSettings.getCurrRotation()));
            xmlString = xmlString.replaceFirst("roation_day", Matcher.quoteReplacement(scheduleSettings.getCurrRotationday()));
            xmlString = xmlString.replaceFirst("include_sections", Matcher.quoteReplacement(scheduleSettings.getIncludedSections()));

            xmlString = xmlString.replaceFirst("ds_enable", disciplineSettings.isEnable() ? "Y" : "N");
            xmlString = xmlString.replaceFirst("inc_start_date", Matcher.quoteReplacement(disciplineSettings.getDiscplineFromDate()));
            xmlString = xmlString.replaceFirst("inc_end_date", Matcher.quoteReplacement(disciplineSettings.getDiscplineToDate()));
            xmlString = xmlString.replaceFirst("incident_image", disciplineSettings.isShowImages() ? "Y" : "N");
        } catch (ADPException e) {
            // The exception is only printed, and the method still returns normally.
            e.printStackTrace();
        }

        // The template's text is returned with every placeholder replaced if all loads succeeded,
        // or unchanged if a load failed.
        return xmlString;
    }

    /**
     * Copies the raw resource into memory and turns it into a String; returns null if a read
     * throws IOException.
     */
    private static String getXMLAsString(Context context) {

        InputStream inputStream = context.getResources().openRawResource(R.raw.mobile_settings);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Reads one byte at a time until read() returns -1 at end of stream, writing each byte
            // to the in-memory buffer.
            int i = inputStream.read();
            while (i != -1)
            {
                out.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null here passes the read failure on to the caller, which receives null as
            // the template.
            return null;
        }
        // toString() decodes the collected bytes with the platform's default charset.
        return out.toString();
    }
}
