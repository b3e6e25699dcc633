// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.upstream.DefaultDataSource:
// http(s) through DefaultHttpDataSource; file paths, file:// and asset:/// URIs read locally.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final String userAgent;
    private final TransferListener listener;

    private DataSource http;
    private InputStream local;
    private Uri uri;

    public DefaultDataSource(Context context, String userAgent, TransferListener listener) {
        this.context = context;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            http = new DefaultHttpDataSource(userAgent, listener);
            return http.open(dataSpec);
        }
        long length;
        if ("asset".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            local = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            length = local.available();
        } else {
            File file = new File(uri.getPath());
            local = new FileInputStream(file);
            length = file.length();
        }
        long skipped = 0;
        while (skipped < dataSpec.position) {
            long n = local.skip(dataSpec.position - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        // A position past the end yields length 0 here, where ExoPlayer's file and asset sources
        // throw EOFException.
        length = Math.max(0, length - skipped);
        return dataSpec.length == C.LENGTH_UNSET ? length : Math.min(length, dataSpec.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (http != null) {
            return http.read(buffer, offset, readLength);
        }
        int n = local.read(buffer, offset, readLength);
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override
    public Uri getUri() {
        return http != null ? http.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (http != null) {
                http.close();
            }
            if (local != null) {
                local.close();
            }
        } finally {
            http = null;
            local = null;
        }
    }
}
