/*
 * Converts XML read through an XmlPullParser into the tracker's container objects: settings
 * entries, periods, symptoms, moods, pills, daily notes with their nested lifestyle and pregnancy
 * data, ovulations and Fitbit exercises. Each list method must be called with the parser on the
 * opening tag of its section. It walks the children, hands each matching child to a per-record
 * reader, drops records the reader returns null for, and passes anything else to skip. Every
 * reader leaves the parser on the end tag of the element it consumed, and that is what lets the
 * enclosing loop's next() stop at its own end tag. Leaf values come through readElement and
 * readData, which give null for an element with no text, so absent or empty fields keep each
 * reader's defaults.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static methods and keeps no fields of its own, so the readers can be called in any
 * order as long as each gets the parser on the start tag it requires. The note readers also depend
 * on Symptoms and on the application's database utilities to turn names into ids.
 */
public class XmlUtils {

	/**
	 * Sends each trace message to DisplayLogger's debugLog under one fixed tag, with false as the
	 * first argument. The readers call it with tag names and parsed values while they run.
	 */
	private static void printLog(String logMsg) {
		DisplayLogger.instance().debugLog(false, "**** XMLUtils", logMsg);
	}	
	
    /**
     * Consumes the whole element the parser is on, including nested children, and leaves the
     * parser on that element's matching END_TAG. Depth starts at 1 for the open tag, rises on each
     * nested start tag and falls on each end tag. For <a><b/><c>x</c></a> it goes 1,2,1,2,1,0 and
     * stops on </a>. Text and other events leave depth unchanged.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // skip counts from the current tag, so it is only meaningful on a START_TAG; any other
        // position throws IllegalStateException before anything is consumed.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }	
	
    /**
     * Reads a leaf element whose name must equal tagName. It checks the start tag, takes the text
     * through readData, then checks that the parser sits on the matching end tag. Both require
     * calls throw XmlPullParserException when the position or name differs, so a leaf that holds a
     * child element instead of text fails here instead of being passed over.
     */
    private static String readElement(XmlPullParser parser, String tagName) throws Exception {
    	parser.require(XmlPullParser.START_TAG, null, tagName);
	    String  elementStr = readData(parser);
	    parser.require(XmlPullParser.END_TAG, null, tagName);
	    return elementStr;

    }
    
    /**
     * Advances one event past the start tag. For <x>abc</x> that event is TEXT: the text is kept
     * and nextTag moves on to </x>. For <x></x> or <x/> the event is already END_TAG, so null
     * comes back with the parser already in place. In both cases the caller finds the parser on
     * the end tag, which readElement then checks.
     */
    private static String readData(XmlPullParser parser) throws Exception {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }    

    /**
     * Checks for a START_TAG whose name equals tagName ignoring case.
     */
    private static void requireStartTagIgnoreCase(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        // Only the event type is checked here, with null namespace and name, so the name test
        // below can ignore case. For example "Pregnancy_Info" passes for "pregnancy_info", while
        // "pregnancy" throws.
        parser.require(XmlPullParser.START_TAG, null, null);
        if (!tagName.equalsIgnoreCase(parser.getName())) {
            throw new XmlPullParserException("expected " + tagName, parser, null);
        }
    }
	
