package com.calravel.commons.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Reflections;

import java.lang.reflect.InvocationTargetException;

/**
 * Inflates a layout with a holder of type H kept as the view's tag, and fills it with items.
 * H needs a constructor taking the inflated root View.
 */
public class ViewUpdater<T, H extends UpdatableWith<T>> {

    private final LayoutInflater mInflater;
    private final int mLayout;
    private final Class<H> mHolderClass;

    private ViewUpdater(LayoutInflater inflater, @LayoutRes int layout, Class<H> holderClass) {
        mInflater = inflater;
        mLayout = layout;
        mHolderClass = holderClass;
    }

    public static Factory factory(Context context) {
        return new Factory(LayoutInflater.from(context));
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Reuses convertView and its holder when given, else inflates a new view; then updates the
     * holder with the item.
     */
    @SuppressWarnings("unchecked")
    public View getView(T item, View convertView, ViewGroup parent) {
        final View view;
        final H holder;
        if (convertView == null) {
            view = mInflater.inflate(mLayout, parent, false);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (H) convertView.getTag();
        }
        holder.updateWith(item);
        return view;
    }

    private H createHolder(View root) {
        try {
            return Reflections.create(mHolderClass, new Class<?>[]{View.class}, root);
        } catch (NoSuchMethodException e) {
            throw LangUtils.error(mHolderClass + " has no (View) constructor", e);
        } catch (InvocationTargetException e) {
            throw LangUtils.error("Can't create " + mHolderClass, e.getCause());
        }
    }

    public static class Factory {
        private final LayoutInflater mInflater;

        Factory(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public <T, H extends UpdatableWith<T>> ViewUpdater<T, H> create(@LayoutRes int layout, Class<H> holderClass) {
            return new ViewUpdater<>(mInflater, layout, holderClass);
        }
    }
}
