// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.upstream.DefaultDataSourceFactory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final TransferListener listener;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        // Keeps the given context if getApplicationContext() is null; the library doesn't.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(context, userAgent, listener);
    }
}
