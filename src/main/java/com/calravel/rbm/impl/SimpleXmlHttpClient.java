/*
 * Fetches a URL and maps its XML to a class with Simple XML, logging any failure and returning
 * null for it. The two list helpers pass that result, null or not, to the matching extractor.
 */
package com.calravel.rbm.impl;

import android.util.Log;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.serialization.simplexml.XmlList;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class SimpleXmlHttpClient {

    private static final String TAG = "SimpleXmlHttpClient";

    @SuppressWarnings("WeakerAccess")
    public static <T> T doRequest(Class<T> clazz, String urlString) {
        try (Reader in = Httpx.get(urlString).charStream()) {
            // A new Persister is made per call; AnnotationStrategy lets @Convert annotations on
            // the target classes take effect.
            Serializer serializer = new Persister(new AnnotationStrategy());
            return serializer.read(clazz, in);
        } catch (IOException e) {
            Log.i(TAG, "Can't load url: " + urlString, e);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Wrong url: " + urlString, e);
        } catch (Exception e) {
            Log.w(TAG, "Parser error: " + urlString, e);
        }

        // Reached only after one of the logged failures above.
        return null;
    }

    @Deprecated
    public static <T> List<T> doRequestForList(Class<? extends ListResponse<T>> clazz, String urlString) {
        final ListResponse<T> response = doRequest(clazz, urlString);
        return ListResponse.extract(response);
    }

    public static <T> List<T> doRequestForXmlList(Class<? extends XmlList<T>> clazz, String urlString) {
        final XmlList<T> response = doRequest(clazz, urlString);
        return XmlList.from(response);
    }
}
