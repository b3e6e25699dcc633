package com.calravel.pra.pbs.passport;

import java.io.IOException;

public interface PbsPassportManager {


    /**
     * @param requireAccess whether the caller needs passport access
     * @return current access state for clients. {@code ACCESS_GRANTED} if passport is disabled or requireAccess set to false
     */
    default AccessState resolvePassportAccess(final boolean requireAccess) throws IOException {
        return isPassportEnabled() && requireAccess
                ? isUserAuthorized()
                    ? isVaultAccessExpired()
                        ? checkVaultAccess()
                            ? AccessState.ACCESS_GRANTED
                            : AccessState.ACCESS_DENIED
                        : AccessState.ACCESS_GRANTED
                    : AccessState.LOGIN_REQUIRED
                : AccessState.ACCESS_GRANTED
        ;
    }

    boolean isPassportEnabled();
    String getUserEmail();
    boolean isUserAuthorized();
    void login(final String email);
    void logoff();
    boolean isVaultAccessExpired();
    boolean checkVaultAccess() throws IOException;


    enum AccessState {
        LOGIN_REQUIRED, ACCESS_DENIED, ACCESS_GRANTED
    }
}
