/*
 * Implements the bookmarks store against the backend over HTTP. Each operation builds a URL or an
 * XML body from RadioBookmarkClient and sends it through request with Basic authentication. The
 * reply is then either parsed with Simple XML or closed unread. request turns I/O errors and
 * non-2xx statuses into BookmarkDAOException, and read closes the response on both success and
 * failure, so each operation releases its connection.
 */
package com.calravel.rbm.impl;

import android.text.TextUtils;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.rbm.BookmarkDAOException;
import com.calravel.rbm.BookmarksDAO;
import com.calravel.rbm.CredentialsProvider;
import com.calravel.rbm.DAOException;
import com.calravel.rbm.data.Bookmark;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Bookmarks on the backend, sent with the user's credentials (HTTP Basic). Every call blocks.
 */
public class AndroidPullBookmarksDAO implements BookmarksDAO {

    private final CredentialsProvider mCredentials;

    public AndroidPullBookmarksDAO(CredentialsProvider credentialsProvider) {
        mCredentials = credentialsProvider;
    }

    @Override
    public Bookmark createBookmarkByTime(int rating, int stationId, Date time) throws BookmarkDAOException {
        return create(RadioBookmarkClient.createBookmarkByTimeXml(rating, stationId, time));
    }

    @Override
    public Bookmark createBookmarkByProgramAndSegment(int rating, int programId, int segmentId) throws BookmarkDAOException {
        return create(RadioBookmarkClient.createBookmarkByProgramAndSegmentXml(rating, programId, segmentId));
    }

    @Override
    public Bookmark createBookmarkByStationIdAndGuid(int stationId, String guid) throws BookmarkDAOException {
        return create(RadioBookmarkClient.createBookmarkByStationIdandGuidXml(stationId, guid));
    }

    @Override
    public List<Bookmark> retrieveBookmarks(int limit, int offset) throws BookmarkDAOException {
        final String url = String.format(RadioBookmarkClient.RETRIEVE_BOOKMARKS_URL, limit, offset);
        // A reply without bookmark entries yields an empty list rather than null, through
        // ListResponse.extract.
        return ListResponse.extract(read(BookmarkList.class, request(url)));
    }

    @Override
    public void deleteBookmark(int id) throws BookmarkDAOException {
        final String url = String.format(RadioBookmarkClient.DELETE_BOOKMARK_URL, id);
        // Deletion is a POST with an empty XML body; only the status is checked, and the reply is
        // closed without being read.
        request(Httpx.request(url).post(Httpx.MEDIA_TYPE_XML, "")).close();
    }

    @Override
    public void share(int id, List<String> recipients, String message, String sendFrom) throws BookmarkDAOException {
        // Each recipient, the message and the sender are HTML-escaped so that characters such as &
        // or < keep the body well-formed. A null message or sender becomes an empty element, and
        // an empty recipient list sends an empty recipients element.
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<share>\n<recipients>\n");
        for (String recipient : recipients) {
            xml.append("<recipient>").append(TextUtils.htmlEncode(recipient)).append("</recipient>\n");
        }
        xml.append("</recipients>\n")
                .append("<message>").append(message == null ? "" : TextUtils.htmlEncode(message)).append("</message>\n")
                .append("<send-from>").append(sendFrom == null ? "" : TextUtils.htmlEncode(sendFrom)).append("</send-from>\n")
                .append("</share>");
        final String url = String.format(RadioBookmarkClient.SHARE_URL, id);
        request(Httpx.request(url).post(Httpx.MEDIA_TYPE_XML, xml.toString())).close();
    }

    private Bookmark create(String requestXml) throws BookmarkDAOException {
        final Httpx.Builder builder = Httpx.request(RadioBookmarkClient.BOOKMARKS_URL)
                .post(Httpx.MEDIA_TYPE_XML, requestXml);
        return read(Bookmark.class, request(builder));
    }

    private Response request(String url) throws BookmarkDAOException {
        return request(Httpx.request(url));
    }

    /**
     * Sends the request with the stored credentials. A reply other than 2xx becomes a
     * BookmarkDAOException with the server's error messages.
     */
    private Response request(Httpx.Builder builder) throws BookmarkDAOException {
        final Response response;
        try {
            // The login and password are read from the provider on every call, so changed
            // credentials apply to the next request.
            response = builder.authBasic(mCredentials.getLogin(), mCredentials.getPassword()).execute();
        } catch (IOException e) {
            throw new BookmarkDAOException(e);
        }
        if (!response.isSuccessful()) {
            // For example, a 401 reply whose body lists no errors gives the message "HTTP 401",
            // while a reply listing two errors gives both, joined with "; ".
            String details = "HTTP " + response.code();
            try {
                final List<String> errors = RadioBookmarkClient.getErrors(response.body().byteStream());
                if (!errors.isEmpty()) {
                    details = TextUtils.join("; ", errors);
                }
            } catch (DAOException e) {
                // no readable error list: the status says it
            } finally {
                // Closed here because on this path the response is never handed back to a caller.
                response.close();
            }
            throw new BookmarkDAOException(details);
        }
        // The caller takes ownership of the open response and must close it, as read and the void
        // operations do.
        return response;
    }

    private static <T> T read(Class<T> cls, Response response) throws BookmarkDAOException {
        try {
            // Any failure is wrapped in BookmarkDAOException, whether it is an I/O error or a
            // parse error from a reply that does not fit the class.
            return new Persister(new AnnotationStrategy()).read(cls, response.body().charStream());
        } catch (Exception e) {
            throw new BookmarkDAOException(e);
        } finally {
            response.close();
        }
    }
}
