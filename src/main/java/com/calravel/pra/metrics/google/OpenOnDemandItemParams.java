package com.calravel.pra.metrics.google;

/**
 * Open-item event for On Demand content; adds the program name to the shared fields.
 */
public class OpenOnDemandItemParams extends CommonOpenItemParams {
    /** On Demand program name (one program folder maps to one value) */
    @Param("program")
    public final String programName;

    /**
     * section_name is passed to the parent in the position OpenSectionItemParams uses for title.
     */
    public OpenOnDemandItemParams(String channel_id, String channel_name, String programName, String section_name, Integer index, String source) {
        super(channel_id, channel_name, section_name, index, source);
        this.programName = programName;
    }
}
