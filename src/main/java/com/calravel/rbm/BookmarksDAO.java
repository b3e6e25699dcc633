/*
 * Declares the backend bookmark operations; each reports failure as BookmarkDAOException: three
 * ways to create a bookmark, paged retrieval, deletion and sharing.
 */
package com.calravel.rbm;

import com.calravel.rbm.data.Bookmark;

import java.util.Date;
import java.util.List;

/**
 * Bookmarks of the signed-in user kept on the backend.
 */
public interface BookmarksDAO {

    /**
     * Marks what station stationId aired at time, with the given rating.
     */
    Bookmark createBookmarkByTime(int rating, int stationId, Date time) throws BookmarkDAOException;

    Bookmark createBookmarkByProgramAndSegment(int rating, int programId, int segmentId) throws BookmarkDAOException;

    Bookmark createBookmarkByStationIdAndGuid(int stationId, String guid) throws BookmarkDAOException;

    List<Bookmark> retrieveBookmarks(int limit, int offset) throws BookmarkDAOException;

    void deleteBookmark(int id) throws BookmarkDAOException;

    void share(int id, List<String> recipients, String message, String sendFrom) throws BookmarkDAOException;
}