    /*****DbInfo methods******/
    public static ArrayList<DbInfo> getDbInfoList(XmlPullParser parser) throws Exception {
		// Reads a db_infos section into key/value DbInfo entries, each with id 0. Entries without
		// both key and value are dropped, and duplicate keys are all kept in document order.
		// TempUnitKey and WeightUnitKey are matched ignoring case, and an entry for either is
		// appended when the section held none.
		printLog("getDbInfoList");
		ArrayList<DbInfo> dbInfoList = new ArrayList<DbInfo>();
		DbInfo dbInfo;
		boolean hasTempUnit = false;
		boolean hasWeightUnit = false;
		    
	    parser.require(XmlPullParser.START_TAG, null, "db_infos");
	    // The loop ends at the first END_TAG at this level, which is </db_infos>, because
	    // getDbInfo and skip each consume a child fully before next() is called again. Text and
	    // whitespace between children are passed over by the continue. The same loop shape is used
	    // by every list and record reader below.
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Starts by looking for the db_info tag
	        if (name.equals("db_info")) {
	        	dbInfo = getDbInfo(parser);
	        	if(dbInfo != null) {
	        		dbInfoList.add(dbInfo);
	        		
	        		// getKey cannot be null here, since getDbInfo only builds an entry when both
	        		// key and value were read.
	        		if(dbInfo.getKey().equalsIgnoreCase("TempUnitKey")) {
	        			hasTempUnit = true;
	        		} else if(dbInfo.getKey().equalsIgnoreCase("WeightUnitKey")) {
	        			hasWeightUnit = true;
	        		}
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }
	    
	    // Default the temperature unit when the backup has none
	    if(!hasTempUnit) {
	    	// Defaults are appended after all parsed entries, so when one is needed it ends up
	    	// among the last items of the list. With both absent the temperature default comes
	    	// first, then the weight default.
	    	dbInfo = new DbInfo(0, "TempUnitKey", "0");
	    	dbInfoList.add(dbInfo);
	    }
		
	    // Default the weight unit when the backup has none
	    if(!hasWeightUnit) {
	    	dbInfo = new DbInfo(0, "WeightUnitKey", "0");
	    	dbInfoList.add(dbInfo);
	    }	    
	    
	    return dbInfoList;		
	}

	/**
	 * Collects the key and value leaves of one db_info element and skips other children. A
	 * repeated key or value tag overwrites the earlier one. An empty leaf reads as null, which
	 * makes the method return null.
	 */
	private static DbInfo getDbInfo(XmlPullParser parser) throws Exception {
		printLog("getDbInfo");
		DbInfo dbInfo = null;
		String key = null;
		String value = null;
		
		parser.require(XmlPullParser.START_TAG, null, "db_info");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        // Starts by looking for the key and value tag
	        String name = parser.getName();
	        
	        printLog("getDbInfo->" + name);
	        if (name.equals("key")) {
                key = readElement(parser,name);
	        } else if (name.equals("value")) {
                value = readElement(parser,name);
	        } else {
	            skip(parser);
	        }
	    }  
		printLog("getDbInfo:key=" + key);
		printLog("getDbInfo:value=" + value);
		if((key != null) && (value != null)) {
			dbInfo = new DbInfo(0, key, value);
		}
		
		return dbInfo;
	}
		
	
    /******Periods methods*******/
	public static ArrayList<Periods> getPeriods(XmlPullParser parser) throws Exception {
		// Reads a periods section into Periods records. Periods without a usable date are dropped,
		// and other child tags are skipped.
		printLog("getPeriods");
		ArrayList<Periods> periods = new ArrayList<Periods>();
		Periods period;
		    
	    parser.require(XmlPullParser.START_TAG, null, "periods");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        printLog("getPeriods->" + name);
	        // Starts by looking for the period tag
	        if (name.equals("period")) {
	        	period = getPeriod(parser);
	        	if(period != null) {
	        		periods.add(period);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return periods;		
	}
	
	/**
	 * Builds one Periods record from its type and yyyymmdd leaves. The date alone decides whether
	 * a record exists: when that leaf is absent or empty it stays -1 and the method returns null.
	 * An absent type stays -1 and is stored that way. Non-numeric text in either leaf throws
	 * NumberFormatException out of the whole parse.
	 */
	private static Periods getPeriod(XmlPullParser parser) throws Exception {
		printLog("getPeriod");
		Periods period = null;
		int periodType = -1;
		int yyyymmdd = -1;
		
		parser.require(XmlPullParser.START_TAG, null, "period");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        // Starts by looking for the type and yyyymmdd tag
	        String name = parser.getName();
	        if (name.equals("type")) {
                String typeStr = readElement(parser,name);
                if(typeStr != null) {
                	periodType = Integer.parseInt(typeStr);
                }
 	        } else if (name.equals("yyyymmdd")) {
                String yyyymmddStr = readElement(parser,name);
                if(yyyymmddStr != null) {
                	yyyymmdd = Integer.parseInt(yyyymmddStr);
                }
	        } else {
	            skip(parser);
	        }
	    }  
		printLog("getPeriod->"+yyyymmdd);
		if(yyyymmdd != -1) {
			// Id is 0 and the third argument is 0.0 for every restored period; only type and date
			// come from the XML.
			period = new Periods(0, periodType, 0.0, yyyymmdd);
		}
		
		return period;
	}	
		
	/**********Symptoms methods*********/
	public static ArrayList<Symptoms> getSymptoms(XmlPullParser parser) throws Exception {
		// Reads the top-level symptoms section. Its symptom children carry full definitions (name,
		// value map, image, flags), unlike the symptoms list inside a note, which
		// getSymptomsForNotes reads.
		printLog("getSymptoms");
		ArrayList<Symptoms> symptoms = new ArrayList<Symptoms>();
		Symptoms symptom;
		    
	    parser.require(XmlPullParser.START_TAG, null, "symptoms");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        printLog("getSymptoms->" + name);
	        
	        // Starts by looking for the symptom tag
	        if (name.equals("symptom")) {
	        	symptom = getSymptom(parser);
	        	if(symptom != null) {
	        		symptoms.add(symptom);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return symptoms;		
	}
	
	/**
	 * Builds one Symptoms definition. All five leaves must be present and non-empty or the method
	 * returns null. A repeated leaf overwrites the earlier one.
	 */
	public static Symptoms getSymptom(XmlPullParser parser) throws Exception {
						
		Symptoms symptom = null;
		String name = null;
		String valueMap = null;
		String imageName = null;
		String hiddenStr = null;
		String customStr = null;
		
		parser.require(XmlPullParser.START_TAG, null, "symptom");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("name")) {
                name = readElement(parser,tagName);
	        } else if (tagName.equals("value_map")) {
                valueMap = readElement(parser,tagName);
	        } else if (tagName.equals("image_name")) {
                imageName= readElement(parser,tagName);
	        } else if (tagName.equals("hidden")) {
                hiddenStr = readElement(parser,tagName);
	        } else if (tagName.equals("custom")) {
                customStr = readElement(parser,tagName);
	        } else {
	            skip(parser);
	        }
	    }  
				
		if((name != null) && (valueMap != null) && (imageName != null) && (hiddenStr != null) && (customStr != null)) {
			// Dashes in the image name become underscores, so "sym-cramps" is stored as
			// "sym_cramps"; names without dashes pass through unchanged.
			imageName = imageName.replace("-", "_");
			
			// Any text other than exactly "0" counts as set: "1" and "true" both give 1, while "0"
			// gives 0. The custom flag below follows the same rule.
			int isHidden = (!hiddenStr.equals("0")) ? 1 : 0;
						
			int isCustom = (!customStr.equals("0")) ? 1 : 0;
									
			symptom = new Symptoms(0, name, valueMap, imageName, isHidden, isCustom);
		}
		
		return symptom;
	}	
	
	/*******Moods methods*********/
	public static ArrayList<Moods> getMoods(XmlPullParser parser) throws Exception {
		// Reads the top-level moods section, whose mood children hold name, image_name, hidden and
		// custom leaves. Inside a note each mood is a plain text leaf instead, read by
		// getMoodForNotes.
		ArrayList<Moods> moods = new ArrayList<Moods>();
		Moods mood;
		    
	    parser.require(XmlPullParser.START_TAG, null, "moods");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Starts by looking for the mood tag
	        if (name.equals("mood")) {
	        	mood = getMood(parser);
	        	if(mood != null) {
	        		moods.add(mood);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return moods;		
	}
	
	/**
	 * Requires name, image_name, hidden and custom. Unlike getSymptom, the image name is kept
	 * exactly as read. The Moods constructor takes the two flags before the image name.
	 */
	public static Moods getMood(XmlPullParser parser) throws Exception {

		Moods mood = null;
		String name = null;
		String imageName = null;
		String hiddenStr = null;
		String customStr = null;
		
		parser.require(XmlPullParser.START_TAG, null, "mood");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("name")) {
                name = readElement(parser,tagName);
	        } else if (tagName.equals("image_name")) { 
                imageName= readElement(parser,tagName);
	        } else if (tagName.equals("hidden")) { 
                hiddenStr = readElement(parser,tagName);
	        } else if (tagName.equals("custom")) { 
                customStr = readElement(parser,tagName);
	        } else {
	            skip(parser);
	        }
	    }  
		
		if((name != null) && (imageName != null) && (hiddenStr != null) && (customStr != null)) {
			
			int isHidden = (!hiddenStr.equals("0")) ? 1 : 0;
			
			int isCustom = (!customStr.equals("0")) ? 1 : 0;
			
			mood = new Moods(0, name, isHidden, isCustom, imageName);
		}
		
		return mood;
	}	
 
	/************Pills methods*************/
	public static ArrayList<Pill> getPills(XmlPullParser parser) throws Exception {
		// Reads the pills section; only pill children are read, and pills missing any required
		// leaf are dropped.
		ArrayList<Pill> pills = new ArrayList<Pill>();
		Pill pill;
		    
	    parser.require(XmlPullParser.START_TAG, null, "pills");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }

	        // Starts by looking for the pill tag
	        String name = parser.getName();
	        if (name.equals("pill")) {
	        	pill = getPill(parser);
	        	if(pill != null) {
	        		pills.add(pill);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }
			
		return pills;		
	}	
		
	/**
	 * Requires name, image_name and hidden. The hidden flag uses the same not-"0" rule as
	 * symptoms, and the image name is kept as read.
	 */
	public static Pill getPill(XmlPullParser parser) throws Exception {

		Pill pill = null;
		String name = null;
		String imageName = null;
		String hiddenStr = null;
		
		parser.require(XmlPullParser.START_TAG, null, "pill");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("name")) {
                name = readElement(parser,tagName);
	        } else if (tagName.equals("image_name")) {
                imageName= readElement(parser,tagName);
	        } else if (tagName.equals("hidden")) {
                hiddenStr = readElement(parser,tagName);
	        } else {
	            skip(parser);
	        }
	    }  
		
