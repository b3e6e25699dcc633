// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.ui.PlayerView: a plain view holding the
// player, the controller flag and the extra ad-group markers (no video surface or controls drawn).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player player;
    private boolean useController = true;
    private long[] extraAdGroupTimesMs;
    private boolean[] extraPlayedAdGroups;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setExtraAdGroupMarkers(long[] extraAdGroupTimesMs, boolean[] extraPlayedAdGroups) {
        this.extraAdGroupTimesMs = extraAdGroupTimesMs;
        this.extraPlayedAdGroups = extraPlayedAdGroups;
    }
}
