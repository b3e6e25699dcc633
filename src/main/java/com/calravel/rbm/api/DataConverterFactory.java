/*
 * Chooses a reader for RbmWebApi reply types. OnDemandOverview gets its own converter, while one
 * Station and List<Station> are parsed by Simple XML through read. Read closes the body and turns
 * any parse error into an IOException.
 */
package com.calravel.rbm.api;

import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.ListResponse;
import com.calravel.rbm.impl.StationInfoList;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the XML replies of RbmWebApi: the on-demand overview (pull parser), one station and a
 * list of stations (Simple XML).
 */
class DataConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Exact class checks, so subclasses of these types fall through to null.
        if (type == OnDemandOverview.class) {
            return new OnDemandOverviewResponseConverter();
        }
        if (type == Station.class) {
            return (Converter<ResponseBody, Station>) body -> read(Station.class, body);
        }
        // Matches only List<Station> by its generic argument; the XML wraps stations in a
        // StationInfoList, which ListResponse.extract unwraps.
        if (type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == List.class
                && ((ParameterizedType) type).getActualTypeArguments()[0] == Station.class) {
            return (Converter<ResponseBody, List<Station>>) body -> ListResponse.extract(read(StationInfoList.class, body));
        }
        // Returning null lets Retrofit ask the next converter factory for any other type.
        return null;
    }

    private static <T> T read(Class<T> cls, ResponseBody body) throws java.io.IOException {
        try {
            // AnnotationStrategy makes the Persister honour @Convert, such as Bookmark's date
            // converter.
            return new Persister(new AnnotationStrategy()).read(cls, body.charStream());
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException("Can't read " + cls.getSimpleName(), e);
        } finally {
            // The body is closed whether reading succeeds or fails.
            body.close();
        }
    }
}
