/*
 * Callback for the outcome of a playlist parse: a SongInfo on success, or a failure notice.
 */
package com.calravel.service;

import com.calravel.pra.nowplaying.service.SongInfo;

public interface PlaylistParserListener {

    void onParseFinished(SongInfo songInfo);

    void onParseFailed();
    
}
