/*
 * Supplies the Google Cast framework with its configuration: the receiver application id from
 * CastHelper.appId(), a media notification and expanded controller that both open
 * ExpandedControlsActivity, and an image picker for artwork. getCastOptions builds the
 * notification options first, wraps them in media options together with the picker, and wraps
 * those in the cast options it returns.
 */
package com.calravel.pra.player.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.calravel.player.remote.cast.ExpandedControlsActivity;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {


    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(null, null)
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(CastHelper.appId())
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

    private static class ImagePickerImpl extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
            // Null metadata, or metadata without images, yields null so no image is picked.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // A single image is used whatever the hint type.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                // unknown image type takes the first image, any other type the second
                if (imageHints.getType() == 0) {
                    return images.get(0);
                }
                // Here the list holds at least two images, being non-empty and not of size one, so
                // index 1 always exists.
                return images.get(1);
            }
        }
    }
}
