/*
 * Implements RbmApi over HTTP: user calls send XML serialized by SerDes and map status codes to
 * results or exceptions, while station, schedule and search calls read lists. The credentials
 * stored by setCredentials are the shared state: getUser, updateUser and postMetrics require them
 * and send them as basic auth, so setCredentials must come first, and a successful updateUser
 * replaces them. createUser does not store what it returns.
 */
package com.calravel.rbm.impl;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Joiner;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.serialization.SerDes;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmRequestErrorException;
import com.calravel.rbm.data.Errors;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.User;
import com.calravel.rbm.data.metrics.Data;

import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RbmApiImpl implements RbmApi {
    private static final String TAG = RbmApiImpl.class.getSimpleName();
    public static final String PATH_METRICS = "/user/metrics.xml";

    /**
     * Null until setCredentials runs; check() rejects authenticated calls while it is null.
     */
    private Credentials mCredentials;

    @Override
    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    @Override
    public Credentials createUser(User user)
            throws IOException, AuthenticationException, RbmRequestErrorException
    {
        final Response response = Httpx.request(RadioBookmarkClient.USER_URL)
                .post(Httpx.MEDIA_TYPE_XML, SerDes.XML.get().serialize(user))
                .execute();

        // Success closes the response unread and builds Credentials from the submitted user, not
        // from the reply.
        if (response.isSuccessful()) {
            response.close();
            return new Credentials(user.login, user.password);
        }

        // On 400 the body is read as an Errors document; ResponseBody.string() consumes and closes
        // the body.
        if (response.code() == 400) {
            final Errors errors = SerDes.XML.get().deserialize(response.body().string(), Errors.class);
            throw new RbmRequestErrorException(errors);
        }

        // Any other failing status is reported as an authentication problem.
        response.close();
        throw new AuthenticationException();
    }

    @Override
    public User getUser()
            throws IOException, AuthenticationException, RbmRequestErrorException
    {
        check(mCredentials);
        final Response response = Httpx.request(RadioBookmarkClient.USER_URL)
                .authBasic(mCredentials.username, mCredentials.password)
                .execute();

        switch (response.code()) {
            case 200:
                // parseUser returns null instead of throwing, which selects the else branch below.
                User user = parseUser(response.body().string());
                if (user != null) {
                    // The password is filled in from the stored credentials, so the returned User
                    // carries the one used to log in.
                    user.password = mCredentials.password;
                } else {
                    Log.e(TAG, "Issues with parsing user info.");
                    // Builds the user from the credentials and the brand station id supplied by
                    // config.
                    user = RadioBookmarkClient.createUserInfo(mCredentials.username, mCredentials.password, RbmApi.config.brandStationIdSupplier.getAsInt());
                }

                return user;
            case 400:
                final Errors errors = SerDes.XML.get().deserialize(response.body().string(), Errors.class);
                throw new RbmRequestErrorException(errors);
            default:
                response.close();
                throw new AuthenticationException();
        }
    }

    @Override
    public void updateUser(User user)
            throws IOException, RbmRequestErrorException, AuthenticationException
    {
        check(mCredentials);
        final SerDes serDes = SerDes.XML.get();
        final Response response = Httpx.request(RadioBookmarkClient.USER_URL)
                .put(Httpx.MEDIA_TYPE_XML, serDes.serialize(user))
                .authBasic(mCredentials.username, mCredentials.password)
                .execute();

        // The body is read before the status checks, so it is consumed on every path, including
        // success, where it is not used.
        final String body = response.body().string();

        if (response.isSuccessful()) {
            // Stores the new login and password so the following authenticated calls use what was
            // just saved.
            mCredentials = new Credentials(user.login, user.password);
        } else if (response.code() == 400) {
            throw new RbmRequestErrorException(serDes.deserialize(body, Errors.class));
        } else if (response.code() == 401) {
            throw new AuthenticationException();
        } else {
            throw new IOException();
        }
    }

    @Override
    public List<Station> getStationGroup(int stationId, MediaType... mediaTypes) {
        return SimpleXmlHttpClient.doRequestForList(StationInfoList.class,
                url("/v2/station_group.xml?station_id=%d&accepts_media_types=%s", stationId, Joiner.on(',').join(mediaTypes))
        );
    }

    @Override
    public List<Schedule> getSchedules(int stationId, Date day) {
        final List<Schedule> list = SimpleXmlHttpClient.doRequestForList(ScheduleList.class, url("/stations/%d/schedules.xml?date=%s",
                stationId, TimeUtils.getDateFormat().format(day)));

        // Each schedule gets the requested day and, when it has a program schedule, that
        // schedule's id as its program id.
        for (Schedule schedule : list) {
            if (schedule.getProgramSchedule() != null) {
                schedule.setProgramId(schedule.getProgramSchedule().getId());
            }
            schedule.setDay(day);
        }
        return list;
    }

    @Override
    public List<Segment> searchSegments(String query, int offset, int limit, String source, Integer groupId) {

        final Uri.Builder uriBuilder = Uri.parse(RbmApi.config.baseUrl + "/v2/segments/search.xml").buildUpon();

        // source and station_group_id are added only when given; appendQueryParameter encodes each
        // value, so the query text may contain spaces or '&'.
        if (LangUtils.isNotEmpty(source)) {
            uriBuilder.appendQueryParameter("source", source);
        }

        if (groupId != null) {
            uriBuilder.appendQueryParameter("station_group_id", groupId.toString());
        }

        final String urlString = uriBuilder
                .appendQueryParameter("search", query)
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(limit))
                .build()
                .toString();

        // readSearchResults already turns malformed XML into an empty list, so an
        // XmlPullParserException caught here can only come from setInput.
        try (Reader in = Httpx.get(urlString).charStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in);
            return SegmentParser.readSearchResults(parser);
        } catch (XmlPullParserException | IOException e) {
            return LangUtils.throwUnchecked(e);
        }
    }

    @Override
    public void postMetrics(Data data) throws IOException, AuthenticationException {
        check(mCredentials);
        // The request is sent and its response closed; no status check follows.
        Httpx.request(url(PATH_METRICS))
                .post(Httpx.MEDIA_TYPE_XML, SerDes.XML.get().serialize(data))
                .authBasic(mCredentials.username, mCredentials.password)
                .execute()
                .close();
    }

    private static void check(Credentials credentials) throws AuthenticationException {
        if (credentials == null) {
            throw new AuthenticationException("RBM API client is not logged-in");
        }
    }

    /**
     * Prefixes the config base URL and then applies String.format, so path may carry %d or %s
     * placeholders filled from args.
     */
    private static String url(String path, Object... args) {
        return String.format(RbmApi.config.baseUrl + path, args);
    }

    public static User parseUser(String userInfoXml) {
        try {
            return SerDes.XML.get().deserialize(userInfoXml, User.class);
        } catch (Exception e) {
            Log.w(TAG, "UserInfo. Parser error.", e);
            return null;
        }
    }
}
