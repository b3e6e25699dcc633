/*
 * Builds an Intent for a component class, with extras collected in a Bundle, and can start it
 * directly. The self-typed parameter T lets subclasses chain copyFrom and accept and get their own
 * type back.
 */
package com.calravel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.annimon.stream.function.Consumer;

@SuppressWarnings("unchecked")
public class BaseIntentBuilder<T extends BaseIntentBuilder<T>> {
    /**
     * Holds this typed as T so chained calls return the subclass. The cast is right only when the
     * subclass declares itself as T.
     */
    private final T self = (T) this;

    private final Class<?> mComponentClass;
    private final Bundle mBundle;

    public static BaseIntentBuilder<?> on(Class<?> cls) {
        return new BaseIntentBuilder<>(cls);
    }

    public BaseIntentBuilder(Class<?> componentClass) {
        mComponentClass = componentClass;
        mBundle = new Bundle();
    }

    public void start(Context context) {
        context.startActivity(intent(context));
    }

    public void start(Context context, int flags) {
        context.startActivity(intent(context).addFlags(flags));
    }

    public Intent intent(Context appContext) {
        // Attaches whatever extras() returns at the time of the call, so a subclass can override
        // extras() to change what is sent.
        return new Intent(appContext, mComponentClass).putExtras(extras());
    }

    protected Bundle extras() {
        return mBundle;
    }

    public T copyFrom(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Copies every extra of the given intent, replacing keys already set; an intent
            // without extras changes nothing.
            mBundle.putAll(extras);
        }
        return self;
    }

    public T accept(Consumer<T> consumer) {
        consumer.accept(self);
        return self;
    }
}
