/*
 * Checks where the current song shows while a station plays: the Live screen, the side menu's row
 * and the media session the notification is built from. The song comes from stream titles, from
 * artwork lookups and from schedule feeds read by ScheduledEventProducer. Songs arrive
 * asynchronously from the local server on port 8089, so every check polls with waitFor until all
 * places agree. Feed results are checked against the server's snapshot.json instead of a fixed
 * title. Media session state is read from private fields of MediaSessionHelper by reflection.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.jobs.Nav;
import com.calravel.activity.MainActivity;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.ScheduledEventProducer;
import com.calravel.pra.player.service.MediaSessionHelper;
import com.calravel.rbm.data.Station;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.utils.Resizer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The song now playing: ICY titles of the live stream and the stations' schedule feeds. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends PlaybackJobs {

    /**
     * Maps the feed's trackName, artistName and program fields onto SongInfo's trackName,
     * artistName and programName. It is spliced into the mapping strings of the snapshot and daily
     * feeds below.
     */
    private static final String FIELDS = "\"trackName\":\"trackName\",\"artistName\":\"artistName\",\"programName\":\"program\"";

    /** The side menu's now-playing row as the list shows it. */
    private static String menuRow(ExpandableListView list) {
        // Only rows currently laid out as children are scanned. The first visible secondary text
        // is taken as the now-playing row, and if none is visible the result is empty.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.text2);
            if (row != null && row.getVisibility() == View.VISIBLE) return row.getText().toString();
        }
        return "";
    }

    /**
     * Title and subtitle of the media session the notification is built from (Robolectric's
     * MediaController does not read a session's metadata, so the notification itself stays blank).
     */
    private static String mediaSession() {
        // The session state lives in the private static instance; these lookups depend on the
        // field names instance, title and subtitle.
        Object session = ReflectionHelpers.getStaticField(MediaSessionHelper.class, "instance");
        return ReflectionHelpers.getField(session, "title") + " | " + ReflectionHelpers.getField(session, "subtitle");
    }

    private static String serverSnapshot() throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream even if the read
        // throws.
        try (InputStream in = new URL("http://localhost:8089/nowplaying/snapshot.json").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void icyStreamTitleBecomesTheSongOnTheLiveScreenInTheMenuAndTheNotification() {
        start();
        pickStation(1002);
        playFromPlayerBar();
        MainActivity main = (MainActivity) driver.top();
        main.showMenu();
        ExpandableListView menu = main.findViewById(R.id.listView);
        // All three places must agree on one song within a single poll. For track X by Y, the Live
        // screen must show "X, Y", the menu "Now playing: Y - X" and the session "X | Y".
        boolean shown = waitFor(30_000, () -> {
            SongInfo song = NowPlayingService.getPlayingSong().orElse(null);
            return song != null && driver.texts().contains(song.trackName + ", " + song.artistName)
                    && menuRow(menu).equals("Now playing: " + song.artistName + " - " + song.trackName)
                    && mediaSession().equals(song.trackName + " | " + song.artistName);
        });
        // The message records what each place showed when the 30 s ran out.
        assertTrue(driver.texts() + " menu: " + menuRow(menu) + ", media session: " + mediaSession(), shown);
    }

    @Test
    public void aSongInTheArtworkCatalogueShowsItsArtworkAnotherTheStationsImage() {
        start();
        pickStation(1002);
        playFromPlayerBar();
        // KMUS's ICY titles: Miles Davis's "So What" is in stubs/data/nowplaying/artwork.txt, Bach's suite is not
        assertTrue(artShown("So What", "http://localhost:8089/artwork/500x500/screens/images/news-concert.png"));
        assertTrue(artShown("Cello Suite No. 1 in G major", "http://localhost:8089/static/logos/kmus.png"));
    }

    /** Waits for the song to play with this art on the Live screen and in the media session (its bitmap from the resizer). */
    private boolean artShown(String track, String art) {
        // One poll must find the song with this thumbnail URL, the image on the Live screen, and
        // the session's imageUrl and bitmap matching. The bitmap must be 250 px wide and be the
        // very object cached under the resizer's URL for 250, 250, 100 and ImageJustify.NONE. So
        // it must have come from the resized URL, not the raw art URL.
        return waitFor(40_000, () -> {
            SongInfo song = NowPlayingService.getPlayingSong().orElse(null);
            Object session = ReflectionHelpers.getStaticField(MediaSessionHelper.class, "instance");
            Bitmap bitmap = ReflectionHelpers.getField(session, "art");
            return song != null && track.equals(song.trackName) && art.equals(song.thumbnailUrl)
                    && Nav.showsImage(driver.top().getWindow().getDecorView(), art)
                    && art.equals(ReflectionHelpers.getField(session, "imageUrl")) && bitmap != null && bitmap.getWidth() == 250
                    && MemoryCacheUtils.findCachedBitmapsForImageUri(Resizer.getResizedImageUrl(250, 250, 100, Resizer.ImageJustify.NONE, art),
                            ImageLoader.getInstance().getMemoryCache()).contains(bitmap);
        });
    }

    @Test
    public void aDailyJsonFeedShowsTheSongAndProgramAndIsKeptInTheRoomCache() throws Exception {
        start();
        pickStation(1004);
        // The screen must show both the now-playing and the recently-played line for station
        // 1004's most recent song, read from the datasource in the same poll.
        assertTrue(driver.texts().toString(), waitFor(20_000, () -> {
            SongInfo song = PlaylistDatasource.getMostRecentSong(1004);
            return song != null && driver.texts().contains("Now playing: " + song.artistName + " - " + song.trackName)
                    && driver.texts().contains("Recently played: " + song.programName);
        }));
        // The song must be one listed in the server's snapshot, with its program set to Afternoon
        // Concert.
        assertTrue(serverSnapshot().contains(PlaylistDatasource.getMostRecentSong(1004).trackName));
        assertEquals("Afternoon Concert", PlaylistDatasource.getMostRecentSong(1004).programName);
        // The feed's result must be kept in the key-value cache under the station's display live
        // stream URL.
        assertNotNull(App.ctx().cacheDb().keyValueDao().findByKey(station(1004).getDisplayLiveStreamUrl()));
    }

    @Test
    public void nprComposerSnapshotAndDailyXmlFeedsGiveTheSongOnNow() throws Exception {
        start();
        // Each row holds a feed format, the file served at /nowplaying/ and the mapping string.
        // The composer format is given no mapping.
        String[][] feeds = {
                {"NPR_COMPOSER_DATA", "npr-composer.json", ""},
                {"MAPPING_SNAPSHOT_XML", "snapshot.xml", "{\"list\":\"song\"," + FIELDS + "}"},
                {"MAPPING_SNAPSHOT_JSON", "snapshot.json", "{\"list\":\"song\"," + FIELDS + "}"},
                {"MAPPING_DAILY_XML", "daily.xml", "{\"list\":\"//song\",\"startTime\":\"@start\",\"endTime\":\"@end\"," + FIELDS + "}"},
        };
        for (String[] feed : feeds) {
            // Clearing the song and waiting for null makes sure the song found later came from
            // this round's producer, not from the previous feed.
            PlaylistDatasource.addSong(1004, null);
            assertTrue(waitFor(5000, () -> PlaylistDatasource.getMostRecentSong(1004) == null));
            // Builds station 1004 from XML with Simple's Persister, so only the format, URL and
            // mapping change per round. The false argument turns off strict parsing.
            Station station = new Persister(new AnnotationStrategy()).read(Station.class, "<station><id>1004</id>"
                    + "<display-live-stream-content>true</display-live-stream-content><display-live-stream-format>"
                    + feed[0] + "</display-live-stream-format><display-live-stream-url>http://localhost:8089/nowplaying/"
                    + feed[1] + "</display-live-stream-url><display-live-stream-mapping>" + feed[2]
                    + "</display-live-stream-mapping></station>", false);
            ScheduledEventProducer producer = new ScheduledEventProducer(station);
            producer.start();
            assertTrue(feed[0], waitFor(15_000, () -> PlaylistDatasource.getMostRecentSong(1004) != null));
            // Stopping before the next round keeps this producer from writing songs during the
            // next feed's check.
            producer.stop();
            SongInfo song = PlaylistDatasource.getMostRecentSong(1004);
            // Whatever the format, the song's trackName must appear in the server's snapshot.json
            // and its program must be Afternoon Concert.
            assertTrue(feed[0] + " " + song, serverSnapshot().contains("\"trackName\":\"" + song.trackName + "\"")
                    && song.programName.equals("Afternoon Concert"));
        }
    }
}
