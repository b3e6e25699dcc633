/*
 * Contracts for the passport login screen: the Presenter receives a sign-in email, the Interactor
 * checks it and the View shows the outcome.
 */
package com.calravel.pra.pbs.passport;

import com.calravel.commons.func.trycatch.Try;
import com.calravel.pra.common.mvp.WithProgress;

public interface Login {


    interface View extends WithProgress {
        void goSuccess();
        void showError(String s);
        void goLearnMore();
    }


    interface Presenter {
        void onEmailFetched(String email);
    }


    interface Interactor {
        Try<Boolean> checkEmail(String email);
    }
}
