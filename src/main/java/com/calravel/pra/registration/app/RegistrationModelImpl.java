/*
 * Decides whether the registration form should be shown, and keeps the stored credentials and a
 * persistent skip counter. The constructor pushes any stored credentials into RbmApi.
 * getRegistrationFormConfig returns a config only when registration is enabled, stored credentials
 * are missing or their username fails the email pattern, and the skip limit is not used up;
 * otherwise it returns null. countSkip advances the counter toward the configured maximum, and a
 * maximum of zero or less turns the limit off.
 */
package com.calravel.pra.registration.app;

import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.messaging.GoogleServices;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;

import java.util.regex.Pattern;

public class RegistrationModelImpl implements Registration.Model {

    /**
     * The same pattern checks typed emails and the usernames of stored credentials.
     */
    private final String EMAIL_REGEXPR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Keeps the skip count in the "settings" preferences under one key, defaulting to 0; each
     * static helper opens a new Settings instance.
     */
    private static class Settings extends SimplePreferences {
        Pref<Integer> skipCount = pref("registration.skipCount", Integer.class, 0);

        private Settings() {
            super("settings");
        }

        static int skipCount() {
            return LangUtils.intValue(new Settings().skipCount.get());
        }

        static void skipCount(int count) {
            new Settings().skipCount.set(count);
        }
    }

    public RegistrationModelImpl(RbmApi rbmApi) {
        // Passes null when nothing is stored.
        rbmApi.setCredentials(getCreds().orElse(null));
    }

    @Override
    public boolean isValidEmail(String email) {
        final Pattern EMAIL = Pattern.compile(EMAIL_REGEXPR);
        return EMAIL.matcher(email).matches();
    }

    @Override
    public Optional<Credentials> getCreds() {
        return Optional.ofNullable(SettingsProvider.getInstance().restoreCreds());
    }

    @Override
    public void storeCreds(Credentials creds) {
        SettingsProvider.getInstance().storeCreds(creds);
    }

    @Override
    public void countSkip() {
        // A maximum of zero or less means skips are neither counted nor limited.
        int max = Res.intg(R.integer.registration_skip_max_count);
        if (max > 0) {
            int count = Settings.skipCount();
            // The count stops at the maximum; with max 3 it goes 0, 1, 2, 3 and then stays at 3.
            if (count < max)
                Settings.skipCount(++count);
        }
    }

    @Override
    @Nullable
    public Registration.FormConfig getRegistrationFormConfig() {
        return shouldPerformManualRegistration() ? config() : null;
    }

    private boolean shouldPerformManualRegistration() {
        Optional<Credentials> credentials = getCreds();
        boolean credentialsIsNotPresent = !credentials.isPresent();
        boolean credentialsInvalidEmail = credentials.isPresent() && !isValidEmail(credentials.get().username);

        // Example: enabled, stored username "bob" fails the email pattern, skipCount 1 with max 3,
        // so the form is shown; at skipCount 3 it is not.
        return isEnabled() && (credentialsIsNotPresent || credentialsInvalidEmail) && !isSkipLimitExhausted();
    }

    private static boolean isSkipLimitExhausted() {
        int max = Res.intg(R.integer.registration_skip_max_count);
        // Uses the same rule as countSkip, so once the count reaches max the form is no longer
        // offered.
        return (max > 0) && (Settings.skipCount() >= max);
    }

    private boolean isEnabled() {
        return Res.bool(R.bool.registration__enabled);
    }

    private static Registration.FormConfig config() {
        Registration.FormConfig formConfig = new Registration.FormConfig();
        formConfig.skippable = Res.bool(R.bool.registration__skippable);
        // Google sign-in is offered only when GoogleServices reports it available.
        formConfig.hasGoogleSignIn = GoogleServices.isAvailable();
        return formConfig;
    }
}
