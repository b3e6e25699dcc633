package com.calravel.rbm.data.metrics;

/**
 * What a metrics record reports: an action type with its detail, e.g. a user selecting the live
 * screen or live audio starting.
 */
public final class Action {
    public final Type<?> type;
    public final Detail detail;

    private Action(Type<?> type, Detail detail) {
        this.type = type;
        this.detail = detail;
    }

    /**
     * A kind of action; D is the kind of detail it takes. Constants are compared by identity.
     */
    public static final class Type<D extends Detail> {
        public static final Type<User> UserAction = new Type<>("UserAction");
        public static final Type<Audio> LiveStream = new Type<>("LiveStream");
        public static final Type<Audio> StationVideo = new Type<>("StationVideo");
        public static final Type<Audio> StationNews = new Type<>("StationNews");
        public static final Type<Audio> OnDemand = new Type<>("OnDemand");

        private final String name;

        private Type(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Action as(D detail) {
            return new Action(this, detail);
        }

        /**
         * The constant of the given name, or null.
         */
        public static Type<?> valueOf(String name) {
            for (Type<?> type : new Type<?>[]{UserAction, LiveStream, StationVideo, StationNews, OnDemand}) {
                if (type.name.equals(name)) return type;
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public interface Detail {
        String name();
    }

    public enum User implements Detail {
        NewDevice,
        SelectLive,
        SelectOnDemand,
        SelectSearch,
        SelectBookmark,
        SelectHeaderBookmark,
        SelectHeaderPledge,
        SelectStationNews,
        SelectSleep,
        SelectAlarm,
        SelectHelp,
        SelectDonation,
        SelectMemberBenefits,
        SelectMemberBenefitsSuggest,
        SelectLargeVisualAd,
        SelectBannerAd
    }

    public enum Audio implements Detail {
        StartAudio,
        StopAudio,
        PauseAudio,
        NoChange,
        NoAudio
    }
}