		if((name != null) && (imageName != null) && (hiddenStr != null)) {
			
			int isHidden = (!hiddenStr.equals("0")) ? 1 : 0;
			
			pill = new Pill (0, name, isHidden,imageName);
		}
		
		return pill;
	}
 
	/*******Ptnotes2 methods********/
	public static ArrayList<Ptnotes2> getNotes(XmlPullParser parser) throws Exception {
		// Reads the notes section. Each note is kept only when it has a yyyymmdd date.
		ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>();
		Ptnotes2 note;
		    
	    parser.require(XmlPullParser.START_TAG, null, "notes");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }

	        // Starts by looking for the note tag
	        String name = parser.getName();
	        if (name.equals("note")) {
	        	note = getNote(parser);
	        	if(note != null) {
	        		notes.add(note);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }
			
		return notes;		
	}
	

	/**
	 * Builds one Ptnotes2 from a note element that mixes plain leaves with nested sections. Leaves
	 * match by exact name, except yyyymmdd, pregnancy_info and the five lifestyle sections, which
	 * match in any case. Each leaf left out keeps the initial value below, so a note may carry no
	 * more than its date. Nested symptoms, moods and pills become comma-separated id strings, and
	 * the lifestyle sections fill the single Lifestyle handed to the note.
	 */
	private static Ptnotes2 getNote(XmlPullParser parser) throws Exception {

		Ptnotes2 note = null;
		// A Lifestyle is created and passed to the note even when no lifestyle section appears;
		// only the lists whose sections are present get set on it.
		Lifestyle lifestyle = new Lifestyle();
		String symptomsStr = "";
		String moodsStr = "";
		String pillsStr = "";
		int yyyymmdd = -1;
		int intimate = 0;
		String remark = "";
		int pill = 0;
		// cm and the three co_ values start at -1, while most other numeric fields start at 0.
		// That keeps an absent value apart from a stored 0 for these four.
		int cm = -1;
		int coPosition = -1;
		int coTexture = -1;
		int coOpening = -1;
		float weight = (float)0.0;
		float temp = (float)0.0;
		
		int ttcOpk = 0;
		int ttcFm = 0;
		int ttcFerning = 0;
		int ttcOvw = 0;
		int ttcArtiInsem = 0;
		int ttcIntraInsem = 0;
		int ttcVitro = 0;
		int pregnancyTest = 0;
		int tempHhmmss = 0;
		int tempDisregarded = 0;
		int intimateProtected = 0;
		int intimateOrgasm = 0;
		int intimatePosition  =0;
		
		PregnancyInfo pregnancyInfo = null;
		
		parser.require(XmlPullParser.START_TAG, null, "note");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        printLog("getNote->"+tagName);
	        // Inside a note, the symptoms, moods and pills tags open nested lists, not leaves, so
	        // they go to the readers that return joined id strings.
	        if (tagName.equals("symptoms")) {
                symptomsStr = getSymptomsForNotes(parser);
	        } else if (tagName.equals("moods")) {
                moodsStr = getMoodsForNotes(parser);
	        } else if (tagName.equals("pills")) {
                pillsStr = getPillsForNotes(parser);
	        } else if (tagName.equalsIgnoreCase("yyyymmdd")) {
		         String yyyymmddStr = readElement(parser,tagName);
		         if(yyyymmddStr != null) {
		        	 yyyymmdd = Integer.parseInt(yyyymmddStr);
		         }
	        } else if (tagName.equals("intimate")) {
		         String intimateStr = readElement(parser,tagName);
		         if(intimateStr != null) {
		        	 intimate = Integer.parseInt(intimateStr);
		         }
	  	    } else if (tagName.equals("remark")) { 
                // An empty remark reads as null and leaves the "" default in place, so the note
                // never gets a null remark.
                String remarkStr = readElement(parser,tagName);
                if(remarkStr != null) {
                	remark = remarkStr;
                }
	  	    } else if (tagName.equals("pill")) { 
                String pillStr = readElement(parser,tagName);
                if(pillStr != null) {
                	pill = Integer.parseInt(pillStr);
                }
	  	    } else if (tagName.equals("cm")) { 
                String cmStr = readElement(parser,tagName);
                if(cmStr != null) {
                	cm = Integer.parseInt(cmStr);
                }
	  	    } else if (tagName.equals("co_position")) { 
                String coPositionStr = readElement(parser,tagName);
                if(coPositionStr != null) {
                	coPosition = Integer.parseInt(coPositionStr);
                }
	  	    } else if (tagName.equals("co_texture")) { 
                String coTextureStr = readElement(parser,tagName);
                if(coTextureStr != null) {
                	coTexture = Integer.parseInt(coTextureStr);
                }
	  	    } else if (tagName.equals("co_opening")) { 
                String coOpeningStr = readElement(parser,tagName);
                if(coOpeningStr != null) {
                	coOpening = Integer.parseInt(coOpeningStr);
                }
	  	    } else if (tagName.equals("weight")) { 
                String weightStr = readElement(parser,tagName);
                if(weightStr != null) {
                	// Float.parseFloat accepts forms such as "58.5" or "58"; text that is not a
                	// number throws NumberFormatException and ends the whole parse.
                	weight = Float.parseFloat(weightStr);
                }
	  	    } else if (tagName.equals("temp")) { 
                String tempStr = readElement(parser,tagName);
                if(tempStr != null) {
                	temp = Float.parseFloat(tempStr);
                }
	  	    } else if (tagName.equals("ttc_opk")) { 
                String ttcOpkStr = readElement(parser,tagName);
                if(ttcOpkStr != null) {
                	// An empty string maps to 0 instead of being passed to parseInt, which would
                	// throw NumberFormatException on it. The same guard is used for each ttc_,
                	// pregnancy_test, temp_ and intimate_ field below.
                	ttcOpk = (ttcOpkStr.length() > 0) ? Integer.parseInt(ttcOpkStr) : 0;
                }
	  	    } else if (tagName.equals("ttc_fm")) { 
                String ttcFmStr = readElement(parser,tagName);
                if(ttcFmStr != null) {
                	ttcFm = (ttcFmStr.length() > 0) ? Integer.parseInt(ttcFmStr) : 0;
                }
	  	    } else if (tagName.equals("ttc_ferning")) { 
                String ttcFerningStr = readElement(parser,tagName);
                if(ttcFerningStr != null) {
                	ttcFerning = (ttcFerningStr.length() > 0) ? Integer.parseInt(ttcFerningStr) : 0;
                }
                
	  	    } else if (tagName.equals("ttc_ovw")) { 
                String ttcOvwStr = readElement(parser,tagName);
                if(ttcOvwStr != null) {
                	ttcOvw = (ttcOvwStr.length() > 0) ? Integer.parseInt(ttcOvwStr) : 0;
                }
	  	    } else if (tagName.equals("ttc_artiinsem")) { 
                String ttcArtiInsemStr = readElement(parser,tagName);
                if(ttcArtiInsemStr != null) {
                	ttcArtiInsem = (ttcArtiInsemStr.length() > 0) ? Integer.parseInt(ttcArtiInsemStr) : 0;
                }
	  	    } else if (tagName.equals("ttc_intrainsem")) { 
                String ttcIntraInsemStr = readElement(parser,tagName);
                if(ttcIntraInsemStr != null) {
                	ttcIntraInsem = (ttcIntraInsemStr.length() > 0) ? Integer.parseInt(ttcIntraInsemStr) : 0;
                }
	  	    } else if (tagName.equals("ttc_vitro")) { 
                String ttcVitroStr = readElement(parser,tagName);
                if(ttcVitroStr != null) {
                	ttcVitro = (ttcVitroStr.length() > 0) ? Integer.parseInt(ttcVitroStr) : 0;
                }
	  	    } else if (tagName.equals("pregnancy_test")) { 
                String pregnancyTestStr = readElement(parser,tagName);
                if(pregnancyTestStr != null) {
                	pregnancyTest = (pregnancyTestStr.length() > 0) ? Integer.parseInt(pregnancyTestStr) : 0;
                }
	  	    } else if (tagName.equals("temp_hhmmss")) { 
                String tempHhmmssStr = readElement(parser,tagName);
                if(tempHhmmssStr != null) {
                	tempHhmmss = (tempHhmmssStr.length() > 0) ? Integer.parseInt(tempHhmmssStr) : 0;
                }
	  	    } else if (tagName.equals("temp_disregarded")) { 
                String tempDisregardedStr = readElement(parser,tagName);
                if(tempDisregardedStr != null) {
                	tempDisregarded = (tempDisregardedStr.length() > 0) ? Integer.parseInt(tempDisregardedStr) : 0;
                }
	  	    } else if (tagName.equals("intimate_protected")) { 
                String intProtectedStr = readElement(parser,tagName);
                if(intProtectedStr != null) {
                	intimateProtected = (intProtectedStr.length() > 0) ? Integer.parseInt(intProtectedStr) : 0;
                }
	  	    } else if (tagName.equals("intimate_orgasm")) { 
                String intOrgasmStr = readElement(parser,tagName);
                if(intOrgasmStr != null) {
                	intimateOrgasm = (intOrgasmStr.length() > 0) ? Integer.parseInt(intOrgasmStr) : 0;
                }
	  	    } else if (tagName.equals("intimate_position")) { 
                String intPositionStr = readElement(parser,tagName);
                if(intPositionStr != null) {
                	intimatePosition = (intPositionStr.length() > 0) ? Integer.parseInt(intPositionStr) : 0;
                }
	  	    } else if (tagName.equalsIgnoreCase("pregnancy_info")) {
		         // The result is null when every pregnancy field keeps its default, and that null
		         // is still attached to the note.
		         pregnancyInfo = getPregnancyInfoForNotes(parser);
		         
	  	    } else if (tagName.equalsIgnoreCase("exercise_infos")) {
                // The list readers create their list up front, so a present section always hands
                // the Lifestyle a list, possibly empty.
                ArrayList<Exercise> exerciseNoteList = getExercisesForNotes(parser);
                lifestyle.setExerciseNoteList(exerciseNoteList);

	  	    } else if (tagName.equalsIgnoreCase("nutrition_infos")) {
                ArrayList<Nutrition> nutritionNoteList = getNutritionInfoListForNotes(parser);
                lifestyle.setNutritionNoteList(nutritionNoteList);
		      
	  	    } else if (tagName.equalsIgnoreCase("sleep_infos")) {
                ArrayList<Sleep> sleepNoteList = getSleepListForNotes(parser);
                lifestyle.setSleepNoteList(sleepNoteList);

	  	    } else if (tagName.equalsIgnoreCase("step_infos")) {
                ArrayList<Step> stepNoteList = getStepListForNotes(parser);
                lifestyle.setStepNoteList(stepNoteList);

	  	    } else if (tagName.equalsIgnoreCase("water_infos")) {
                ArrayList<Water> waterNoteList = getWaterListForNotes(parser);
                lifestyle.setWaterNoteList(waterNoteList);
		    
	  	    } else {
	            skip(parser);
	        }
	    }  
		
		printLog("getNote:adding note with yyyymmdd="+yyyymmdd);
		// The date check runs after the whole element is read, so the parser still ends on </note>
		// when the note is discarded.
		if(yyyymmdd != -1) {
			note = new Ptnotes2(0, yyyymmdd, intimate, remark, weight, temp, symptomsStr, moodsStr, pillsStr, cm, coPosition, coTexture, coOpening, 
					pill, ttcOpk, ttcFm, ttcFerning, ttcOvw, ttcArtiInsem, ttcIntraInsem, ttcVitro, 
					pregnancyTest, tempHhmmss, tempDisregarded, intimateProtected, intimateOrgasm, intimatePosition, lifestyle);
			
			// The constructor call carries no pregnancy data, so it is attached here;
			// pregnancyInfo may be null.
			note.setPregnancyInfo(pregnancyInfo);
		}
		
		return note;
	}

	/***** Common methods for Nnotes *****/
	public static String getSymptomsForNotes(XmlPullParser parser) throws Exception {
		// Turns a note's symptoms list into "id:value" pairs joined by commas. For two symptoms
		// whose names resolve to ids 3 and 7, with values 2 and 1, the result is "3:2,7:1".
		// Symptoms that getSymptomForNotes rejects add nothing, and an empty list gives "".
		String symptomsStr;
		String symptomStr;
		StringBuilder symptomsBuilder = new StringBuilder();
		
		parser.require(XmlPullParser.START_TAG, null, "symptoms");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("symptom")) {
        		symptomStr = getSymptomForNotes(parser);
        		if(symptomStr != null) {
        			symptomsBuilder.append(symptomStr);
        			symptomsBuilder.append(',');
        		}
	        } else {
	            skip(parser);
	        }
	    }

		// Each accepted pair was followed by a comma, so the last character is removed. The length
		// check keeps an empty result from being cut, where substring(0, -1) would throw.
		symptomsStr = symptomsBuilder.toString();
		if(symptomsStr.length() > 0) {
			symptomsStr = symptomsStr.substring(0, symptomsStr.length()-1);
		}
		printLog("getSymptomsFromNotes:symptoms="+symptomsStr);

		return symptomsStr;
	}
	
	/**
	 * Reads one symptom's name and value leaves and looks the name up through
	 * Symptoms.getSymptomIdByName. It returns null when either leaf is absent or empty, or when
	 * the lookup gives -1. The value text goes into the pair as read, without parsing.
	 */
	public static String getSymptomForNotes(XmlPullParser parser) throws Exception {
		String symptomStr = null;
		String symptom = null;
		String symptomValue = null;
		parser.require(XmlPullParser.START_TAG, null, "symptom");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        printLog("getSymptomFromNotes:tag name="+tagName);
	        if (tagName.equals("name")) {
                symptom = readElement(parser,tagName);
	            
	        } else if (tagName.equals("value")) {
                symptomValue = readElement(parser,tagName);
	        } else {
                skip(parser);
	        }
	    }  
		
		if((symptom != null) && (symptomValue != null)) {
			int symptomId = Symptoms.getSymptomIdByName(symptom);
			if(symptomId != -1) {
				symptomStr = ""+symptomId+":"+symptomValue;
			}
		}
		printLog("getSymptomForNotes:symptomString="+symptomStr);
		return symptomStr;	
	} 
	
	/**
	 * Joins the note's moods the same way as getSymptomsForNotes, but each entry is a bare id,
	 * e.g. "4,9". An empty list gives "".
	 */
	public static String getMoodsForNotes(XmlPullParser parser) throws Exception {
		
		String moodsStr;
		String moodStr;
		StringBuilder moodsBuilder = new StringBuilder();
		parser.require(XmlPullParser.START_TAG, null, "moods");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("mood")) {
        		moodStr = getMoodForNotes(parser);
        		if(moodStr != null) {
        			moodsBuilder.append(moodStr);
        			moodsBuilder.append(",");
        		}
	        } else {
	            skip(parser);
	        }
	    }
		moodsStr = moodsBuilder.toString();
		if(moodsStr.length() > 0) {
			moodsStr = moodsStr.substring(0, moodsStr.length()-1);
		}
		printLog("getMoodsForNotes:tag mood="+moodsStr);
		
		return moodsStr;		
	}
	
	/**
	 * Here the mood element itself is the text leaf, so readElement is called with "mood" on the
	 * current start tag. A non-empty name is turned into an id by the application's database
	 * utilities, and whatever id the lookup returns becomes the string. An empty mood gives null
	 * and is left out of the joined list.
	 */
	public static String getMoodForNotes(XmlPullParser parser) throws Exception {

		String moodStr = null;
		String mood = null;
		
		mood = readElement(parser,"mood");
		if(mood != null) {
			int moodId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodIdByName(mood);
			moodStr = ""+moodId;
		}	
		
		return moodStr;
	}
	
	/**
	 * Joins the note's pills into a comma-separated id string with the same trailing-comma trim;
	 * an empty list gives "".
	 */
	public static String getPillsForNotes(XmlPullParser parser) throws Exception {
		
		String pillsStr;
		String pillStr;
		StringBuilder pillsBuilder = new StringBuilder();
		
		parser.require(XmlPullParser.START_TAG, null, "pills");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("pill")) {
        		pillStr = getPillForNotes(parser);
        		if(pillStr != null) {
    	        	pillsBuilder.append(pillStr);
    	        	pillsBuilder.append(",");
        		}
	        } else {
	            skip(parser);
	        }
	    }
		
		pillsStr = pillsBuilder.toString();
		if(pillsStr.length() > 0) {
			pillsStr = pillsStr.substring(0,  pillsStr.length()-1);
		}
		
		return pillsStr;
	}
	
	/**
	 * Like getMoodForNotes: the pill element is the text leaf, and its name is looked up through
	 * the database utilities, with the returned id used as is.
	 */
	public static String getPillForNotes(XmlPullParser parser) throws Exception {

		String pillStr = null;
		String pill = null;	
		
		pill = readElement(parser,"pill");
		if(pill != null) {
			int pillId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillIdByName(pill);
			pillStr = ""+pillId;
		}
		
		return pillStr;
	}
	
	
	/**** Common notes info methods ****/ 
	/*** PregnancyInfo methods ***/	
	private static PregnancyInfo getPregnancyInfoForNotes(XmlPullParser parser) throws Exception {

		// Accepts the opening tag in any case, reads six optional leaves, and builds a
		// PregnancyInfo only when at least one differs from its default. Text leaves default to
		// "", numbers to 0, and delivery status to -1.
		PregnancyInfo pregnancyInfo = null;
		float babyWeight = 0, babyHeight = 0;
		int babyGender = 0;
		String babyName = "";
		String babyNote = "";
		int deliveryStatus = -1;
		String tagName;

		requireStartTagIgnoreCase(parser, "pregnancy_info");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        tagName = parser.getName();
	        printLog("getPregnancyInfoForNotes:tag name="+tagName);
	        if (tagName.equals("baby_weight")) {
                String babyWeightStr = readElement(parser,tagName);
                if(babyWeightStr != null) {
                	babyWeight = Float.parseFloat(babyWeightStr);
                }
	        } else if (tagName.equals("baby_height")) {
                String babyHeightStr = readElement(parser,tagName);
                if(babyHeightStr != null) {
                	babyHeight = Float.parseFloat(babyHeightStr);
                }
	        } else if (tagName.equals("baby_gender")) {
                String babyGenderStr = readElement(parser,tagName);
                if(babyGenderStr != null) {
                	babyGender = Integer.parseInt(babyGenderStr);
                }
	        } else if (tagName.equals("baby_name")) {
                String babyNameStr = readElement(parser,tagName);
                if(babyNameStr != null) {
                	babyName = babyNameStr;
                }
	        } else if (tagName.equals("baby_note")) {
                String babyNoteStr = readElement(parser,tagName);
                if(babyNoteStr != null) {
                	babyNote = babyNoteStr;
                }
	        } else if (tagName.equals("delivery_status")) {
                String deliveryStatusStr = readElement(parser,tagName);
                if(deliveryStatusStr != null) {
                	deliveryStatus = Integer.parseInt(deliveryStatusStr);
                }
			} else {
                skip(parser);
	        }
	    }  

		// A section holding only delivery_status 0 still yields a PregnancyInfo, since 0 differs
		// from -1. One holding only baby_gender 0 yields null.
		if((babyName.length() > 0) || (babyNote.length() > 0) || (babyWeight > 0) || 
				(babyHeight > 0) || (babyGender != 0)  || (deliveryStatus != -1)) {
			pregnancyInfo = new PregnancyInfo();
			pregnancyInfo.setDetails(babyName, babyWeight, babyHeight, babyGender, babyNote, deliveryStatus);
		}		
		
		return pregnancyInfo;
	}	
	
	/*** Exercise methods ***/
	public static ArrayList<Exercise> getExercisesForNotes(XmlPullParser parser) throws Exception {
		// Reads an exercise_infos section, whose opening tag matches in any case; only
		// exercise_info children, matched exactly, are read.
		ArrayList<Exercise> exerciseList = new ArrayList<Exercise>();
		Exercise exercise;
		    
	    requireStartTagIgnoreCase(parser, "exercise_infos");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Starts by looking for the exercise tag
	        if (name.equals("exercise_info")) {
	        	exercise = getExerciseForNotes(parser);
	        	if(exercise != null) {
	        		exerciseList.add(exercise);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return exerciseList;		
	}
	
	/**
	 * Reads one exercise_info and returns an Exercise when calories or minutes are positive or a
	 * type leaf was read. The type picks the setter: 0 uses std_id and compute_mode, 2 uses
	 * hk_type, 3 uses the two fb_ ids. Any other type, such as 1, creates an Exercise that gets
	 * only its name.
	 */
	public static Exercise getExerciseForNotes(XmlPullParser parser) throws Exception {
				
		Exercise exercise = null;
		float minutes = 0;
		float calories = 0;
		int std_id = 0;
		int compute_mode = 0;
		int type = -1;
		String tagName;
		String fbLogId = "";
		String fbActId = "";		
		int hkType = -1;
		String name = "";
		
		parser.require(XmlPullParser.START_TAG, null, "exercise_info");		
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        tagName = parser.getName();
	        printLog("getExerciseForNotes:tag name="+tagName);
	        if (tagName.equals("minutes")) {
                String minutesStr = readElement(parser,tagName);
                if(minutesStr != null) {
                	minutes = Float.parseFloat(minutesStr);
                }
	        } else if (tagName.equals("calories")) {
                String caloriesStr = readElement(parser,tagName);
                if(caloriesStr != null) {
                	calories = Float.parseFloat(caloriesStr);
                }
	        } else if (tagName.equals("type")) {
                String typeStr = readElement(parser,tagName);
                if(typeStr != null) {
                	type = Integer.parseInt(typeStr);
                }
			} else if (tagName.equals("name")) {
                String nameStr = readElement(parser,tagName);
                if(nameStr != null) {
                	name = nameStr;
                }
			} else if (tagName.equals("std_id")) {
                String stdIdStr = readElement(parser,tagName);
                if(stdIdStr != null) {
                	std_id = Integer.parseInt(stdIdStr);
                }
	        } else if (tagName.equals("compute_mode")) {
                String computeModeStr = readElement(parser,tagName);
                if(computeModeStr != null) {
                	compute_mode = Integer.parseInt(computeModeStr);
                }
			} else if (tagName.equals("hk_type")) {
                String hkTypeStr = readElement(parser,tagName);
                if(hkTypeStr != null) {
                	hkType = Integer.parseInt(hkTypeStr);
                }
			} else if (tagName.equals("fb_log_id")) {
                // Unlike the numeric leaves, these take readElement's result directly, so an empty
                // fb_ leaf replaces the "" default with null.
                fbLogId= readElement(parser,tagName);
            } else if (tagName.equals("fb_act_id")) {
                fbActId= readElement(parser,tagName);    
            } else {
                skip(parser);
	        }
	    }  
	
		// An entry with minutes 0, calories 0 and no type leaf is dropped. One with type 3 and
		// zero totals is kept.
		if((calories > 0) || (minutes > 0) || (type != -1)) {
			exercise = new Exercise();
			
			if(type == 0) { // standard
				exercise.setPropertiesForStandard(std_id, compute_mode, minutes, calories, type);
			} else if(type == 2) { // health kit
				exercise.setPropertiesForHealthKit(hkType, minutes, calories, type);
			} else if(type == 3) { // fitbit
				exercise.setPropertiesForFitbit(fbLogId, fbActId, minutes, calories, type);
			}
			
			// The name is set for every kept exercise, whichever type branch ran, and defaults to
			// "" when the leaf is absent or empty.
			exercise.setName(name);
		}		
		
		return exercise;
	}	
	
	/*** Nutrition methods ***/
	public static ArrayList<Nutrition> getNutritionInfoListForNotes(XmlPullParser parser) throws Exception {
		// Reads a nutrition_infos section, whose opening tag matches in any case, and keeps each
		// accepted nutrition_info.
		ArrayList<Nutrition> nutritionInfoList = new ArrayList<Nutrition>();
		Nutrition nutritionInfo;
		    
	    requireStartTagIgnoreCase(parser, "nutrition_infos");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String name = parser.getName();
	        
	        // Starts by looking for the nutrition_info tag
	        if (name.equals("nutrition_info")) {
	        	nutritionInfo = getNutritionInfoForNotes(parser);
	        	if(nutritionInfo!= null) {
	        		nutritionInfoList.add(nutritionInfo);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return nutritionInfoList;		
	}
	
	/**
	 * Kept when calories are positive or a type leaf was read. For example, calories 0 with type 0
	 * still yields a Nutrition, while a lone calories 0 gives null.
	 */
	public static Nutrition getNutritionInfoForNotes(XmlPullParser parser) throws Exception {
				
		Nutrition nutritionInfo = null;
		float calories = 0;
		int nutType = -1;
		
		parser.require(XmlPullParser.START_TAG, null, "nutrition_info");		
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("calories")) {
                String caloriesStr = readElement(parser,tagName);
                if(caloriesStr != null) {
                	calories = Float.parseFloat(caloriesStr);
                }
			} else if (tagName.equals("type")) {
                String nutTypeStr = readElement(parser,tagName);
                if(nutTypeStr != null) {
                	nutType = Integer.parseInt(nutTypeStr);
                }
			} else {
                skip(parser);
	        }
	    }  
		
		if((calories > 0) || (nutType != -1)) {
			nutritionInfo = new Nutrition();
			nutritionInfo.setProperties(calories, nutType);
		}
		
		return nutritionInfo;
	}		

	/*** Sleep methods ***/
	public static ArrayList<Sleep> getSleepListForNotes(XmlPullParser parser) throws Exception {
		// Reads a sleep_infos section, whose opening tag matches in any case, keeping each
		// sleep_info that passes getSleepForNotes.
		ArrayList<Sleep> sleepList = new ArrayList<Sleep>();
		Sleep sleep;
		    
	    requireStartTagIgnoreCase(parser, "sleep_infos");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Starts by looking for the sleep tag
	        if (name.equals("sleep_info")) {
	        	sleep = getSleepForNotes(parser);
	        	if(sleep != null) {
	        		sleepList.add(sleep);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return sleepList;		
	}
	
	/**
	 * Kept only when both dates are positive, both times are present and type is 0 or more. A time
	 * written as 000000 parses to 0 and is kept as midnight. fb_log_id and fb_duration are applied
	 * only for type 3. An empty fb_log_id sets null there.
	 */
	public static Sleep getSleepForNotes(XmlPullParser parser) throws Exception {
				
		Sleep sleep = null;
		int startYyyymmdd = 0;
		// Times start at -1 rather than 0 because 0 is a valid parsed time. Dates start at 0,
		// which the check below treats as absent.
		int startHhmmss = -1;
		int endYyyymmdd = 0;
		int endHhmmss = -1;
		String fbLogId = "";
		long fbDuration = 0;
		int type = -1;
		
		parser.require(XmlPullParser.START_TAG, null, "sleep_info");		
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String tagName = parser.getName();
	        if (tagName.equals("start_yyyymmdd")) {
                String startYyyymmddStr = readElement(parser,tagName);
                if(startYyyymmddStr != null) {
                	startYyyymmdd = Integer.parseInt(startYyyymmddStr);
                }
	        } else if (tagName.equals("start_hhmmss")) {
                String startHhmmssStr = readElement(parser,tagName);
                if(startHhmmssStr != null) {
                	startHhmmss = Integer.parseInt(startHhmmssStr);
                }
	        } else if (tagName.equals("end_yyyymmdd")) {
                String endYyyymmddStr = readElement(parser,tagName);
                if(endYyyymmddStr != null) {
                	endYyyymmdd = Integer.parseInt(endYyyymmddStr);
                }
	        } else if (tagName.equals("end_hhmmss")) {
                String endHhmmssStr = readElement(parser,tagName);
                if(endHhmmssStr != null) {
                	endHhmmss = Integer.parseInt(endHhmmssStr);
                }

	        } else if (tagName.equals("fb_log_id")) {
                fbLogId= readElement(parser,tagName);
            } else if (tagName.equals("fb_duration")) {
                String fbDurationStr= readElement(parser,tagName);
                if(fbDurationStr != null) {
                	// Parsed as a long, so durations beyond the int range are accepted.
                	fbDuration = Long.parseLong(fbDurationStr);
                }
	        } else if (tagName.equals("type")) {
                String sleepTypeStr = readElement(parser,tagName);
                if(sleepTypeStr != null) {
                	type = Integer.parseInt(sleepTypeStr);
                }
			} else {
                skip(parser);
	        }
	    }  
		
		// All five conditions must hold. A sleep with both dates and both times but no type leaf
		// keeps type -1 and is dropped, as is one whose end_hhmmss leaf is empty.
		if((startYyyymmdd > 0) && (startHhmmss > -1) && (endYyyymmdd > 0) && (endHhmmss > -1) && (type > -1)) {
			sleep = new Sleep();
			
			// Sleep itself combines each date number with its time number. No ordering between
			// start and end is checked in this method.
			sleep.convertToStartDateTime(startYyyymmdd, startHhmmss);
			sleep.convertToEndDateTime(endYyyymmdd, endHhmmss);
			sleep.setType(type);

			// fitbit sleep
			if (type == 3) {
				sleep.setFbLogId(fbLogId);
				sleep.setFbDuration(fbDuration);	
			}			
		}		
		
		return sleep;
	}

    /*** Step methods ***/
    public static ArrayList<Step> getStepListForNotes(XmlPullParser parser) throws Exception {
        // Reads a step_infos section, whose opening tag matches in any case, and keeps each
        // accepted step_info.
        ArrayList<Step> stepList = new ArrayList<Step>();
        Step step;

        requireStartTagIgnoreCase(parser, "step_infos");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Starts by looking for the step tag
            if (name.equals("step_info")) {
                step = getStepForNotes(parser);
                if(step != null) {
                    stepList.add(step);
                }
            } else {
                skip(parser);
            }
        }
        return stepList;
    }

    /**
     * Kept only with a positive count and a type of 0 or more. Distance is optional and stays 0
     * when absent. A count of 0 drops the entry even when a distance is given.
     */
    public static Step getStepForNotes(XmlPullParser parser) throws Exception {

        Step step = null;
        int count = 0;
        float distance = 0;
        int type = -1;

        parser.require(XmlPullParser.START_TAG, null, "step_info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals("count")) {
                String countStr = readElement(parser, tagName);
                if (countStr != null) {
                    count = Integer.parseInt(countStr);
                }
            } else if (tagName.equals("distance")) {
                String distanceStr = readElement(parser, tagName);
                if (distanceStr != null) {
                    distance = Float.parseFloat(distanceStr);
                }
            } else if (tagName.equals("type")) {
                String stepTypeStr = readElement(parser, tagName);
                if (stepTypeStr != null) {
                    type = Integer.parseInt(stepTypeStr);
                }
            } else {
                skip(parser);
            }
        }

        if ((count > 0) && (type > -1)) {
            step = new Step();
            step.setDistance(distance);
            step.setCount(count);
            step.setType(type);

        }

        return step;
    }

    /*** Water methods ***/
    public static ArrayList<Water> getWaterListForNotes(XmlPullParser parser) throws Exception {
        // Reads a water_infos section, whose opening tag matches in any case, and keeps each
        // water_info with a positive amount.
        ArrayList<Water> waterList = new ArrayList<Water>();
        Water water;

        requireStartTagIgnoreCase(parser, "water_infos");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Starts by looking for the water tag
            if (name.equals("water_info")) {
                water = getWaterForNotes(parser);
                if(water != null) {
                    waterList.add(water);
                }
            } else {
                skip(parser);
            }
        }
        return waterList;
    }

    /**
     * Returns a Water only for a positive amount. An absent, empty or 0 amount gives null, and a
     * non-integer such as "250.5" throws NumberFormatException.
     */
    public static Water getWaterForNotes(XmlPullParser parser) throws Exception {

        Water water = null;
        int amount = 0;

        parser.require(XmlPullParser.START_TAG, null, "water_info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals("amount")) {
                String amountStr = readElement(parser, tagName);
                if (amountStr != null) {
                    amount = Integer.parseInt(amountStr);
                }
            } else {
                skip(parser);
            }
        }

        if (amount > 0) {
            water = new Water();
            water.setAmountIntake(amount);
        }

        return water;
    }


    /*********************************************************/
    /******************HERE WE DO TTC STUFF!******************/
    /*********************************************************/
	/******TTCOvulation methods*******/
	public static ArrayList<TTCOvulation> getOvulations(XmlPullParser parser) throws Exception {
		// Reads the ovulations section. Each ovulation needs a cycle number to be kept.
		ArrayList<TTCOvulation> ovulations = new ArrayList<TTCOvulation>();
		TTCOvulation ovulation;
		    
	    parser.require(XmlPullParser.START_TAG, null, "ovulations");
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Starts by looking for the ovulation tag
	        if (name.equals("ovulation")) {
	        	ovulation = getOvulation(parser);
	        	if(ovulation != null) {
	        		ovulations.add(ovulation);
	        	}
	        } else {
	            skip(parser);                
	        } 
	    }  
		return ovulations;		
	}
	
	/**
	 * Reads one ovulation and accepts each field under either a snake_case or a camelCase tag,
	 * e.g. ov_temp or ovTemp. Every field defaults to -1, the two coverlines included, and only
	 * cycle is required. Fields that never appear are passed on as -1, and a tag repeated under
	 * both spellings keeps the later value.
	 */
	private static TTCOvulation getOvulation(XmlPullParser parser) throws Exception {
						
		TTCOvulation ovulation = null;
		int cycle = -1;
		
		int ovMaster = -1;
		int ovMasterType = -1;		
	
		int ovTemp = -1;  
		float ovTempCoverline = -1;
		int ovTempType = -1;		
		
		int ovTempManual = -1;
		float ovTempManualCoverline = -1;
		
		int ovWatch = -1;
		int ovOpk = -1;
		
		int ovFm = -1;
		int ovFerning = -1;
		
		int ovManual = -1;
		
		// Declared outside the loop so the log after the loop shows the last child tag read, or ""
		// when the element had no children.
		String tagName = "";
		
		
		parser.require(XmlPullParser.START_TAG, null, "ovulation");
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        tagName = parser.getName();
	        printLog("getOvulation:tag name="+tagName);
	        if (tagName.equals("cycle")) {
                String cycleStr = readElement(parser,tagName);
                if(cycleStr != null) {
                	cycle = Integer.parseInt(cycleStr);
                }
	        } else if ((tagName.equals("ov_master")) || (tagName.equals("ovMaster"))) {
                String ovMasterStr = readElement(parser,tagName);
                if(ovMasterStr != null) {
                	ovMaster = Integer.parseInt(ovMasterStr);
                }
            } else if ((tagName.equals("ov_master_type")) || (tagName.equals("ovMasterType"))) {
                String ovMasterTypeStr = readElement(parser,tagName);
                if(ovMasterTypeStr != null) {
                	ovMasterType = Integer.parseInt(ovMasterTypeStr);
                }
	        }  else if ((tagName.equals("ov_temp")) || (tagName.equals("ovTemp"))) {
                String ovTempStr = readElement(parser,tagName);
                if(ovTempStr != null) {
                	ovTemp = Integer.parseInt(ovTempStr);
                }
	        }  else if ((tagName.equals("ov_temp_coverline")) || (tagName.equals("ovTempCoverline"))) {
                String ovTempCoverlineStr = readElement(parser,tagName);
                if(ovTempCoverlineStr != null) {
                	ovTempCoverline = Float.parseFloat(ovTempCoverlineStr);
                }
            } else if ((tagName.equals("ov_temp_type")) || (tagName.equals("ovTempType"))) {
                String ovTempTypeStr = readElement(parser,tagName);
                if(ovTempTypeStr != null) {
                	ovTempType = Integer.parseInt(ovTempTypeStr);
                }
			} else if ((tagName.equals("ov_temp_manual")) || (tagName.equals("ovTempManual"))) {
                String ovTempManualStr = readElement(parser,tagName);
                if(ovTempManualStr != null) {
                	ovTempManual = Integer.parseInt(ovTempManualStr);
                }
			} else if ((tagName.equals("ov_temp_manual_coverline")) || (tagName.equals("ovTempManualCoverline"))) {
                String ovTempManualCoverlineStr = readElement(parser,tagName);
                if(ovTempManualCoverlineStr != null) {
                	ovTempManualCoverline = Float.parseFloat(ovTempManualCoverlineStr);
                }
	        }  else if ((tagName.equals("ov_watch")) || (tagName.equals("ovWatch"))) {
                String ovWatchStr = readElement(parser,tagName);
                if(ovWatchStr != null) {
                	ovWatch = Integer.parseInt(ovWatchStr);
                }
	        }  else if ((tagName.equals("ov_opk")) || (tagName.equals("ovOpk"))) {
                String ovOpkStr = readElement(parser,tagName);
                if(ovOpkStr != null) {
                	ovOpk = Integer.parseInt(ovOpkStr);
                }
				
	        }  else if ((tagName.equals("ov_fm")) || (tagName.equals("ovFm"))) {
                String ovFmStr = readElement(parser,tagName);
                if(ovFmStr != null) {
                	ovFm = Integer.parseInt(ovFmStr);
                }
	        }  else if ((tagName.equals("ov_ferning")) || (tagName.equals("ovFerning"))) {
                String ovFerningStr = readElement(parser,tagName);
                if(ovFerningStr != null) {
                	ovFerning = Integer.parseInt(ovFerningStr);
                }
	        }   else if ((tagName.equals("ov_manual")) || (tagName.equals("ovManual"))) {
                String ovManualStr = readElement(parser,tagName);
                if(ovManualStr != null) {
                	ovManual = Integer.parseInt(ovManualStr);
                }
			} else {
				skip(parser);
	        }
	    }  
		
		printLog("getOvulation:after getting elements tag name="+tagName);
		
		
		if(cycle != -1) {
			// Id and the final argument are both 0 for every restored ovulation.
			ovulation = new TTCOvulation(0, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning, ovManual, 0);
		}
		
		return ovulation;
	}	
	

    /************Fitbit Exercise methods*************/
    public static ArrayList<FitbitExercise> getFitbitExercises(XmlPullParser parser) throws Exception {
        // Reads the fitbit_exercises section; fitbit_exercise children without an act_id are
        // dropped.
        ArrayList<FitbitExercise> fitbitExercises = new ArrayList<>();
        FitbitExercise fitbitExercise;

        parser.require(XmlPullParser.START_TAG, null, "fitbit_exercises");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Starts by looking for the fitbit_exercise tag
            if (name.equals("fitbit_exercise")) {
                fitbitExercise= getFitbitExercise(parser);
                if(fitbitExercise != null) {
                    fitbitExercises.add(fitbitExercise);
                }
            } else {
                skip(parser);
            }
        }

        return fitbitExercises;
    }

    /**
     * Needs only act_id; name may stay null when its leaf is absent or empty. The record is built
     * with -1 as its first property and the act_id text as read.
     */
    public static FitbitExercise getFitbitExercise(XmlPullParser parser) throws Exception {

        FitbitExercise fitbitExercise = null;
        String name = null;
        String actId = null;

        parser.require(XmlPullParser.START_TAG, null, "fitbit_exercise");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals("name")) {
                name = readElement(parser,tagName);
            } else if (tagName.equals("act_id")) {
                actId = readElement(parser,tagName);
            } else {
                skip(parser);
            }
        }

        if(actId != null) {
            fitbitExercise = new FitbitExercise();
            fitbitExercise.setProperties(-1, actId, name);
        }

        return fitbitExercise;
    }
}
