/*
 * Parses discipline codes (penalties, actions, infractions, served actions and places) and
 * replaces the school's stored incident codes with them. `parse()` creates an `Incident` and five
 * lists, then runs the SAX reader that the constructor bound to this object. The one-letter
 * elements P, A, I, S and L each start an item from their attributes in `startElement`. In
 * `endElement` each item gets its text and joins its list. When a container element ("Penalty",
 * "Action", "Infraction", "Served", "Location") closes, the matching list is attached to the
 * incident. The incident is then saved as a whole, and the sync time is recorded.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Action;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Infraction;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Penalty;
import com.ralnovel.datatype.Place;
import com.ralnovel.datatype.Served;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser class for Discipline codes like Infractions, Penalties, Places, Action Codes, Served Actions
 *
 */
public class DisciplineCodesParser extends DefaultHandler {

	private SAXParserFactory spf = null;

	private SAXParser sp = null;

	private XMLReader xr = null;

	private String tagData = "";

	/**
	 * Receives each list only when its container element closes, so a container missing from the
	 * response leaves that part of the incident unset.
	 */
	private Incident incident = null;
	private ArrayList<Penalty> penalties = null;
	private Penalty penalty = null;
	private ArrayList<Action> actions = null;
	private Action action = null;
	private ArrayList<Infraction> infractions = null;
	private Infraction infraction = null;
	private ArrayList<Served> servedActions = null;
	private Served servedAction = null;
	private ArrayList<Place> places = null;
	private Place place = null;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	private InputSource inputSource;

	/**
	 * Constructor for Discipline code Parser
	 * @param context
	 * @param inputSource
	 * @param manualSync
	 * @param schoolId
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public DisciplineCodesParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId) throws ParserConfigurationException,
			SAXException, FileNotFoundException {
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		this.inputSource = inputSource;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// "rec" and "pcode" must parse as longs and "pamt" as a double; a missing or malformed
		// value throws `NumberFormatException` and ends the parse.
		if (localName.equalsIgnoreCase("P")) {
			penalty = new Penalty();
			penalty.setId(Long.parseLong(attributes
					.getValue("rec")));
			penalty.setCode(attributes.getValue("code"));
		} else if (localName.equalsIgnoreCase("A")) {
			action = new Action();
			action.setId(Long.parseLong(attributes.getValue("rec")));
			action.setCode(attributes.getValue("code"));
			action.setPenalty_id(Long.parseLong(attributes
					.getValue("pcode")));
			action.setPenalty_amount(Double.parseDouble(attributes
					.getValue("pamt")));
		} else if (localName.equalsIgnoreCase("I")) {
			infraction = new Infraction();
			infraction
					.setId(Long.parseLong(attributes.getValue("rec")));
			infraction.setCode(attributes.getValue("code"));
			// The action codes are kept as the raw attribute string, with no splitting.
			infraction.setAction_codes(attributes.getValue("acodes"));
		} else if (localName.equalsIgnoreCase("S")) {
			servedAction = new Served();
			servedAction.setId(Long.parseLong(attributes
					.getValue("rec")));
			servedAction.setCode(attributes.getValue("code"));
			servedAction.setPenalty_id(Long.parseLong(attributes
					.getValue("pcode")));
			servedAction.setPenalty_amount(Double.parseDouble(attributes
					.getValue("pamt")));
		} else if (localName.equalsIgnoreCase("L")) {
			place = new Place();
			place.setId(Long.parseLong(attributes.getValue("rec")));
			place.setCode(attributes.getValue("code"));
		}
		tagData = "";
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Because this is the first branch of the chain, a fault element ends parsing with its
		// text before any code is stored.
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("P")) {
			// Each item takes its text at its own closing tag, then joins the list that its
			// container later attaches to the incident.
			penalty.setDescription(tagData);
			penalties.add(penalty);
		} else if (localName.equalsIgnoreCase("Penalty")) {
			incident.setPenalties(penalties);
		} else if (localName.equalsIgnoreCase("A")) {
			action.setDescription(tagData);
			actions.add(action);
		} else if (localName.equalsIgnoreCase("Action")) {
			incident.setActions(actions);
		} else if (localName.equalsIgnoreCase("I")) {
			infraction.setName(tagData);
			infractions.add(infraction);
		} else if (localName.equalsIgnoreCase("Infraction")) {
			incident.setInfractions(infractions);
		} else if (localName.equalsIgnoreCase("S")) {
			servedAction.setDescription(tagData);
			servedActions.add(servedAction);
		} else if (localName.equalsIgnoreCase("Served")) {
			incident.setServedActions(servedActions);
		} else if (localName.equalsIgnoreCase("L")) {
			place.setName(tagData);
			places.add(place);
		} else if (localName.equalsIgnoreCase("Location")) {
			incident.setPlaces(places);
		}
		tagData = "";
	}

	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}

	/**
	 * Every list and the incident are created fresh on each call, before the reader starts firing
	 * callbacks.
	 */
	public void parse() throws IOException, SAXException, ADPException {
		incident = new Incident();
		penalties = new ArrayList<Penalty>();
		actions = new ArrayList<Action>();
		infractions = new ArrayList<Infraction>();
		servedActions = new ArrayList<Served>();
		places = new ArrayList<Place>();

		xr.parse(inputSource);
		// Check if Sync is manual or Auto
		// A manual sync that returned no discipline codes at all keeps the old data
		if (manualSync
				&& incident.getPenalties().size() == 0
				&& incident.getActions().size() == 0
				&& incident.getInfractions().size() == 0
				&& incident.getServedActions().size() == 0
				&& incident.getPlaces().size() == 0)
			return;
		// Delete Old Saved Discipline code data
		Incident.deleteIncidentCodes(context, schoolId);
		// Save Incident Codes
		Incident.saveIncidentCodes(context, incident, schoolId);
		// Save last sync time
		if (manualSync
				|| (penalties.size() > 0 && actions.size() > 0
						&& infractions.size() > 0 && servedActions.size() > 0 && places.size() > 0))
			LastSyncTime.saveLastSyncTime(context, "2012DSCODES",
					schoolId);
	}

}
