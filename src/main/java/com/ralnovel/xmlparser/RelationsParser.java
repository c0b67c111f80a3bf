package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Relation;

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
 * This handler parses and saves the list of relations received during sync.
 */
public class RelationsParser extends DefaultHandler
{
	// ---we need 2 parts: a SAX parser factory and a SAX parser---
	private SAXParserFactory spf = null;
	private SAXParser sp  = null;
	private XMLReader xr = null;

	// ---we need a temporary storage to save the contents of each tag---
	private String tagData = "";
	
	// ---each relation object will be saved into this list---
	private ArrayList<Relation> relations = null;
	private Relation relation;
	private Context context;
	private InputSource inputSource;
	private boolean manualSync;
	private int schoolId;
	
	public RelationsParser(Context context,InputSource inputSource,boolean manualSync,int schoolId) throws SAXException, ParserConfigurationException, FileNotFoundException
	{
		// ---initialize the spf parser---
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		xr.setContentHandler(this);
		this.inputSource = inputSource;
	}
	
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException
	{
		// Each REL element becomes one Relation whose name is the element's own text.
		if(localName.equalsIgnoreCase("REL"))
		{
			// ---create a new instance of relation---
			relation = new Relation();
		}
		
		tagData = "";
	}
	
	public void endElement(String uri, String localName, 
			String qName) throws SAXException
	{
		if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
		{
			// The fault text becomes the exception message; the parse stops before any stored
			// relations are touched.
			throw (new SAXException(tagData));
		}

		if(localName.equalsIgnoreCase("REL"))
		{
			relation.setName(tagData);
			//save the list of relation
			relations.add(relation);
		}
		
		tagData = "";
	}
	
	
	public void characters(char[] ch, int start, int length)
	{
		// Text may arrive in several chunks per element, so it is accumulated until endElement
		// resets it.
		tagData = tagData + new String(ch, start, length);
	}
	
	public void parse() throws SAXException, IOException, ADPException
	{
		// ---initialize the relations ArrayList---
		relations = new ArrayList<Relation>();
		xr.parse(inputSource);
		//on manual sync with no records received, keep the stored relations
		if(this.manualSync){
			if(relations.size() == 0){
				return;
			}
		}
		// Delete then save replaces the school's relations; on automatic sync an empty result
		// leaves none stored.
		Relation.delete(context,this.schoolId);
		Relation.save(context,relations,schoolId);
		//update the sync time on manual sync or when records were received
		if(this.manualSync == true || relations.size() > 0){
			LastSyncTime.saveLastSyncTime(context,"2012GCNTSREL",this.schoolId);
		}
	}
}
