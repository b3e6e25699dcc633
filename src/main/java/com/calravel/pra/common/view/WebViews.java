package com.calravel.pra.common.view;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.calravel.App;

public final class WebViews {
    public static void setupUserAgent(final WebView webView) {
        final String userAgentAppFlavor = App.getUserAgentAppFlavor();

        // An empty current agent becomes null, so the joiner skips it and leaves no leading space.
        String currentUserAgent = Strings.emptyToNull(webView.getSettings().getUserAgentString());

        // The app flavor is appended after the existing agent with one space between them; a null
        // flavor is skipped.
        webView.getSettings().setUserAgentString(
                Joiner.on(" ").skipNulls().join(currentUserAgent, userAgentAppFlavor));
    }

    /**
     * Creates a WebView whose input connections report a web e-mail input type,
     * so the keyboard does not apply autocorrection to editable fields.
     */
    public static WebView withoutAutocorrection(Context ctx) {
        return new WebView(ctx) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                // The connection is created first, and the input type is overwritten afterwards so
                // the super call cannot reset it.
                final InputConnection ic = super.onCreateInputConnection(outAttrs);
                // A password field keeps the engine's type, so the keyboard neither shows nor learns it.
                if ((outAttrs.inputType & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
                }
                return ic;
            }
        };
    }
}
