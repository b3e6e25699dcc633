package com.calravel.player.stream.icy;

import com.calravel.commons.lang.ListContainter;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the audio of an ICY stream ({@link IcyInputStream}) and turns each metadata block into
 * {@link IcyMetadata} for its listener.
 */
public class IcyReader {

    /**
     * key='value'; pairs; the value runs to the first "';" so it may hold quotes.
     */
    private static final Pattern PAIR = Pattern.compile("([\\w.-]+)='(.*?)';", Pattern.DOTALL);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private IcyReader() {
    }

    /**
     * Wraps an ICY stream so reads return audio only; with icyMetaInt 0 (no metadata) the stream
     * is returned as is.
     */
    public static InputStream audioStream(InputStream in, int icyMetaInt, OnMetadataListener listener) {
        if (icyMetaInt <= 0) {
            return in;
        }
        return new IcyInputStream(in, icyMetaInt, bytes -> {
            if (listener != null) {
                listener.onMetadata(parse(bytes));
            }
        });
    }

    /**
     * Parses a raw block (NUL padded) into its pairs.
     */
    public static IcyMetadata parse(byte[] block) {
        int end = block.length;
        while (end > 0 && block[end - 1] == 0) {
            end--;
        }
        final String text = new String(block, 0, end, UTF_8);
        final IcyMetadata metadata = new IcyMetadata();
        final Matcher matcher = PAIR.matcher(text);
        while (matcher.find()) {
            metadata.data.put(matcher.group(1), matcher.group(2));
        }
        return metadata;
    }

    public interface OnMetadataListener {
        void onMetadata(IcyMetadata metadata);

        class Composite extends ListContainter<OnMetadataListener> implements OnMetadataListener {
            @Override
            public void onMetadata(IcyMetadata metadata) {
                for (OnMetadataListener listener : list) {
                    listener.onMetadata(metadata);
                }
            }
        }
    }
}
