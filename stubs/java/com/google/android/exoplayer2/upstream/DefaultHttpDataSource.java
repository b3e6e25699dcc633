// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.upstream.DefaultHttpDataSource:
// a GET through HttpURLConnection with a Range header for positions past 0, follows redirects.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements DataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final String userAgent;
    private final TransferListener listener;

    private HttpURLConnection connection;
    private InputStream stream;
    private DataSpec dataSpec;
    private Uri uri;

    public DefaultHttpDataSource(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            // Follows up to 20 redirects, also between http and https; ExoPlayer's
            // DefaultHttpDataSource refuses cross-protocol redirects unless
            // allowCrossProtocolRedirects is set.
            if (code >= 300 && code < 400 && redirects < 20) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code > 299) {
                connection.disconnect();
                // A plain IOException here, where ExoPlayer throws
                // HttpDataSource.InvalidResponseCodeException carrying the code and headers.
                throw new IOException("Response code: " + code + " for " + url);
            }
            uri = Uri.parse(url.toString());
            stream = connection.getInputStream();
            long length = connection.getContentLengthLong();
            // A server that ignores the range answers 200 from byte 0: skip up to the position.
            if (code == 200 && dataSpec.position != 0) {
                long skipped = 0;
                while (skipped < dataSpec.position) {
                    long n = stream.skip(dataSpec.position - skipped);
                    // A short skip just stops here; ExoPlayer throws EOFException when the body
                    // ends before the position.
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                length = length < 0 ? length : length - skipped;
            }
            if (listener != null) {
                listener.onTransferStart(this, dataSpec, true);
            }
            return length < 0 ? C.LENGTH_UNSET : length;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int n = stream.read(buffer, offset, readLength);
        if (n < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, dataSpec, true, n);
        }
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                if (listener != null) {
                    listener.onTransferEnd(this, dataSpec, true);
                }
            }
            stream = null;
            connection = null;
        }
    }
}
