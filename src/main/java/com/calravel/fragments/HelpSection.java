/*
 * A section is filled by add calls and read back by position through getItem and size, in the
 * order the items were added. An Item keeps its action untyped, and performAction picks what to do
 * from the action's runtime type when the user taps it.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calravel.commons.func.Consumer;
import com.calravel.component.ExternalLink;
import com.calravel.model.entity.EmailData;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled group of the help screen. Each item carries the action a tap performs: an
 * {@link EmailData} to compose, an activity class to start, an {@link Intent}, a
 * {@link Consumer} of the activity or an {@link ExternalLink}.
 */
public class HelpSection {
    public final String title;
    /**
     * Insertion order is display order. getItem throws IndexOutOfBoundsException for a position
     * outside 0..size()-1.
     */
    private final List<Item> items = new ArrayList<>();

    public HelpSection(String title) {
        this.title = title;
    }

    public void add(String title, String subtitle, Object action) {
        add(new Item(title, subtitle, action));
    }

    public void add(Item item) {
        items.add(item);
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    public static class Item {
        public final String title;
        public final String subtitle;
        /**
         * Kept as Object so one field can hold any kind of action. An action of any other type, or
         * null, makes a tap do nothing.
         */
        private final Object action;

        public Item(String title, String subtitle, Object action) {
            this.title = title;
            this.subtitle = subtitle;
            this.action = action;
        }

        /**
         * The casts are unchecked. A Class action is started as an activity, and a Consumer is
         * handed the activity, whatever their type arguments are.
         */
        @SuppressWarnings("unchecked")
        public void performAction(Activity activity) {
            if (action instanceof EmailData) {
                activity.startActivity(emailIntent((EmailData) action));
            } else if (action instanceof Class) {
                activity.startActivity(new Intent(activity, (Class<? extends Activity>) action));
            } else if (action instanceof Intent) {
                activity.startActivity((Intent) action);
            } else if (action instanceof Consumer) {
                ((Consumer<Activity>) action).accept(activity);
            } else if (action instanceof ExternalLink) {
                ((ExternalLink) action).open(activity, title);
            }
        }

        private static Intent emailIntent(EmailData data) {
            // ACTION_SENDTO with a bare mailto: address targets email apps. The recipients travel
            // in EXTRA_EMAIL rather than in the address.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, data.getRecipients());
            // CC is added only when present, while subject and text are put even when they are
            // null.
            if (data.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, data.getCc());
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, data.getSubject());
            intent.putExtra(Intent.EXTRA_TEXT, data.getMessage());
            return intent;
        }
    }
}
