package com.calravel.model;

import java.util.List;

/**
 * The favorite programs of one station and where their section stands on the live screen.
 */
public interface FavoriteManger {

    void setEnabled(boolean value);

    boolean isEnabled();

    void setLayoutPosition(int position);

    int getLayoutPosition();

    List<FavoriteItem> getFavorites();

    void store(List<FavoriteItem> items);
}
