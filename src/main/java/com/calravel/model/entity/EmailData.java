package com.calravel.model.entity;

/**
 * Immutable holder for one outgoing email. The arrays are stored as given, not copied, so callers
 * can still change their contents after construction.
 */
public class EmailData {
    private final String[] recipients;

    private final String[] cc;

    private final String subject;

    private final String message;

    /**
     * Creates email data object.
     *
     * @param recipients recipient emails
     * @param cc cc emails
     * @param subject subject
     * @param message message
     */
    public EmailData(String[] recipients,
                     String[] cc,
                     String subject,
                     String message) {
        this.recipients = recipients;
        this.cc = cc;
        this.subject = subject;
        this.message = message;
    }

    /**
     * Creates email data object.
     *
     * @param recipient recipient email
     * @param subject   subject
     * @param message   message
     */
    public EmailData(String recipient, String subject, String message) {
        // The single-recipient form wraps the address in a one-element array and leaves cc null,
        // so readers of getCc must handle null.
        this(new String[]{recipient}, null, subject, message);
    }

    public String[] getRecipients() {
        return recipients;
    }

    public String[] getCc() {
        return cc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
