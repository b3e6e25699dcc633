/*
 * Builds the XML request bodies sent to the bookmark API, holds its URL patterns, and parses two
 * kinds of response: a login reply through a SAX handler and a list of error messages through a
 * pull parser. The request builders are String.format calls over fixed templates, so callers
 * supply finished values and get back a complete document. createUserInfo makes a User from bare
 * credentials, which RbmApiImpl.getUser uses when the server's user reply can't be parsed.
 */
package com.calravel.rbm.impl;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.calravel.rbm.DAOException;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.data.LogingData;
import com.calravel.rbm.data.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;

/**
 * The class allows to communicate with the RadioBookmark Api
 */
public class RadioBookmarkClient {

    private static final String TAG = RadioBookmarkClient.class.getSimpleName();

    /**
     * Placeholders in order are station id, email and code; all three are %s, so the values go in
     * as given, without escaping.
     */
    public static final String LOGIN_REQ =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<authenticated-content>\n<station-id type=\"integer\">%s</station-id>\n" +
            "<content-type>LiveStream</content-type>\n" +
            "<authentication-email>%s</authentication-email>\n" +
            "<authentication-code>%s</authentication-code>\n" +
            "</authenticated-content>";

    private static final String CREATE_BOOKMARK_BY_PROGRAM_AND_SEGMENT_REQ =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<bookmark>\n" +
            " <rating type=\"integer\">%d</rating>\n" +
            " <program-id type=\"integer\">%d</program-id>\n" +
            " <segment-id type=\"integer\">%d</segment-id>\n" +
            " <manual type=\"boolean\">true</manual>\n" +
            "</bookmark>";

    private static final String CREATE_BOOKMARK_BY_STATION_ID_AND_GUID =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
            "<bookmark>\n" +
            "<rating type='integer'>0</rating>\n" +
            "<station-id type='integer'>%d</station-id>\n" +
            "<news-feed-guid>%s</news-feed-guid>\n" +
            "<manual type='boolean'>true</manual>\n" +
            "</bookmark>";

    /**
     * The time slot takes the text from TimeUtils.getHttpDate, filled in by
     * createBookmarkByTimeXml.
     */
    private static final String CREATE_BOOKMARK_BY_TIME_REQ =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<bookmark>\n" +
            " <rating type=\"integer\">%d</rating>\n" +
            " <station-id type=\"integer\">%d</station-id>\n" +
            " <time type=\"datetime\">%s</time>\n" +
            "</bookmark>";

    /**
     * These URLs are built once, when the class loads, from RbmApi.config.baseUrl, so later config
     * changes don't reach them. Both placeholders here are %d: limit 20 and offset 40 give
     * ?limit=20&offset=40 after the base URL.
     */
    public static final String RETRIEVE_BOOKMARKS_URL = RbmApi.config.baseUrl + "/bookmarks.xml?limit=%d&offset=%d";
    public static final String BOOKMARKS_URL = RbmApi.config.baseUrl + "/bookmarks.xml";
    public static final String DELETE_BOOKMARK_URL = RbmApi.config.baseUrl + "/bookmarks/%d/trash.xml";
    public static final String SHARE_URL = RbmApi.config.baseUrl + "/bookmarks/%d/share.xml";
    public static final String USER_URL = RbmApi.config.baseUrl + "/user.xml";

    /**
     * Configuration, SAX and I/O failures are only printed; the method still returns whatever the
     * handler reports, so a broken reply does not throw here.
     */
    public static LogingData parseLogin(InputStream inputStream) {
        LoginDataXmlHandler handler = new LoginDataXmlHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(inputStream));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return handler.getLoginData();
    }

    public static String createBookmarkByTimeXml(int rating, int stationId, Date date) {
        // Argument order matches the template: rating, station id, then the formatted date.
        final String request = String.format(CREATE_BOOKMARK_BY_TIME_REQ, rating, stationId, TimeUtils.getHttpDate(date));
        Log.i(TAG, request);
        return request;
    }

    public static String createBookmarkByProgramAndSegmentXml(int rating, int programId, int segmentId) {
        return String.format(CREATE_BOOKMARK_BY_PROGRAM_AND_SEGMENT_REQ, rating, programId, segmentId);
    }

    public static String createBookmarkByStationIdandGuidXml(int stationId, String newsGuid) {
        // the guid is escaped so that it can't break the surrounding XML
        final String escapedGuid = newsGuid == null ? null : TextUtils.htmlEncode(newsGuid);
        // A null guid stays null, and String.format writes it as the text "null".
        return String.format(CREATE_BOOKMARK_BY_STATION_ID_AND_GUID, stationId, escapedGuid);
    }

    /**
     * Collects the text of every <error> or <exception> element, matched case-insensitively, in
     * document order; any parse or read failure is wrapped in DAOException instead of returning a
     * partial list.
     */
    public static List<String> getErrors(InputStream inStream) throws DAOException {
        List<String> errors = new ArrayList<String>();
        XmlPullParser parser = Xml.newPullParser();

        try {
            // InputStreamReader without a charset decodes the bytes with the platform default
            // encoding.
            parser.setInput(new InputStreamReader(inStream));
            // The builder only holds one message at a time; it is cleared after each add.
            StringBuilder builder = new StringBuilder();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("error") || name.equalsIgnoreCase("exception")) {
                            // nextText leaves the parser on the matching end tag, which the
                            // parser.next() below steps over, so the message is taken here.
                            builder.append(parser.nextText());
                            errors.add(builder.toString());
                            builder.setLength(0);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("error") || name.equalsIgnoreCase("exception")) {
                            errors.add(builder.toString());
                            builder.setLength(0);
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return errors;
    }

    /**
     * Fills every name and email field with the login and both station fields with stationId, so
     * the result is only as detailed as the credentials it was made from.
     */
    public static User createUserInfo(String login, String password, int stationId) {
        User user = new User();
        user.firstName = login;
        user.lastName = login;
        user.login = login;
        user.email = login;
        user.defaultStationId = stationId;
        user.membershipStationId = stationId;
        user.password = password;

        return user;
    }
}
