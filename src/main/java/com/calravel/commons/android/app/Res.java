/*
 * Reads app resources in two ways. The static helpers go through Ctx, the application context, for
 * strings, integers and booleans, and through ContextCompat for colors. An instance from get keeps
 * one context's Resources and package name. Through these it resolves resource names to ids at run
 * time. getString, getBoolean and getInt each call getIdentifier first and read the value only
 * when an id was found.
 */
package com.calravel.commons.android.app;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;

/**
 * Resource access: static helpers over the application context, and lookups by resource name in
 * a context's package.
 */
public final class Res {

    /**
     * Kept from the context given to get; every name lookup searches this package.
     */
    private final Resources mResources;
    private final String mPackage;

    private Res(Context context) {
        mResources = context.getResources();
        mPackage = context.getPackageName();
    }

    /**
     * Builds a new instance on each call; nothing is cached between calls.
     */
    public static Res get(Context context) {
        return new Res(context);
    }

    public static String str(@StringRes int id) {
        return Ctx.str(id);
    }

    public static int intg(@IntegerRes int id) {
        return Ctx.resInt(id);
    }

    public static boolean bool(@BoolRes int id) {
        return Ctx.resBool(id);
    }

    public static int color(@ColorRes int id) {
        return ContextCompat.getColor(Ctx.get(), id);
    }

    /**
     * The id of the named resource of the given type, empty when there is none.
     */
    public OptionalInt getIdentifier(String name, String defType) {
        final int id = mResources.getIdentifier(name, defType, mPackage);
        // Resources.getIdentifier returns 0 when nothing matches, and 0 is never a valid resource
        // id, so it becomes empty.
        return id == 0 ? OptionalInt.empty() : OptionalInt.of(id);
    }

    public Optional<String> getString(String name) {
        final OptionalInt id = getIdentifier(name, "string");
        // An unknown name gives empty rather than the Resources.NotFoundException a direct id
        // lookup would throw.
        return id.isPresent() ? Optional.of(mResources.getString(id.getAsInt())) : Optional.<String>empty();
    }

    public Optional<Boolean> getBoolean(String name) {
        final OptionalInt id = getIdentifier(name, "bool");
        return id.isPresent() ? Optional.of(mResources.getBoolean(id.getAsInt())) : Optional.<Boolean>empty();
    }

    public OptionalInt getInt(String name) {
        final OptionalInt id = getIdentifier(name, "integer");
        return id.isPresent() ? OptionalInt.of(mResources.getInteger(id.getAsInt())) : OptionalInt.empty();
    }
}
