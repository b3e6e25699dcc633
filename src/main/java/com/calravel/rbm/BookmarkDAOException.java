package com.calravel.rbm;

/**
 * A bookmark request failed: no connection, refused credentials or an error reply.
 */
public class BookmarkDAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public BookmarkDAOException(String details) {
        super(details);
    }

    public BookmarkDAOException(Throwable throwable) {
        super(throwable);
    }
}
