/*
 * Fetches and parses one station's now-playing feed into song events, with a database cache for
 * daily formats. load runs its steps in order: the DbCache lookup, then the loadFromNetwork step,
 * then saving a new body. Next it parses the body with the parser createParser chose for the
 * station's format and post-processes the events through SongEventProcessor. Finally it sets the
 * cache expiry from those events and emits them as an Observable subscribed on the io scheduler. A
 * failure in the chain ends as Observable.error. DbCache's found and id fields link load, save and
 * clarifyExpiration within a single load call.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler;

import android.util.Log;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ThrowableFunction;
import com.annimon.stream.function.ThrowableSupplier;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.net.MediaType;
import com.calravel.App;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Sx;
import com.calravel.commons.xml.dom.Dom;
import com.calravel.pra.app.cache.CacheRecord;
import com.calravel.pra.app.cache.CacheRecordDao;
import com.calravel.pra.common.android.Assets;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.events.SongEvent;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.TimeParser;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.TimeParsers;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.ListJsonMapper;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.ListXmlMapper;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.MetadataMap;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.MetadataMapParser;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.SnapshotJsonMapper;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.SnapshotXmlMapper;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.npr.NprComposerDataParser;
import com.calravel.rbm.data.NpDataFormat;
import com.calravel.rbm.data.Station;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

class DataLoader {

  private static final String TAG = "NowPlaying.DataLoader";
  private static final boolean TEST = false;
  private static final boolean ENABLE_TEST_DATA = false;
  private static final Supplier<String> TEST_MAPPING = Suppliers.memoize(() -> {
    return Assets.readQuietly(App.ctx(), "test/sample.json");
  });

  private final Station station;
  private final String sourceUrl;
  private final NpDataFormat format;
  /**
   * Built once per loader. An error in createParser, such as an unsupported format, is held in
   * this Exceptional instead of being thrown from the constructor.
   */
  private final Exceptional<Function<String, Exceptional<Stream<SongEvent>>>> parser;

  DataLoader(Station station) {
    this.station = station;
    this.sourceUrl = station.getDisplayLiveStreamUrl();
    this.format = station.getDisplayLiveStreamFormat();
    this.parser = Exceptional.of(() -> createParser(station));
  }

  public Observable<SongEvent> load() {
    // A new DbCache is made for each call, keyed by the source URL, so found and id never carry
    // over between loads.
    DbCache cache = new DbCache(sourceUrl);

    return cache.load(format)
        .custom(Sx.recover(this::loadFromNetwork))
        .ifPresent(cache::save)
        .custom(Sx.flatMap(this::parse))
        .map(SongEventProcessor::removeOld)
        .map(SongEventProcessor::process)
        .ifPresent(cache::clarifyExpiration)
        .map(Observable::fromIterable)
        .recover(Observable::error)
        .get()
        .subscribeOn(Schedulers.io());
  }

  @Override
  public String toString() {
    return String.format("DataLoader{" +
                      "station.id=%s" +
                      ", sourceUrl='%s'" +
                      ", format='%s'" +
                      ", parser=%s}", station.getId(), sourceUrl, format, parser);
  }

  private Exceptional<Stream<SongEvent>> parse(String response) {
    return parser.custom(Sx.flatMap(parser -> parser.apply(response)));
  }

  private Exceptional<String> loadFromNetwork() {
    // The map has capacity 1 since at most one Accept header is set; a format that is neither XML
    // nor JSON sends none.
    Map<String, String> headers = new HashMap<>(1);

    if (format.isXml()) {
      headers.put("Accept", MediaType.XML_UTF_8.toString());
    } else if (format.isJson()) {
      headers.put("Accept", MediaType.JSON_UTF_8.toString());
    }

    Log.d(TAG, "loadFromNetwork");

    // Request failures, including a failed body read, are captured in the returned Exceptional
    // rather than thrown.
    return TEST
               ? Exceptional.of(() -> Assets.read(App.ctx(), getTestData()))
               : Exceptional.of(() -> Httpx.request(sourceUrl)
              .headers(headers)
              .execute()
              .body()
              .string());
  }

  private String getTestData() {
    // Picks a bundled sample by the current minute modulo 4; for example, epoch second 150 is
    // minute 2, giving songNull.p2.json.
    long timeRemainder = Instant.now().getEpochSecond() / 60 % 4;
    Log.d(TAG, "test tracing minute:" + timeRemainder);
    switch ((int) timeRemainder) {
      case 0:
        return "test/song1.p1.json";
      case 1:
        return "test/song2.p1.json";
      case 2:
        return "test/songNull.p2.json";
      case 4:
        return "test/song1.p1.json";
      case 5:
        return "test/song1.p2.json";
      case 6:
        return "test/song2.p1.json";
      case 7:
        return "test/song2.p2.json";
      case 3:
        return "test/songNull.p1.json";
      default:
        throw LangUtils.error("wrong minute");
    }
  }

  private static Function<String, Exceptional<Stream<SongEvent>>> createParser(Station station) {
    final NpDataFormat format = station.getDisplayLiveStreamFormat();
    final String mapping = TEST ? TEST_MAPPING.get() : station.getDisplayLiveStreamMapping();
    final int gmtOffset = LangUtils.intValue(station.getTimeZoneOffset());

    Function<String, Exceptional<Stream<SongEvent>>> parser;
    // Snapshot formats get a 15-second durationFromNow time parser, and daily formats an ISO 8601
    // parser using the station's GMT offset. Snapshot XML hands the mapper the root element, daily
    // XML the whole document, and NPR composer data passes the raw string through unchanged.
    switch (format) {
      case NPR_COMPOSER_DATA:
        parser = compose(NprComposerDataParser::new,
                         data -> data,
                         TimeParsers.durationFromNow(Duration.ofSeconds(15)));
        break;

      case MAPPING_SNAPSHOT_XML:
        parser = compose(mapper(SnapshotXmlMapper::new, mapping),
                         data -> Dom.parseDoc(data).getDocumentElement(),
                         TimeParsers.durationFromNow(Duration.ofSeconds(15)));
        break;

      case MAPPING_SNAPSHOT_JSON:
        parser = compose(mapper(SnapshotJsonMapper::new, mapping),
                         JSONObject::new,
                         TimeParsers.durationFromNow(Duration.ofSeconds(15)));
        break;

      case MAPPING_DAILY_XML:
        parser = compose(mapper(ListXmlMapper::new, mapping),
                         Dom::parseDoc,
                         TimeParsers.iso8601(gmtOffset));
        break;

      case MAPPING_DAILY_JSON:
        parser = compose(mapper(ListJsonMapper::new, mapping),
                         response -> ListJsonMapper.parseObjectOrArray(response).get(),
                         TimeParsers.iso8601(gmtOffset));
        break;

      default:
        throw LangUtils.error("Unsupported format: " + format);
    }

    return parser;
  }

  private static <T> ThrowableSupplier<Parser<T>, ?> mapper(Function<MetadataMap, Parser<T>> ctor,
                                                            String mapping) {
    // The mapping text is parsed only when the supplier is called, which compose does once per
    // response.
    return () -> ctor.apply(MetadataMapParser.parse(mapping));
  }

  private static <R, T> Function<R, Exceptional<Stream<SongEvent>>> compose(ThrowableSupplier<Parser<T>, ?> mapper,
                                                                            ThrowableFunction<R, T, ?> dom,
                                                                            TimeParser timeParser) {
    // Converts the raw response with dom, then runs the parser over the result and turns each
    // SongInfo into a SongEvent. A conversion error thrown by dom ends up in the Exceptional.
    return response -> Exceptional.of(() -> dom.apply(response))
        .map(doc -> mapper.get().parse(doc).map(toEventWith(timeParser)));
  }

  private static Function<SongInfo, SongEvent> toEventWith(TimeParser parser) {
    // The event interval comes from the song's playDate, startTime and endTime, passed through the
    // format's TimeParser.
    return song -> new SongEvent.Builder()
        .value(song)
        .interval(parser.parseTimeInterval(song.playDate, song.startTime, song.endTime))
        .build();
  }

  /**
   * Per-load view of the cache table for one key. found means the body needs no insert, either
   * because a valid record exists or because the format is not daily. id is set only after save
   * inserts a row, and clarifyExpiration acts only then.
   */
  private static class DbCache {

    private final String key;
    private final CacheRecordDao cache;
    private Long id;
    private boolean found;

    DbCache(String key) {
      this.key = key;
      this.cache = App.ctx().cacheDb().keyValueDao();
    }

    Optional<String> load(NpDataFormat format) {
      // Non-daily formats bypass the cache: setting found stops save from inserting, so id stays
      // null and clarifyExpiration does nothing.
      if (!format.isDaily()) {
        found = true;
        return Optional.empty();
      }

      return Stream.ofNullable(cache.findByKey(key))
          .findFirst()
          .flatMap(this::checkRecordExpiration)
          .executeIfPresent(cacheRecord -> found = true)
          .map(CacheRecord::getValue);
    }

    private Optional<CacheRecord> checkRecordExpiration(CacheRecord cacheRecord) {
      Instant now = Instant.now();
      Instant expireOn = cacheRecord.getExpireOn();

      Log.d(TAG, String.format("daily is in cache; expireOn=%s; now=%s", expireOn, now));

      // A record whose expiry is at or before now is treated as a miss, and deleteOlderThan is
      // called with now before returning empty.
      if (!expireOn.isAfter(now)) {
        Log.d(TAG, "Record is expired. Old records deleted: " + cache.deleteOlderThan(now) + ";");
        return Optional.empty();
      }

      return Optional.of(cacheRecord);
    }

    void save(String response) {
      if (!found) {
        // The inserted row's id is kept so clarifyExpiration can later set its expiry from the
        // parsed events.
        id = cache.insert(CacheRecord.create(key, response));
      }
    }

    void clarifyExpiration(List<SongEvent> events) {
      if (id != null) {
        Instant expiration = expirationInstant(events);
        Log.d(TAG, "update expiration with:" + expiration);
        cache.setExpire(id, expiration);
      }
    }

    static Instant expirationInstant(List<SongEvent> events) {
      return instant(expirationLocalDateTime(events), ZoneId.systemDefault());
    }

    /**
     * Expiry is the end of the list's last event when that is still in the future, otherwise now.
     * With now at 10:00, a last end of 10:04 gives 10:04, while 09:58 or an empty list gives
     * 10:00, so the next load refetches.
     */
    private static LocalDateTime expirationLocalDateTime(List<SongEvent> raw) {
      LocalDateTime now = LocalDateTime.now();
      LocalDateTime expireOn;

      if (raw.isEmpty()) {
        Log.d(TAG, "data is empty; expired now");
        expireOn = now;
      } else {
        LocalDateTime endTime = raw.get(raw.size() - 1).getEndTime();
        boolean willExpireLater = endTime.isAfter(now);
        expireOn = willExpireLater ? endTime : now;

        Log.d(TAG, "data is not empty; expired " + (willExpireLater ? "on last song" : "now"));
      }

      return expireOn;
    }

    private static Instant instant(LocalDateTime date, ZoneId zone) {
      // Uses the zone's offset at that local date-time, so daylight-saving shifts are taken into
      // account.
      return date.toInstant(zone.getRules().getOffset(date));
    }
  }

}
