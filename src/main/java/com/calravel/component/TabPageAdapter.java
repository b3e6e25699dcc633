package com.calravel.component;

/**
 * Pages shown as tabs by TabPageIndicator and PagedTabsView: a title (null shows the icon instead),
 * the active and inactive icon URLs and the name of the program on now.
 */
public interface TabPageAdapter {
    int getCount();

    String getPageTitle(int position);

    String getActiveIcon(int position);

    String getInactiveIcon(int position);

    String getProgramName(int position);
}
