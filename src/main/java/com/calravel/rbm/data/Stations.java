package com.calravel.rbm.data;

/**
 * Questions about a station's live content.
 */
public final class Stations {

    private Stations() {
    }

    public static boolean hasStream(Station station) {
        return station != null && !station.getStreams().isEmpty();
    }

    /**
     * The station publishes a live schedule (its own or the PBS one).
     */
    public static boolean hasSchedule(Station station) {
        if (station == null) return false;
        String source = station.getScheduleLiveSource();
        return "RBMSchedule".equalsIgnoreCase(source) || "PBSSchedule".equalsIgnoreCase(source);
    }
}
