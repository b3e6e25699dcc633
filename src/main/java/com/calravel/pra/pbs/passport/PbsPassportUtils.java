/*
 * Opens the passport learn-more address, read from a string resource and parsed to a Uri, in
 * whatever app handles a VIEW intent.
 */
package com.calravel.pra.pbs.passport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravel.R;
import com.calravel.commons.android.app.Ctx;

public class PbsPassportUtils {

    public static void startLearnMore(Context context) {
        Uri uri = Uri.parse(Ctx.resString(R.string.pbsPassportLearnMoreUrl));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
