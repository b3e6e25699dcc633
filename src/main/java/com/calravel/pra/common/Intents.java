/*
 * Two factories build ACTION_SEND intents typed message/rfc822, with the body as EXTRA_TEXT. The
 * longer factory also adds recipients, copies, subject and an attachment, each only when it is
 * non-null, so an absent value leaves its extra unset.
 */
package com.calravel.pra.common;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Builds intents for e-mail clients; callers wrap them in Intent.createChooser.
 */
public final class Intents {

    /**
     * The rfc822 type limits chooser targets to apps that handle mail messages.
     */
    private static final String EMAIL_TYPE = "message/rfc822";

    private Intents() {
    }

    public static Intent email(String body) {
        return new Intent(Intent.ACTION_SEND)
                .setType(EMAIL_TYPE)
                .putExtra(Intent.EXTRA_TEXT, body);
    }

    /**
     * The attachment, when given, is sent as a stream the receiving app may read.
     */
    public static Intent email(CharSequence body, @Nullable String[] to, @Nullable String[] cc,
                               @Nullable String subject, @Nullable Uri attachment) {
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(EMAIL_TYPE)
                .putExtra(Intent.EXTRA_TEXT, body);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The read-permission flag lets the chosen app open a content URI it could not otherwise
        // read; it is added only when there is an attachment.
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
