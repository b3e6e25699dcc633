package com.calravel.pra.pbs.mm.domain.service.data;

/**
 * One image of a show or asset: its URL and the profile it was made for, e.g.
 * "show-mezzanine16x9".
 */
public class Image {
    public String image;
    public String profile;
}
