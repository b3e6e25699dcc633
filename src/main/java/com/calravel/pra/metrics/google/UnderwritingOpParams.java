/*
 * Parameter object for the underwriting skip, click and impression events; Dynamic reads its
 * public @Param fields, plus those inherited from CommonParams, into the event Bundle. The fields
 * are final Strings set once in the constructor, and null ones are left out of the event.
 */
package com.calravel.pra.metrics.google;

import com.google.common.base.MoreObjects;
import com.calravel.rbm.data.extra.ExtrasService;

public class UnderwritingOpParams extends CommonParams {

    /**
     * Station ID
     */
    @Param("channel_id")
    public final String channelId;

    @Param("channel_name")
    public final String channelName;

    @Param("campaign_id")
    public final String campaignId;

    /**
     * real ads or underwriting name
     */
    @Param("title")
    public final String title;

    /**
     * format - ad format (e.g. preroll, postroll, greatest_moment_ad, take_over_ad, leader_ad)
     */
    @Param("format")
    public final String format;

    /**
     * size (e.g. 468x60, 300x250)
     */
    @Param("size")
    public final String size;

    /**
     * source - origin of the response (e.g. "DFP", "DFP Fallback")
     */
    @Param("source")
    public final String source;

    /**
     * layout_section (e.g. home_gallery, account_welcome, any of schedule show)
     */
    @Param("layout_section")
    public final String layoutSection;

    /**
     * index (subsection under layout_section)
     */
    @Param("index")
    public final String index;


    /**
     * Arguments map by position: the stream id becomes campaign_id and the stream title becomes
     * title.
     */
    public UnderwritingOpParams(String channel_id, String channel_name, String gread_credit_stream_id, String gread_credit_stream_title, String format, String size, String source, String layout_section, String index) {
        this.channelId = channel_id;
        this.channelName = channel_name;
        this.campaignId = gread_credit_stream_id;
        this.title = gread_credit_stream_title;
        this.format = format;
        this.size = size;
        this.source = source;
        this.layoutSection = layout_section;
        this.index = index;
    }

    /**
     * Copies the ad extra's fields; String.valueOf turns stationId into text, e.g. 42 gives "42".
     */
    public UnderwritingOpParams(ExtrasService.VisualAdsExtra visualsAd, final String layout_section, final String index) {
        this(String.valueOf(visualsAd.stationId), visualsAd.stationName, visualsAd.underwritingId, visualsAd.underwritingName, visualsAd.format, visualsAd.size, visualsAd.source, layout_section, index);
    }

    @Override
    public String toString() {
        // Lists the event fields for logging; connectedInterface is added as the Supplier object,
        // not its current value, and extendSession and overrideConnectedInterface are not listed.
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("campaignId", campaignId)
                .add("channelName", channelName)
                .add("channelId", channelId)
                .add("format", format)
                .add("size", size)
                .add("source", source)
                .add("layoutSection", layoutSection)
                .add("index", index)
                .add("connectedInterface", connectedInterface)
                .toString();
    }
}
