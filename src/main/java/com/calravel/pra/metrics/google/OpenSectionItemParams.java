package com.calravel.pra.metrics.google;

/**
 * Open-item event for a content section; adds layout_section to the shared fields.
 */
public class OpenSectionItemParams extends CommonOpenItemParams {
    /** Specific content section that user has interacted with (home, news, hosts, schedule) */
    @Param("layout_section")
    public final String sectionName;

    public OpenSectionItemParams(String channel_id, String channel_name, String section_name, String title, Integer index, String source) {
        super(channel_id, channel_name, title, index, source);
        this.sectionName = section_name;
    }
}
