package com.calravel.pra.common.mvp;

/**
 * A view that can show and hide a progress indicator while its presenter works.
 */
public interface WithProgress {
    void showProgress();

    void hideProgress();
}
