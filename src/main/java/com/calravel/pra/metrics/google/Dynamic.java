/*
 * Turns calls on the Analytics interface into Firebase Analytics events through a reflective
 * proxy. get builds a proxy whose DynamicDispatcher takes the event name from @Event and builds a
 * Bundle, either from the public @Param fields of a single argument or from @Param-annotated
 * parameters. logEvent is then posted to the main looper. Calls on methods without @Event, or with
 * a null FirebaseAnalytics, do nothing and return null.
 */
package com.calravel.pra.metrics.google;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.annimon.stream.function.Supplier;
import com.google.common.reflect.Reflection;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calravel.commons.lang.LangUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class Dynamic implements Analytics.Provider {

    private final FirebaseAnalytics fba;

    Dynamic(FirebaseAnalytics fba) {
        this.fba = fba;
    }

    @Override
    public Analytics get() {
        // Each call creates a new proxy and dispatcher, and so a new main-thread Handler.
        return Reflection.newProxy(Analytics.class, new DynamicDispatcher(fba));
    }

    static class DynamicDispatcher implements InvocationHandler {
        private final FirebaseAnalytics fba;
        private static final String TAG = "fba-dynamic-log";

        private final Handler ui;

        DynamicDispatcher(FirebaseAnalytics fba) {
            this.fba = fba;
            // Bound to the main looper, so logEvent runs on the UI thread whichever thread called
            // the proxy method.
            this.ui = new Handler(Looper.getMainLooper());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            // Every Analytics method returns void, so returning null without logging is all a call
            // needs.
            if (fba == null) {
                return null;
            }

            final String eventName = eventName(method);
            if (eventName == null) {
                // method is not annotated with @Event
                return null;
            }
            Bundle params = null;
            if (LangUtils.isEmpty(args)) {
                // no params
                params = null;
            } else if (args.length == 1) {  // a single params object with @Param fields
                // With exactly one argument, the @Param fields of its declared parameter type
                // become the params, whatever annotations the parameter itself carries.
                params = scanObject(method, args, 0);
            } else { // several arguments annotated with @Param
                // e.g. notificationOpen(id, title, body) gives message_notification_id,
                // message_title and message_body strings, with null arguments left out.
                params = scanParameters(method, args);
            }

            if (fba != null) {
                // Copied into a final local for the lambda; methods with no arguments log with a
                // null Bundle.
                final Bundle paramsBundle = params;
                ui.post(() -> fba.logEvent(eventName, paramsBundle));
            }

            return null;
        }

        private static Bundle scanParameters(Method method, Object[] args) {
            Bundle result = new Bundle();
            // Unlike fields, a parameter's empty @Param value throws instead of falling back to a
            // name; parameters without @Param are skipped.
            int N = method.getParameterAnnotations().length;
            for (int i = 0; i < N; ++i) {
                final String name = searchForName(method.getParameterAnnotations()[i]);
                if (name == null) {
                    continue;
                }
                if (name.isEmpty()) {
                    throw LangUtils.error("@Param value can't be empty for method parameters");
                }
                putParamOrSkip(result, name, args[i]);
            }
            return result;
        }

        private static Bundle scanObject(Method method, Object[] args, final int position) throws IllegalAccessException {
            Object params = args[position];
            Class<?> paramsType = method.getParameterTypes()[position];

            Bundle result = new Bundle();
            // getFields returns public fields including inherited ones, so CommonParams'
            // extend_session and connected_interface are added alongside the subclass fields.
            for (Field field : paramsType.getFields()) {
                String name = paramName(field);
                if (name == null) {     // skipping
                    continue;
                }
                // Accessibility is switched on only if it was off, and switched back after the
                // read.
                final boolean wasResetAccessible = !field.isAccessible();
                if (wasResetAccessible) {
                    //noinspection ConstantConditions
                    field.setAccessible(true);
                }
                Object value = field.get(params);
                if (wasResetAccessible) {
                    //noinspection ConstantConditions
                    field.setAccessible(false);
                }
                putParamOrSkip(result, name, value);
            }
            return result;
        }

        private static void putParamOrSkip(Bundle to, String name, Object value) {
            // Null values are left out of the Bundle rather than stored.
            if (value != null) {
                putParam(to, name, value);
            }
        }

        /**
         * Integer is stored as an int; a Supplier is unwrapped and its result stored under the
         * same name, or skipped if null; anything else is stored as its toString(), e.g.
         * connectedInterface becomes the text of the current ConnectedInterface.
         */
        private static void putParam(Bundle to, String name, Object value) {
            Class<?> valueType = value.getClass();
            if (valueType == Integer.class) {
                to.putInt(name, (Integer) value);
            } else if (Supplier.class.isAssignableFrom(valueType)) {
                //noinspection unchecked
                putParamOrSkip(to, name, ((Supplier) value).get());
            } else {
                to.putString(name, value.toString());
            }
        }

        private static String searchForName(Annotation[] annotations) {
            for (Annotation ann : annotations) {
                if (ann instanceof Param) {
                    return ((Param) ann).value();
                }
            }
            return null;
        }

        private static String eventName(Method method) {
            final Event ann = method.getAnnotation(Event.class);
            if (ann == null) {
                return null;
            }
            // An empty @Event value falls back to the Java method name.
            if (ann.value().isEmpty()) {
                return method.getName();
            }
            return ann.value();
        }

        private static String paramName(Field field) {
            final Param ann = field.getAnnotation(Param.class);
            if (ann == null) {
                return null;
            }
            final String annotated = ann.value();
            // An empty @Param value on a field falls back to the field's name.
            return annotated.isEmpty() ? field.getName() : annotated;
        }
    }
}
