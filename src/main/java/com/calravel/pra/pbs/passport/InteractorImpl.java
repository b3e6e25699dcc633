/*
 * Checks an email against the passport vault and keeps it as the logged-in user only when access
 * is confirmed.
 */
package com.calravel.pra.pbs.passport;

import com.calravel.App;
import com.calravel.commons.func.trycatch.Try;

/*internal*/class InteractorImpl implements Login.Interactor {

    @Override
    public Try<Boolean> checkEmail(String email) {
        final PbsPassportManager checker = App.ctx().pbsCove();

        // This must come before the check, which reads the email back from the stored settings.
        checker.login(email);

        final Try<Boolean> res = Try.of(checker::checkVaultAccess);
        if (res.isFailure() || (res.isSuccess() && !Boolean.TRUE.equals(res.get())))
            //logoff since now not authorized for this fresh "login" attempt
            checker.logoff();

        return res;
    }
}
