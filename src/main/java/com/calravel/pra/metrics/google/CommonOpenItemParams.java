package com.calravel.pra.metrics.google;

/**
 * Fields shared by the open-item events; null fields are left out of the event.
 */
public class CommonOpenItemParams extends CommonParams {
    /** Station ID */
    @Param("channel_id")
    public final String channelId;

    @Param("channel_name")
    public final String channelName;

    @Param("title")
    public final String title;

    /** position of the item in its section */
    @Param("index")
    public final Integer index;

    /** kind of media opened (e.g. audio, video) */
    @Param("source")
    public final String source;

    public CommonOpenItemParams(String channel_id, String channel_name, String title, Integer index, String source) {
        this.channelId = channel_id;
        this.channelName = channel_name;
        this.title = title;
        this.index = index;
        this.source = source;
    }
}
