package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public abstract class XMLUtils {
	/**
	* This function returns a String representation of the XML object that the document node represents. 
	* @param doc the document to serialize
	*/
	public static String serialize(Document doc) {
		if (doc == null)
			throw new InternalException(null, "null document", InternalException.INTERNAL_ERROR);
		
		DOMImplementationLS domImplLS = (DOMImplementationLS)doc.getImplementation() ;
		LSSerializer serializer = domImplLS.createLSSerializer() ;
		return serializer.writeToString( doc );
	}
	
	/**
	 * Parses an XML file into a Document
	 * 
	 * @param filename path of the XML file
	 * @param isValidate whether the parser validates the document
	 * @return the parsed document
	 */
	public static Document parseFile(String filename, boolean isValidate) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(isValidate);
			// Turning off external entities keeps the parse from resolving outside resources.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new File(filename));
		} catch (Exception ex) {
			// Every failure, whether I/O, parser setup or malformed XML, is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Convert cases of a given string which is about to be used in an XPath query to lower case, except the parts that are inside quotes.
	 * Quoted values that follow @serialnumber or @os are converted to lower case as well.
	 * 
	 * @param xpath the query to normalize
	 * @return the normalized query
	 */
	public static String normalizeQuery(String xpath) {
		int pos = 0;
		int prevPos = pos;
		boolean isInsideExp = false;
		boolean toLowerCase = true;
		
		StringBuilder strBld = new StringBuilder();
		//double escaped quotes so that they toggle the quote state twice and leave it unchanged
		xpath = xpath.replace("\\'", "\\'\\'");
		
		pos = xpath.indexOf('\'');
		
		while (pos != -1) {
			String curPart = xpath.substring(prevPos, pos);
			
			if (isInsideExp) {
				if(!toLowerCase) {
					curPart = curPart.toLowerCase();	
					toLowerCase = true;
				}
			} else {
				// A substring test, so @osVersion also counts and its value is lower-cased.
				if (curPart.toLowerCase().contains("@serialnumber")
						|| curPart.toLowerCase().contains("@os")) {
					toLowerCase = false;
				}
				curPart = curPart.toLowerCase();
			}
			
			strBld.append(curPart);
			// prevPos sits on the quote itself, so each part begins with its opening quote.
			prevPos = pos; pos = xpath.indexOf('\'', prevPos + 1);
			isInsideExp = !isInsideExp;
		}
		
		strBld.append(xpath.substring(prevPos, xpath.length()).toLowerCase());
		
		String normalized = strBld.toString();
		//restore the escaped quotes doubled above
		normalized = normalized.replace("\\'\\'", "\\'");
		
		return normalized;
	}
	
	public static void main(String[] args) {
		System.out.println(normalizeQuery("@serialnumber='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='abc'"));
		System.out.println(normalizeQuery("@devicename='ABC'"));
		System.out.println(normalizeQuery("@os='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @jmjty='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @os='ABC' and @OS='abc' and @osVersion='N' and audioLine='xYz'"));
	}
}
