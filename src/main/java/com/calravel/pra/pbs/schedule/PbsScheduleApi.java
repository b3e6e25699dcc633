/*
 * Retrofit description of the daily TV schedule endpoint, plus a factory that picks either
 * ApiSubsitutionHelper's substitution or a Retrofit HTTP client according to a boolean resource.
 * Whichever source is chosen, get wraps it so every returned Schedule has each feed's listings
 * sorted by start time before any subscriber sees it.
 */
package com.calravel.pra.pbs.schedule;

import com.annimon.stream.Stream;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.pra.pbs.schedule.model.Feed;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;

import io.reactivex.Single;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface PbsScheduleApi {

    String BASE_URL = com.calravel.BuildConfig.BACKEND_URL + "/tvss/";

    class DateTimeConverterFactory extends Converter.Factory {

        public DateTimeConverterFactory() {
        }

        @Override
        public @Nullable
        Converter<DateTime, String> stringConverter(Type type, Annotation[] annotations,
                                                Retrofit retrofit) {
            // Returning null for other types lets Retrofit consult its other converters; DateTime
            // path values are sent as yyyyMMdd.
            if (type != DateTime.class)
                return null;
            return date -> date.toString("yyyyMMdd");
        }
    }

    /**
     * The returned object is a lambda, which works because schedule is the interface's only
     * abstract method.
     */
    static PbsScheduleApi get() {
        final PbsScheduleApi original = Res.bool(R.bool.pbs_enableRbmScheduleSource)
                ? ApiSubsitutionHelper.createRbmSubstitution()
                : new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(new DateTimeConverterFactory())
                    .build()
                    .create(PbsScheduleApi.class);

        // wraps the source so that every feed's listings come back ordered by start time
        return (key, scheduleCallSign, date) -> {
            return original.schedule(key, scheduleCallSign, date).map(PbsScheduleApi::sortListings);
        };
    }

    static Schedule sortListings(Schedule s) {
        if (s.feeds == null) {
            return s;
        }
        for (Feed f : s.feeds) {
            // Stream.ofNullable turns missing listings into an empty list, so afterwards every
            // feed has a non-null list; the comparator orders ascending by start_time.
            f.listings = Stream.ofNullable(f.listings)
                    .sorted((f1, f2) -> f1.start_time.compareTo(f2.start_time))
                    .toList();
        }
        return s;
    }

    /**
     * Retrieves a full day of TV schedules.
     *
     * @param callSign station call sign
     * @param schedDate sent in format yyyyMMdd
     */
    @GET("{callSign}/day/{date}/")
    Single<Schedule> schedule(@Header("X-PBSAUTH") String key,
            @Path("callSign") String callSign,
            @Path("date") DateTime schedDate);

}
