/*
 * Describes a navigation target either by menu key (NrKey) or by fragment class name with optional
 * arguments (NrFc). Callers build these through the two static factories and tell them apart by
 * subclass.
 */
package com.calravel.pma.app.navigation;

import android.os.Bundle;

import com.calravel.commons.lang.LangUtils;

public class NavigationRequest {

    public static NrKey fromKey(String key){
        return new NrKey(key);
    }

    public static NrFc fromFragmentClassName(String fragmentClassName, Bundle... args){
        // Only the first vararg bundle is kept; when none is given, args is null.
        return new NrFc(fragmentClassName, LangUtils.isNotEmpty(args) ? args[0] : null);
    }

    public static class NrKey extends NavigationRequest {
        private final String key;

        NrKey(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    public static class NrFc extends NavigationRequest {
        private final String className;
        private final Bundle args;

        NrFc(String className, Bundle args) {
            this.className = className;
            this.args = args;
        }

        public String className() {
            return className;
        }

        public Bundle args() {
            return args;
        }
    }

}
