// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.trackselection.DefaultTrackSelector
// (+ Parameters, ParametersBuilder): keeps the chosen parameters.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = new Parameters(null);

    public DefaultTrackSelector() {
        this((TrackSelection.Factory) null);
    }

    /**
     * The factory is kept but never used in this stub; ExoPlayer uses it to create adaptive track
     * selections.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public static final class Parameters {
        public final String preferredTextLanguage;

        Parameters(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {
        private String preferredTextLanguage;

        ParametersBuilder(Parameters initialValues) {
            preferredTextLanguage = initialValues.preferredTextLanguage;
        }

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredTextLanguage);
        }
    }
}
