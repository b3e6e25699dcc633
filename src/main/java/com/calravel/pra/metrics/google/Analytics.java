package com.calravel.pra.metrics.google;

public interface Analytics {
    /**
     * User has skipped the pre/post rolls
     */
    @Event("pma_underwriting_skip")
    public void underwritingSkip(UnderwritingOpParams params);

    /**
     * User has clicked on pre/post rolls
     */
    @Event("pma_underwriting_click")
    public void underwritingClick(UnderwritingOpParams params);

    /**
     * Sent when a pre/post roll is shown, with the same parameters as skip and click.
     */
    @Event("pma_underwriting_impression")
    public void underwritingImpression(UnderwritingOpParams params);

    /**
     * User has opened an item of a content section
     */
    @Event("pma_open_section_item")
    public void openSectionItem(OpenSectionItemParams params);

    /**
     * User has accepted the notifications prompt
     */
    @Event("pma_notifications_accepted")
    public void notificationAccepted();
    /**
     * User has declined the notifications prompt
     */
    @Event("pma_notifications_declined")
    public void notificationDeclined();

    @Event("pma_notification_open")
    public void notificationOpen(@Param("message_notification_id") String messageNotificationId, @Param("message_title") String messageTitle, @Param("message_body") String messageBody);

    /**
     * User has opened an On Demand item
     */
    @Event("pma_open_on_demand_item")
    public void openOnDemandItem(OpenOnDemandItemParams params);

    /**
     * Hands out the Analytics instance, so callers never touch Firebase directly.
     */
    public static interface Provider {
        Analytics get();
    }
}
