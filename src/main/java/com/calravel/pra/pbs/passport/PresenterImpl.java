/*
 * Login presenter that checks an email through the interactor off the main thread and turns the
 * outcome into view calls: a progress indicator while the check runs, then success navigation or
 * an error message. It receives the answer itself as the request listener, so a check starts only
 * when the fetched email is non-null.
 */
package com.calravel.pra.pbs.passport;

import com.calravel.R;
import com.calravel.commons.android.app.AsyncTaskWrapper;
import com.calravel.commons.android.app.AsyncWrapper;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.trycatch.Try;

class PresenterImpl implements Login.Presenter, RequestListener<Try<Boolean>> {
    
    private Login.View mView;
    private AsyncWrapper<Login.Interactor> mAsyncInteractor;
    
    PresenterImpl(Login.View view) {
        mView = view;
        // Interactor calls made through this wrapper run asynchronously and report back to the
        // listener passed to request.
        mAsyncInteractor = new AsyncTaskWrapper<>(Login.Interactor.class, new InteractorImpl());
    }

    @Override
    public void onEmailFetched(String email) {
        if (email != null) {
            mView.showProgress();
            mAsyncInteractor.request(this).checkEmail(email);
        } else {
            mView.showError(Res.str(R.string.pbs_mvault_check_failed));
        }
    }

    @Override
    public void onRequestFailure(RequestException t) {
        mView.hideProgress();
        mView.showError("Can't check access");
    }

    @Override
    public void onRequestSuccess(Try<Boolean> tried) {
        mView.hideProgress();
        if (tried.isFailure()) {
            mView.showError("Can't check access");
        } else if (Boolean.TRUE.equals(tried.get())) {
            mView.goSuccess();
        } else {
            mView.showError(Res.str(R.string.pbs_mvault_check_failed));
        }
    }
    
}
