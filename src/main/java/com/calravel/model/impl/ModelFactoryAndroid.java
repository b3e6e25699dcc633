/*
 * Keeps the Application it is given and builds a new ModelImpl for it on each create call.
 */
package com.calravel.model.impl;

import android.app.Application;

import com.calravel.model.Model;

/**
 * Builds the app model.
 */
public class ModelFactoryAndroid {
    private final Application mApp;

    public ModelFactoryAndroid(Application app) {
        mApp = app;
    }

    public Model create() {
        return new ModelImpl(mApp);
    }
}
