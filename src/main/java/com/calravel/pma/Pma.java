/*
 * Gives static access to the application model, fetched from the current App context on each call.
 */
package com.calravel.pma;

import com.annimon.stream.function.Supplier;
import com.calravel.App;
import com.calravel.model.Model;

public final class Pma {

    private static final Supplier<App> APP_CTX_PROVIDER = App::ctx;

    public static Model model() {
        return APP_CTX_PROVIDER.get().model();
    }

}
