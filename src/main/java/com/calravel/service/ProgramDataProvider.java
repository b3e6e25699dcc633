/*
 * Answers which program a station airs at a given time. Schedules come from the station's
 * configured remote source, which is either the PBS schedule API or the live schedule of
 * StationsCacheService. getProgram caches one day's schedules in a MemoryStorage and picks the
 * schedule that covers the station's current local time. getProgramSchedule instead reads a static
 * map of programs keyed by station and normalized start time; retrieveProgramSchedule fills that
 * map on BackgroundService, and callers get a placeholder until it finishes. Static sets record
 * which station-days are already loaded or queued, so a loaded day is not fetched again.
 */
package com.calravel.service;

import android.util.Log;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.func.Function2;
import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;
import com.calravel.commons.lang.Strings;
import com.calravel.pra.pbs.schedule.PbsScheduleApi;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.rbm.data.ProgramSchedule;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class ProgramDataProvider {

	private final StationsCacheService stationService;

	public ProgramDataProvider(StationsCacheService stationService) {
		this.stationService = stationService;
	}

	/**
	 * Chooses the source by the station's live-source name, ignoring case. Any other name yields
	 * null, which callers treat as no data. RBM schedules are copied and sorted by start time.
	 */
	public List<Schedule> getRemoteSchedules(Station station, Date date) {
		List<Schedule> schedules;
		if(station.getScheduleLiveSource().equalsIgnoreCase("PBSSchedule")) {
			schedules = requestPbsSchedule(App.ctx().getString(R.string.scheduleApiKey), station.getScheduleKey(), station.getId(), date);
		} else if(station.getScheduleLiveSource().equalsIgnoreCase("RBMSchedule")) {
			schedules = orderSchedules(stationService.getLiveSchedule(station
					.getId(), date));
		} else {
			schedules = null;
		}
		return schedules;
	}

	public ProgramSchedule getProgram(Station station, Date remoteDate) {
		final int stationId = station.getId();
		// Now is expressed as the station's wall-clock time, the same form the schedule time
		// strings use.
		DateTime date = new DateTime(TimeUtils.getLocalTime(new Date(), station.getTimeZone()));

		MemoryStorage<Schedule> storage = MemoryStorage.Daos.liveSchedule(stationId, remoteDate);
		List<Schedule> schedules = storage.list();
		// Cached schedules are tried first; a remote fetch happens only when the cache is empty or
		// holds nothing that covers now.
		if(!schedules.isEmpty()){
			ProgramSchedule program = searchForDate(date, schedules);
			if(program != null){
				return program;
			}
		}

		List<Schedule> remoteSchedules = getRemoteSchedules(station, remoteDate);
		if (remoteSchedules != null) {
			// Replaces the cached schedules for that day with the whole fetched list.
			storage.update(stream -> Stream.of(remoteSchedules));
			ProgramSchedule program = searchForDate(date, remoteSchedules);
			if(program != null){
				return program;
			}
		}

		return null;
	}

	private static ProgramSchedule searchForDate(DateTime date, List<Schedule> schedules) {
		// For a schedule whose start is strictly before findIn and whose end is strictly after it,
		// gives (time since start, duration) in milliseconds; otherwise gives null. At 10:30, a
		// 10:00 to 11:00 schedule gives (30 min, 60 min) and a 09:00 to 12:00 schedule gives (90
		// min, 180 min).
		Function2<Date, Schedule, Tuple2<Long, Long>> distanceFunction = (findIn, schedule1) -> {
			Date startTime1 = TimeUtils.toDate(schedule1.getStartTime(), findIn, false);
			Date endTime1 = TimeUtils.toDate(schedule1.getEndTime(), findIn, true);
			boolean leftIsClose = startTime1.before(findIn);
			boolean rightIsClose = endTime1.after(findIn);
			if (leftIsClose && rightIsClose) {
				return Tuple.of(findIn.getTime() - startTime1.getTime(),
						endTime1.getTime() - startTime1.getTime());
			}else{
				return null;
			}
		};

		// Puts null distances last, then the smaller time since start first, then the shorter
		// duration; in the example above, the 10:00 schedule ranks ahead.
		Comparator<Tuple2<Long, Long>> comparator = (x, y) -> {
			if(x == null) return y == null ? 0 : 1;
			if(y == null) return -1;
			if(x.first.equals(y.first)){
				return x.second.compareTo(y.second);
			}
			return x.first.compareTo(y.first);
		};

		List<Schedule> list = CollectionUtils.findClosest(date.toDate(), schedules, distanceFunction, comparator);
		return list.isEmpty() ? null : list.get(0).getProgramSchedule();
	}

	private ArrayList<Schedule> orderSchedules(List<Schedule> schedule) {
		ArrayList<Schedule> list = new ArrayList<>(schedule);
		Collections.sort(list, new Schedule.ComparatorByStartTime());
		return list;
	}

	private static final String TAG = "ProgramDataProvider";

	/**
	 * Equality and hashing use the station id and the exact Date, so a lookup matches only when
	 * the time equals a stored key to the millisecond.
	 */
	public class ProgramKey {

		private final int stationId;
		private final Date time;

		public ProgramKey(int stationId, Date time) {
			super();
			this.stationId = stationId;
			this.time = time;
		}

		public int getStationId() {
			return stationId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ProgramKey that = (ProgramKey) o;

			if (stationId != that.stationId)
				return false;
			if (time != null ? !time.equals(that.time) : that.time != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = stationId;
			result = 31 * result + (time != null ? time.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return stationId + ":" + time;
		}
	}

	/**
	 * Shared across instances. stationDays holds days already processed and queuedStationDays
	 * holds days with a pending background job, both as "stationId:yyyyMMdd".
	 */
	private static final Map<ProgramKey, ProgramSchedule> programs = Collections
			.synchronizedMap(new HashMap<ProgramKey, ProgramSchedule>());
	private static final Set<String> stationDays = Collections
			.synchronizedSet(new HashSet<String>());
	private static final Set<String> queuedStationDays = Collections
			.synchronizedSet(new HashSet<String>());

	private void retrieveProgramSchedule(Station station, Date date) {

		if (station == null || date == null) {
			return;
		}

		String stationKey = station.getId() + ":" + TimeUtils.getOnlyDate(date);

		if (!stationDays.contains(stationKey)) {

			// A null result still marks the day as done below, so a source with no data is not
			// requested again.
			List<Schedule> schedules = getRemoteSchedules(station, date);
			if (schedules != null) {
				Date lastStart = null;
				Date lastEnd = null;
				ProgramKey lastProgramKey = null;
				String lastTitle = null;
				String lastUrl = null;
				Integer lastMin = null;

				// Walks the schedules in order and keeps the most recent long program in the last*
				// variables. That program's map entry is rewritten as later schedules cut it short
				// or replace it.
				for (Schedule schedule : schedules) {

					Date normStart;
					Date startC = TimeUtils.toDate(schedule.getStartTime(),
							date, false);
					Date endC = TimeUtils.toDate(schedule.getEndTime(), date,
							true);
					// Negative when the end parses before the start; that case is logged below.
					int min = (int) ((endC.getTime() - startC.getTime()) / (60 * 1000));
					// Only programs longer than 15 minutes get their own entry. For example, 9:58
					// to 11:02 is 64 minutes, which normalizes to 10:00 and 11:00 with normMin 60.
					if (min > 15) {
						normStart = TimeUtils.normalizeDate(startC);
						Date normEnd = TimeUtils.normalizeDate(endC);
						int normMin = (int) ((normEnd.getTime() - normStart.getTime()) / (60 * 1000));

						ProgramKey key = new ProgramKey(station.getId(), normStart);

						if (lastStart != null) {
							if (normStart.before(lastEnd)) {
								LogUtils.d(TAG, "Found overlap: " + lastTitle + " " + lastStart
										+ " " + lastEnd + " "
										+ getProgramScheduleTitle(schedule) + " "
										+ normStart + " " + normEnd);

								// The previous program started earlier, so its entry is rewritten
								// with a length that ends at the new start.
								if (normStart.after(lastStart)) {
									int cmin = TimeUtils.getRangeInMinutes(
											lastStart, normStart);
									programs.put(lastProgramKey,
											new ProgramSchedule(station.getId(),
													lastTitle, cmin, date, lastUrl));
								}

								// The new program lies inside the previous one. It is stored as
								// its own entry, and the rest of the previous program is re-keyed
								// at the new end with the length from there to the previous end.
								// Setting normStart to normEnd makes the next lastStart equal to
								// that end.
								if (normEnd.before(lastEnd)) {
									int cmin = normMin;
									programs.put(
											key,
											new ProgramSchedule(station.getId(),
													getProgramScheduleTitle(schedule),
													cmin, date, getProgramScheduleUrl(schedule)));
									lastProgramKey = new ProgramKey(station.getId(),
											normEnd);
									lastMin = TimeUtils.getRangeInMinutes(normEnd, lastEnd);
									normStart = normEnd;
								} else {
									lastTitle = getProgramScheduleTitle(schedule);
									lastUrl = getProgramScheduleUrl(schedule);
									lastMin = normMin;
									lastProgramKey = key;
									lastEnd = normEnd;
								}

							} else {
								// No overlap: the previous program is written with its full
								// length, and then the new program takes its place.
								programs.put(lastProgramKey, new ProgramSchedule(
										station.getId(), lastTitle, lastMin, date, lastUrl));

								lastTitle = getProgramScheduleTitle(schedule);
								lastUrl = getProgramScheduleUrl(schedule);
								lastMin = normMin;
								lastProgramKey = key;
								lastStart = normStart;
								lastEnd = normEnd;
							}

						} else {
							lastTitle = getProgramScheduleTitle(schedule);
							lastUrl = getProgramScheduleUrl(schedule);
							lastMin = normMin;
							lastProgramKey = key;
							lastStart = normStart;
							lastEnd = normEnd;
						}
					} else {
						// programs of 15 minutes or less are not tracked on their own
						normStart = lastStart;
					}

					// Each iteration rewrites the current previous program, so the last program of
					// the day is stored even though no later schedule flushes it.
					if (lastProgramKey != null) {
						programs.put(lastProgramKey, new ProgramSchedule(station
								.getId(), lastTitle, lastMin, date, lastUrl));
					}

					if (min < 0) {
						LogUtils.e(TAG, "Date parsed incorrectly. Station="
								+ station.getId() + "; Program="
								+ getProgramScheduleTitle(schedule) + "; Date="
								+ date);
						LogUtils.e(TAG, "Original Start: " + schedule.getStartTime());
						LogUtils.e(TAG, "Parsed Start: " + startC);
						LogUtils.e(TAG, "Original End: " + schedule.getEndTime());
						LogUtils.e(TAG, "Parsed End: " + endC);
					}

					lastStart = normStart;
				}

			}
			// Reached only when no exception occurred; after an exception the day stays unmarked,
			// so a later call can queue it again.
			stationDays.add(stationKey);
		}
	}

	public ProgramSchedule getProgramSchedule(final Station station, Date time) {
		// Both the day key and the ProgramKey use this shifted station-local time, the same form
		// retrieveProgramSchedule builds its keys from.
		time = TimeUtils.getLocalTime(time, station.getTimeZone());
		final Date dt = time;

		final String stationDay = station.getId() + ":" + TimeUtils.getOnlyDate(dt);

		ProgramKey key = new ProgramKey(station.getId(), dt);

		ProgramSchedule schedule = programs.get(key);
		if (schedule == null && !stationDays.contains(stationDay)) {
			// The queued set stops duplicate jobs for a day while one is pending. The entry is
			// removed on both success and failure, so a failed day can be queued again.
			if (!queuedStationDays.contains(stationDay)) {
				queuedStationDays.add(stationDay);
				BackgroundService.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						try {
							retrieveProgramSchedule(station, dt);
							queuedStationDays.remove(stationDay);
						} catch (Exception e) {
							queuedStationDays.remove(stationDay);
						}

					}
				});
			}
			// Placeholder "..." with length 1 while the day loads; length 0 when the day is loaded
			// but no program starts at exactly this time.
			return new ProgramSchedule(station.getId(), "...", 1, dt, "");

		} else if (schedule == null && stationDays.contains(stationDay)) {

			return new ProgramSchedule(station.getId(), "...", 0, dt, "");
		} else {

			return schedule;
		}

	}

	private String getProgramScheduleTitle(Schedule schedule) {
		ProgramSchedule ps = schedule.getProgramSchedule();
		return ps == null ? "" : ps.getTitle();
	}

	private String getProgramScheduleUrl(Schedule schedule) {
		ProgramSchedule ps = schedule.getProgramSchedule();
		return ps == null ? "" : ps.getUrl();
	}

	/**
	 * blockingGet blocks the calling thread until the response arrives. The feed whose short name
	 * matches the schedule key, ignoring case, is used, otherwise the first feed, and every
	 * listing in it is converted.
	 */
	public static List<Schedule> requestPbsSchedule(final String apiKey, final String scheduleKey, int stationId, Date date) {
		DateTime start = new DateTime(date);
		final com.calravel.pra.pbs.schedule.model.Schedule result = PbsScheduleApi.get().schedule(apiKey, scheduleKey, start).blockingGet();
		return Stream.of(result.feeds)
				.filter(f -> Strings.equalsIgnoreCase(f.short_name, scheduleKey)).findFirst()
				.or(() -> Stream.of(result.feeds).findFirst())
				.map(feed -> Stream.of(feed.listings)
						.map(listing -> convertToRbmSchedule(stationId, listing, date, start))
						.toList())
				.orElseGet(() -> {
					Log.w(TAG, "Can't find schedules");
					return Collections.emptyList();
				});
	}

	/**
	 * Starts at the listing's "HHmm" time on start's calendar day and ends after the listing's
	 * minutes. Both are written as 12-hour strings that TimeUtils.toDate can read back. For
	 * example, "1330" with 45 minutes gives "01:30:00 PM" and "02:15:00 PM".
	 */
	public static Schedule convertToRbmSchedule(int stationId, Listing listing, Date date, DateTime start) {
		// Start time format example: 1330, 0445
		final String _start = listing.start_time;
		final int hour = Integer.parseInt(_start.substring(0, 2));
		final int minute = Integer.parseInt(_start.substring(2, 4));
		final int duration = listing.minutes;
		DateTime startTime = new DateTime(start.getYear(),
				start.getMonthOfYear(), start.getDayOfMonth(),
				hour, minute);
		DateTime endTime = startTime.plusMinutes(duration);
		Schedule rbmSchedule = new Schedule();
		rbmSchedule.setStationId(stationId);
		rbmSchedule.setDay(date);
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
		rbmSchedule.setStartTime(dateFormat.format(startTime.toDate()));
		rbmSchedule.setEndTime(dateFormat.format(endTime.toDate()));
		rbmSchedule.setProgramId(listing.program_id);

		ProgramSchedule program = new ProgramSchedule();
		program.setTitle(listing.title);
		program.setId(listing.program_id);
		rbmSchedule.setProgramSchedule(program);
		return rbmSchedule;
	}
}
