/*
 * Finds the program currently airing on the live station and pairs its title with a link to share,
 * either a show page or the station URL. When get receives a consumer, it runs the lookup in
 * forced mode on an AsyncTask, returns null and hands the result to the consumer in onPostExecute.
 * Without a consumer the lookup runs synchronously and unforced. Any exception is reported through
 * GoogleServices and yields a pair of empty strings.
 */
package com.calravel.pra.nowplaying.model;

import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.annimon.stream.Exceptional;
import com.annimon.stream.function.Consumer;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.messaging.GoogleServices;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.ProgramSchedule;
import com.calravel.rbm.data.Station;

import okhttp3.HttpUrl;

@Deprecated
public class ShareNowPlayingSchedule {

    /**
     * first holds the program title and second the URL to share.
     */
    public static class Data extends Pair<String, String> {
        public Data(String programTitle, String programHtmlUrl) {
            super(programTitle, programHtmlUrl);
        }
    }

    public static Data get(@Nullable Consumer<Data> consumer) {
        if (consumer != null) {
            new AsyncTask<Void, Void, Data>() {

                @Override
                protected Data doInBackground(Void... voids) {
                    return getScheduleCurrentProgram(true);
                }

                @Override
                protected void onPostExecute(Data data) {
                    consumer.accept(data);
                }
            }.execute();
            return null;
        } else {
            return getScheduleCurrentProgram();
        }

    }

    @Deprecated
    static Data getScheduleCurrentProgram(boolean... force) {
        Data data;
        try {
            // An IllegalStateException from identifyLiveStation falls back to the selected
            // station; any other exception recovers to null.
            Exceptional<Station> rt = Exceptional.of(() -> NowPlayingService.identifyLiveStation())
                    .recover(ex ->
                                    ex instanceof IllegalStateException ?
                                            App.getAudioService().getStation() :
                                            null

                    );
            Station station = rt.getOrThrowRuntimeException(); //to trigger exception

            ProgramSchedule currentProgram = NowPlayingService.loadCurrentProgram(station);

            if (currentProgram == null) {
                return new Data("", "");
            }
            String htmlUrl = "";

            if ("PBSSchedule".equalsIgnoreCase(station.getScheduleLiveSource())) {
                // Titles are compared ignoring case, and the first matching on-demand program
                // supplies the show slug.
                for (Program program : App.getStationsService().getIndividualOnDemandPrograms(station.getId(), true)) {
                    if (match(currentProgram, program)) {
                        htmlUrl = com.calravel.BuildConfig.BACKEND_URL + "/show/" + program.getSlug() + "/";
                        break;
                    }
                }
                // Only the length of force matters. The show page is kept only when exactly one
                // flag was passed, the URL parses and a HEAD request succeeds. Example: get(null)
                // passes no flag, so PBSSchedule stations always share the station URL.
                if (force.length != 1
                        || HttpUrl.parse(htmlUrl) == null
                        || !Httpx.request(htmlUrl).head().execute().isSuccessful()) {
                    htmlUrl = "";
                }
            }else {
                htmlUrl = Strings.nullToEmpty(currentProgram.getUrl());
            }

            // An empty show URL, from either branch, falls back to the station URL.
            String stationUrl = station.getUrl();
            data = new Data(
                    Strings.nullToEmpty(currentProgram.getTitle()),
                    htmlUrl.isEmpty() ? stationUrl : htmlUrl
            );
        } catch (Exception e) {
            GoogleServices.reportCrash(e);
            data = new Data("", "");
        }
        return data;
    }

    private static boolean match(ProgramSchedule currentProgram, Program program) {
        return com.calravel.commons.lang.Strings.equalsIgnoreCase(currentProgram.getTitle(), program.getTitle());
    }

}
