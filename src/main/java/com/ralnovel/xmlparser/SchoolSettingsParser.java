/*
 * Parses the settings of a single school, updates the stored school with them, and then adjusts
 * the grade choices in that school's settings. An SCH start creates a School whose fields come
 * from the text of its child elements. After parsing, parse() loads the settings, taking the sync
 * settings during an auto sync and the general settings otherwise. For user type "A",
 * updateGradeSelection keeps only the selected grades the school still offers, deletes the
 * students of dropped grades and narrows the filtered grades to match. Other user types get the
 * school's whole grade list as their selection.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.Common;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SchoolSettingsParser extends DefaultHandler
{
    private SAXParserFactory spf = null;
    private SAXParser sp = null;
    private XMLReader xr = null;

    // ---we need a temporary storage to save the contents of each tag---
    private String tagData = "";

    // ---the parsed school settings are stored in this object---
    private School school = null;
    private Context context;
    private int schoolId;
    private InputSource inputSource;
    /**
     * Set in parse() and read by both grade-update helpers, so they may only run after it has been
     * loaded.
     */
    GeneralSettings generalSettings;
    
    public SchoolSettingsParser(Context context, InputSource inputSource, int schoolId)
            throws ParserConfigurationException, SAXException,
            FileNotFoundException
    {
        this.context = context;
        this.schoolId = schoolId;
        // ---initialize the spf parser---
        spf = SAXParserFactory.newInstance();
        sp = spf.newSAXParser();
        xr = sp.getXMLReader();
        xr.setContentHandler(this);
        this.inputSource = inputSource;
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        // A child element that closes after this start writes into the most recent School, so
        // several SCH elements leave only the last one's values.
        if (localName.equalsIgnoreCase("SCH"))
        {
            // ---create a new instance of SCH---
            school = new School();
        }

        tagData = "";
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        // Throwing here stops parse() before School.update, so the stored school and its settings
        // keep their previous values.
        if (localName.equalsIgnoreCase("Fault")
                || localName.equalsIgnoreCase("Fault_String"))
        {
            throw (new SAXException(tagData));
        }

        if (localName.equalsIgnoreCase("N"))
        {
            school.setName(tagData);
        } else if (localName.equalsIgnoreCase("Y"))
        {
            school.setYear(tagData);
        } else if (localName.equalsIgnoreCase("GR"))
        {
            school.setGradeLevels(tagData);
        } else if (localName.equalsIgnoreCase("DB"))
        {
            school.setDb_rights(tagData);
        } else if (localName.equalsIgnoreCase("AT"))
        {
            school.setAt_rights(tagData);
        } else if (localName.equalsIgnoreCase("RC"))
        {
            school.setRc_rights(tagData);
        } else if (localName.equalsIgnoreCase("SC"))
        {
            school.setSc_rights(tagData);
        } else if (localName.equalsIgnoreCase("DS"))
        {
            school.setDs_rights(tagData);
        } else if (localName.equalsIgnoreCase("NS"))
        {
            school.setNs_rights(tagData);
        } else if (localName.equalsIgnoreCase("SN"))
        {
            school.setSchool_no(tagData);
        }

        tagData = "";

    }

    public void characters(char[] ch, int start, int length)
    {
        // Text may come in several chunks per element, and they are joined until endElement
        // consumes them.
        tagData = tagData + new String(ch, start, length);
    }

    public void parse() throws IOException, SAXException, ADPException
    {
        // The whole response must be read first, because School.update below is given the single
        // School assembled from it.
        xr.parse(inputSource);

        // update the stored school
        School.update(context, school);
        
        // The static flag chooses which stored settings are adjusted: the sync copy during an auto
        // sync, the general settings otherwise.
        if(Common.autoSyncInProgress){
        	this.generalSettings = GeneralSettings.getSyncSettings(context,schoolId);	
        }else{
        	this.generalSettings = GeneralSettings.getGeneralSettings(context,this.schoolId);
        }
        
        //admin users keep their selection, limited to the school's current grades;
        //other users get all of the school's grades selected.
        if (Utility.getUserType(context).equals("A"))
        {
        	updateGradeSelection();
        }else{
        	// Drops the last character of the grade list, e.g. "K,1,2," becomes "K,1,2"; an empty
        	// list stays empty.
        	generalSettings.setSelectedGradeLevels(school.getGradeLevels().substring(0,Math.max(0,school.getGradeLevels().length()-1)));
        }
    }

    
    
    /**
     * Sorts each previously selected grade into kept or dropped by looking it up in the school's
     * comma-split grade list. For example, offered "K,1,2" and selected "1,3" keep "1" and drop
     * "3". Students of grade 3 are then deleted and the selection becomes "1". Only the offered
     * entries are trimmed before comparison, so a selected entry with surrounding spaces counts as
     * dropped.
     */
    private void updateGradeSelection() throws ADPException
    {
        // grades offered by the school
        String[] gradeLevels = this.school.getGradeLevels().split(",");
        // grades selected earlier
        String[] selectedGradeLevels = generalSettings.getSelectedGradeLevels().split(",");
        String finalSelectedGradeLevels = "";
        String notSelectedGradeLevels = "";
        for (int i = 0; i < selectedGradeLevels.length; i++)
        {
            if (isPresent(gradeLevels, selectedGradeLevels[i]))
            {
                // the grade is still offered
                if (!"".equals(finalSelectedGradeLevels))
                {
                    finalSelectedGradeLevels += ",";
                }
                finalSelectedGradeLevels += selectedGradeLevels[i];
            } else
            {
                if (!"".equals(notSelectedGradeLevels))
                {
                    notSelectedGradeLevels += ",";
                }
                notSelectedGradeLevels += selectedGradeLevels[i];
            }
        }
        // students for these grades should be deleted
        if (notSelectedGradeLevels.length() > 0)
        {
            // The dropped grades are passed as one comma-separated string, and the delete runs
            // only when at least one grade was dropped.
            Student.deleteSelectedGrades(context, notSelectedGradeLevels, schoolId);
        }
        //keep only the grades that are still offered
        generalSettings.setSelectedGradeLevels(finalSelectedGradeLevels);
        // The filter is narrowed after the selection is settled, because it is checked against the
        // final selected list.
        updateFilteredGradeLevels(finalSelectedGradeLevels);
    }

    /**
     * Keeps the filtered grades that are still selected, in their original order. For example,
     * filtered "1,2" with final selection "1" becomes "1", and an empty final selection leaves no
     * filtered grade that is not itself empty.
     */
    private void updateFilteredGradeLevels(String finalSelectedGradeLevels)
    {
        // keep only the filtered grade levels that are still selected
        String[] filteredGradeLevels = generalSettings.getFilteredGradeLevels()
                .split(",");
        String[] finalselectedGradeLevels = finalSelectedGradeLevels.split(",");
        String finalfilteredGradeLevels = "";
        for (int i = 0; i < filteredGradeLevels.length; i++)
        {
            if (isPresent(finalselectedGradeLevels, filteredGradeLevels[i]))
            {
                // the grade is still selected
                if (!"".equals(finalfilteredGradeLevels))
                {
                    finalfilteredGradeLevels += ",";
                }
                finalfilteredGradeLevels += filteredGradeLevels[i];
            }
        }
        generalSettings.setFilteredGradeLevels(finalfilteredGradeLevels);
    }

    /**
     * Linear scan that compares the item exactly, case included, against each array entry after
     * trimming that entry, and returns true on the first match.
     */
    private boolean isPresent(String[] selectedGradeLevels, String item)
    {
        boolean present = false;
        boolean breakLoop = false;
        for (int i = 0; i < selectedGradeLevels.length; i++)
        {
            if (item.equals(selectedGradeLevels[i].trim()))
            {
                present = true;
                breakLoop = true;
            }
            // breakLoop is set together with present, so the scan stops at the first matching
            // entry.
            if (breakLoop)
            {
                break;
            }
        }
        return present;
    }

}
