/*
 * Builds one authenticated OkHttp client, one Gson and the Retrofit Api in the constructor from
 * string resources, then exposes the Api and itself as Api.Aux. getAllSeasons loads the first
 * seasons page through Retrofit and keeps fetching each "next" URL with doRawRequest, merging
 * every page into the first. getAssetsFor reads the type of the first item in an episodes or
 * specials response to choose the id parameter, then asks for the full-length assets of all its
 * ids. Retrofit and doRawRequest share the same client and Gson, so raw pages get the same
 * authentication and the same ZonedDateTime and EnumMap decoding. Static helpers read resource
 * flags to pick the availability filter and to check whether credentials are present.
 */
package com.calravel.pra.pbs.mm.domain.service;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.mm.domain.service.data.Availability;
import com.calravel.pra.pbs.mm.domain.service.data.Json;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.threeten.bp.ZonedDateTime;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PbsMediaManager implements Api.Aux {

    @SuppressWarnings("unused")
    private static final String TAG = PbsMediaManager.class.getSimpleName();

    private final Api mApi;
    private final OkHttpClient mHttp;
    private final Gson mGson;

    /**
     * isConfigured checks these same three resources for non-empty values without building
     * anything.
     */
    public PbsMediaManager() {
        String baseUrl = Ctx.resString(R.string.pbs__mm_service_url);
        String key = Ctx.resString(R.string.pbs__mm_key);
        String secret = Ctx.resString(R.string.pbs__mm_secret);

        // Derived from the shared Httpx client so it keeps that client's settings, adding basic
        // credentials that OkHttp supplies when the server challenges a request.
        mHttp = Httpx.getClient().newBuilder()
                     .authenticator(new Httpx.BasicAuthenticator(key, secret))
                     .build();
        mGson = new GsonBuilder()
                .registerTypeAdapter(EnumMap.class, new InstanceCreator<EnumMap>() {
                    @Override
                    public EnumMap createInstance(Type type) {
                        Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
                        //noinspection unchecked,rawtypes
                        return new EnumMap((Class<?>) typeArguments[0]);
                    }
                })
                .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeTypeAdapter())
                .create();

        // Every Api call subscribes on the io scheduler and decodes its body with mGson.
        mApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mHttp)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build()
                .create(Api.class);
    }

    public Api api() {
        return mApi;
    }

    public Api.Aux aux() {
        return this;
    }

    public static boolean isPassportEnabled() {
        return Ctx.resBool(R.bool.pbs__passport);
    }

    /**
     * The returned constant's toString supplies the "available" query value.
     */
    public static Availability availabilityFilter() {
        return isPassportEnabled() ? Availability.STATION_MEMBERS : Availability.PUBLIC;
    }

    @Override
    public <T> Single<T> doRawRequest(final String url, final Class<T> type) {
        return Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                String body = mHttp.newCall(request).execute().body().string();
                return mGson.fromJson(body, type);
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Looks up the full-length assets of the episodes or specials in the given response
     */
    @Override
    public Maybe<Json.Assets> getAssetsFor(Json.Response<? extends Json.Array<?>> json) {
        // An empty data list gives an empty Maybe without any request. Otherwise only the first
        // item's type picks the id parameter, so all ids go out under that one name. A type other
        // than episode or special makes the mapping throw IllegalArgumentException. Results are
        // limited to full-length assets, sorted newest premiere first, with the page size left to
        // the server.
        return Stream.of(json.data)
                     .findFirst()
                     .map(v -> assetIdNameForResource(v))
                     .map(l -> l.buildSet(idsOf(json)))
                     .map(s -> mApi.getAssets(null, s, availabilityFilter(),
                             Api.AssetSort.premiered_on.desc(), null,
                             new Api.AssetType[]{Api.AssetType.full_length})
                             .toMaybe())
                     .orElseGet(Maybe::empty);
    }

    @Override
    public Single<Json.Seasons> getAllSeasons(final String showId) {
        // requestSeasons blocks on each page, so it is wrapped in fromCallable and kept off the
        // caller's thread.
        return Single.fromCallable(() -> requestSeasons(showId))
                     .subscribeOn(Schedulers.io());
    }

    /**
     * Mutates and returns the first page, whose links stay those of page one. For example, page
     * one links to page two, page two to page three, and page three has no next link: two raw
     * requests follow, and their items are appended in order.
     */
    private Json.Seasons requestSeasons(String showId) {
        Json.Seasons firstPage = api().getSeasons(showId)
                                      .blockingGet();

        String nextUrl = firstPage.next();
        while (nextUrl != null) {
            Json.Seasons nextPage = doRawRequest(nextUrl, Json.Seasons.class)
                    .blockingGet();
            firstPage.data.addAll(nextPage.data);

            nextUrl = nextPage.next();
        }
        return firstPage;
    }

    /**
     * Null type ends in NullPointerException, since switching on a null enum throws; show and
     * season throw IllegalArgumentException.
     */
    private static Api.AssetIdName assetIdNameForResource(Json.Value<?> v) {
        Api.DataType assetType = v.type;
        switch (assetType) {
            case special:
                return Api.AssetIdName.SPECIAL_ID;
            case episode:
                return Api.AssetIdName.EPISODE_ID;
            default:
                throw new IllegalArgumentException("Value's type is incompatible (found:" + assetType + ")");
        }
    }

    /**
     * Keeps response order and copies ids as given, including duplicates or nulls.
     */
    public static List<String> idsOf(Json.Response<? extends Json.Array<?>> r) {
        List<String> ids = new ArrayList<>(r.data.size());
        for (Json.Value<?> item : r.data) {
            ids.add(item.id);
        }
        return ids;
    }

    public static boolean isConfigured() {
        String baseUrl = Ctx.resString(R.string.pbs__mm_service_url);
        String key = Ctx.resString(R.string.pbs__mm_key);
        String secret = Ctx.resString(R.string.pbs__mm_secret);

        return LangUtils.isNotEmpty(baseUrl) && LangUtils.isNotEmpty(key) && LangUtils.isNotEmpty(secret);
    }

    /**
     * Gson type adapter for ZonedDateTime objects.
     */
    static class ZonedDateTimeTypeAdapter
            implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {

        @Override
        public ZonedDateTime deserialize(final JsonElement json,
                                         final Type typeOfT,
                                         final JsonDeserializationContext
                                                 context)
        throws JsonParseException {
            // Uses ZonedDateTime's default ISO parser, which needs an offset and takes an optional
            // bracketed region id. Text it can't parse throws DateTimeParseException.
            return ZonedDateTime
                    .parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(final ZonedDateTime src,
                                     final Type typeOfSrc,
                                     final JsonSerializationContext
                                             context)  {
            // toString writes the same ISO form that deserialize parses, so values round-trip.
            return new JsonPrimitive(src.toString());
        }
    }
}
