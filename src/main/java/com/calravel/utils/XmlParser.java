package com.calravel.utils;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class used for parsing xml.
 */
@SuppressWarnings("all")
public class XmlParser {

    public static final String TAG = "XmlParser";

    /**
     * Get the text value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return String of text matching the given tag
     */
    public static String getTextValue(Element ele, String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) {
            Element el = (Element)nl.item(0);
            if(el.getFirstChild() != null) {
                textVal = el.getFirstChild().getNodeValue();
            }
        }

        return textVal != null ? textVal : "";
    }

    /**
     * Get the integer value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return Int of value of element
     */
    public static int getIntValue(Element ele, String tagName) {
        String val =  getTextValue(ele, tagName);
        // A missing or empty tag gives 0. Text that is not an integer, including stray whitespace,
        // throws NumberFormatException.
        return val.length() > 0 ? Integer.parseInt(val) : 0;
    }

    /**
     * Get the float value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return Float, value of element
     */
    public static float getFloatValue(Element ele, String tagName) {
        String val =  getTextValue(ele, tagName);
        return val.length() > 0 ? Float.parseFloat(val) : 0.0f;
    }

    /**
     * Get the boolean value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return boolean, value of element
     */
    public static boolean getBoolValue(Element ele, String tagName) {
        String val = getTextValue(ele, tagName);
        // Only "true" or "success" count as true, ignoring case. Anything else, including missing,
        // is false.
        return val.equalsIgnoreCase("true") || val.equalsIgnoreCase("success");
    }

    /**
     * Get the date value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return Date, value of element
     */
    public static Date getDateValue(Element ele, String tagName) {
        // Expects local time like "2011-10-26 15:35:00" in the default zone. Returns null if
        // missing or invalid.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(getTextValue(ele, tagName));
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse date", e);
        }
        return date;
    }

    /**
     * Get the uri value of the given element, with the given tag name
     *
     * @param ele - Element to get from
     * @param tagName - Tag of element
     * @return Uri, value of element
     */
    public static URI getUriValue(Element ele, String tagName) {
        URI uri = null;
        try {
            // A missing tag gives "", which parses as an empty relative URI rather than null.
            uri = new URI(getTextValue(ele, tagName));
        } catch (URISyntaxException e) {
            Log.e(TAG, "Unable to parse URI", e);
        }
        return uri;
    }

    /**
     * Get the text values of the child elements of the given element,
     * with the given tag names.
     *
     * @param ele - Element to get from
     * @param parentTag - Tag of parent element
     * @param childTag - Tag of child elements
     * @return ArrayList of child values
     */
    public static ArrayList<String> getArrayListStringValue(Element ele, String parentTag,
            String childTag) {
        ArrayList<String> retList = new ArrayList<String>();
        NodeList nl = ele.getElementsByTagName(parentTag);
        NodeList children = null;
        if(nl != null && nl.getLength() > 0) {
            // Only the first parentTag element is used. Children are found at any depth below it.
            Element eleList = (Element)nl.item(0);
            children = eleList.getElementsByTagName(childTag);
        }
        if(children != null && children.getLength() > 0) {
            for(int i = 0; i < children.getLength(); ++i) {
                Element child = (Element)children.item(i);
                // Reads the child's own text, or gives "" if the child has none.
                String childVal = child.getFirstChild() != null
                        ? child.getFirstChild().getNodeValue() : null;
                retList.add(childVal != null ? childVal : "");
            }
        }
        return retList;
    }
}
