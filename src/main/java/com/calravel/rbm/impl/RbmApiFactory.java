package com.calravel.rbm.impl;

import com.calravel.rbm.RbmApi;

/**
 * Builds the blocking backend client.
 */
public class RbmApiFactory implements RbmApi.Factory {
    @Override
    public RbmApi create() {
        return new RbmApiImpl();
    }
}
