/*
 * Loads one station's daily schedules, attaches to each listing the best-matching on-demand
 * program, and caches results per day. Schedules come from PbsScheduleApi with listings already
 * sorted; matching runs on the io thread against a program list fetched once and then reused, and
 * cached days are served without another request.
 */
package com.calravel.pra.pbs.schedule;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.Supplier;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.Strings;
import com.calravel.commons.stream.annimon.Suppliers;
import com.calravel.commons.stream.annimon.Sx;
import com.calravel.pra.common.StringMetrics;
import com.calravel.pra.pbs.schedule.model.Feed;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.calravel.rbm.data.Program;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ScheduleManager {
    private static final String TAG = ScheduleManager.class.getSimpleName();

    private final String scheduleCallSign;
    /**
     * Memoized so the station's on-demand programs are fetched on first use and shared by all
     * later schedules.
     */
    private final Supplier<List<Program>> programs;

    private final String key;
    private final PbsScheduleApi api;
    /**
     * Keyed by the start of the day; synchronized because writes happen on the io thread while
     * reads run on the subscribing thread.
     */
    private final Map<DateTime, Schedule> schedules = Collections.synchronizedMap(new HashMap<>());

    public ScheduleManager(String scheduleCallSign, int stationId) {
        this.scheduleCallSign = scheduleCallSign;
        this.key = Res.str(R.string.scheduleApiKey);
        this.api = PbsScheduleApi.get();
        programs = Suppliers.memoize(() -> App.getStationsService().getIndividualOnDemandPrograms(stationId, true));
    }

    public Single<Schedule> loadScheduleWithImages(DateTime date) {

        // The steps run in order, so the schedule is dated and matched before it is cached, and a
        // cached entry always has its programs attached.
        Maybe<Schedule> fromNetwork = api.schedule(key, scheduleCallSign, date)
                .subscribeOn(Schedulers.io()) // This api will make http request in this thread
                .doOnSuccess(s -> s.setDate(date))
                .doOnSuccess(this::updateWithImages) // stuck until programs are loaded
                .doOnSuccess(schedule -> schedules.put(date.withTimeAtStartOfDay(), schedule))
                .toMaybe();

        Maybe<Schedule> fromCache = Maybe.fromCallable(() -> schedules.get(date.withTimeAtStartOfDay()));

        // fromCallable yields an empty Maybe when the day is not cached, so concat subscribes to
        // the network source only on a miss; firstElement takes the first result, delivered on the
        // main thread.
        return Maybe.concat(fromCache, fromNetwork)
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle();
    }

    private void updateWithImages(Schedule s) {
        if (s.feeds == null) {
            return;
        }
        List<Program> programs = this.programs.get();

        for (Feed f : s.feeds) {
            // listings is not null here because sortListings already replaced missing lists with
            // empty ones.
            for (Listing l : f.listings) {
                updateListing(l, programs);
            }
        }
    }

    private void updateListing(Listing l, List<Program> allPrograms) {
        // Each later candidate is tried only if the earlier ones found nothing; if none matches,
        // orElse keeps whatever program the listing already had.
        Predicate<Program> nolaMatches = p -> Strings.equalsIgnoreCase(p.getCoveNolaRoot(), l.nola_root);
        Predicate<Program> titleMatches = p -> Strings.equalsIgnoreCase(p.getTitle(), l.title);
        // A Jaro-Winkler score above 0.7 counts as a loose title match.
        Predicate<Program> tooltMatchesP = p -> StringMetrics.distanceJaroWinklerIgnoreCaseAndNull(p.getTitle(), l.title) > 0.7f;

        Supplier<Stream<Program>> programs = Suppliers.memoizeStream(() -> Stream.of(allPrograms));
        Supplier<Stream<Program>> sameNola = Suppliers.memoizeStream(() -> programs.get().filter(nolaMatches));
        Supplier<Stream<Program>> onlyShowsSameNola = Suppliers.memoizeStream(() -> sameNola.get().filter(Program::isShow));

        // most specific match first, falling back to looser title matches
        l.program = sameNola.get().custom(Sx.single())
                .or(() -> onlyShowsSameNola.get().filter(titleMatches).findFirst())
                .or(() -> onlyShowsSameNola.get().filter(tooltMatchesP).findFirst())
                .or(() -> sameNola.get().filter(titleMatches).findFirst())
                .or(() -> sameNola.get().filter(tooltMatchesP).findFirst())
                .or(() -> programs.get().filter(titleMatches).findFirst())
                .orElse(l.program);
    }
}
