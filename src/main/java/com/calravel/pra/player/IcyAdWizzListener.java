/*
 * Watches ICY stream metadata for ad markers. On each metadata block it checks the "adw_ad" flag,
 * reads a duration in milliseconds and takes the context text after the "adswizzContext=" prefix
 * of the "metadata" entry. The listener given at construction is called only when the flag is true
 * and that context is non-empty.
 */
package com.calravel.pra.player;

import com.calravel.player.stream.icy.IcyMetadata;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.utils.LogUtils;

import java.util.Map;

public class IcyAdWizzListener implements IcyReader.OnMetadataListener {
    private static final String TAG = "IcyMetadataListener";

    private static final String ICY_TAG_ADW_AD = "adw_ad";
    private static final String ICY_TAG_DURATION_MILLISECONDS = "durationMilliseconds";
    private static final String ICY_TAG_METADATA = "metadata";

    private final OnAdWizzFoundListener mOnAdWizzFoundListener;

    public IcyAdWizzListener(OnAdWizzFoundListener listener) {
        this.mOnAdWizzFoundListener = listener;
    }

    @Override
    public void onMetadata(IcyMetadata metadata) {

        processingAdWizz(metadata);
    }

    private void processingAdWizz(IcyMetadata icyMetadata) {
        Map<String, String> data = icyMetadata.data;
        if (isAdWizzEnabled(data)) {
            // Integer division truncates, so 15500 ms becomes 15 s. A missing or unparsable
            // duration gives 0 seconds, which is still reported.
            int durationSeconds = getDurationMillis(data) / 1000;
            String adwizzContext = getAdwizzContext(data);

            // An empty context, whether from a missing entry, a wrong prefix or nothing after the
            // prefix, suppresses the callback.
            if (!adwizzContext.isEmpty()) {
                mOnAdWizzFoundListener.onAdWizzFound(durationSeconds, adwizzContext);
            }
        }
    }

    private static boolean isAdWizzEnabled(Map<String, String> map) {
        String adwAd = map.get(ICY_TAG_ADW_AD);
        // Boolean.parseBoolean accepts only "true", ignoring case; values such as "1" or "yes"
        // count as off.
        return adwAd != null && Boolean.parseBoolean(adwAd);
    }

    private static String getAdwizzContext(Map<String, String> map) {
        String value = "";

        String metadata = map.get(ICY_TAG_METADATA);
        // The prefix match is exact and case-sensitive; any other text leaves the value empty.
        if (metadata != null && metadata.startsWith("adswizzContext=")) {

            int pos = "adswizzContext=".length();
            value = metadata.substring(pos);
        }

        return value;
    }

    private static int getDurationMillis(Map<String, String> map) {
        String rawValue = map.get(ICY_TAG_DURATION_MILLISECONDS);
        int value = 0;
        if (rawValue != null) {
            try {
                value = Integer.parseInt(rawValue);
            } catch (NumberFormatException e) {
                LogUtils.w(TAG, "Error parsing " + ICY_TAG_DURATION_MILLISECONDS, e);
            }
        }
        return value;
    }

    public interface OnAdWizzFoundListener {
        void onAdWizzFound(int durationSeconds, String adswizzContext);
    }
}
