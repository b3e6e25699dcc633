package com.calravel.pra.pbs.schedule.model;

import java.util.List;

/**
 * One channel of a day schedule, e.g. short_name "WPBSDT1", with its listings.
 */
public class Feed {
    public String short_name;
    public List<Listing> listings;
}
