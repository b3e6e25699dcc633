/*
 * In-memory list storage where an object's id is its index in a backing ArrayList. Daos is a
 * static holder for storages of stations, programs and schedules per station and day.
 */
package com.calravel.refactoring.persistence.mem;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.calravel.commons.collect.Maps;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ids are positions, not stable keys: delete(int) shifts every later element down by one and so
 * changes their ids.
 */
public class MemoryStorage<T> {
	private ArrayList<T> mData = new ArrayList<T>(50);

	public Stream<T> stream() {
		return Stream.of(mData);
	}

	public List<T> list() {
		// Returns the backing list itself, so callers see the stored data directly and can change
		// it.
		return mData;
	}

	public int create(T obj) {
		mData.add(obj);
		// The new object's id is its index after the append; the first object gets 0.
		return mData.size() - 1;
	}

	public Optional<T> get(int id) {
		return isInBound(id) ? Optional.of(mData.get(id)) : Optional.empty();
	}

	/**
	 * Replaces the whole content with the stream the function returns; a function that ignores its
	 * input swaps in an entirely new list.
	 */
	public void update(Function<Stream<T>, Stream<T>> update) {
		mData = (ArrayList<T>) update.apply(stream()).toList();
	}

	public void delete(int id) {
		if(isInBound(id)){
			mData.remove(id);
		}
	}

	public void delete(Predicate<T> predicate) {
		update(stream -> stream.filterNot(predicate));
	}

	private boolean isInBound(int id) {
		return id >= 0 && id < mData.size();
	}

	/**
	 * root-container of data accessed through memory storages
	 */
	public static class Daos {
		public static final MemoryStorage<Station> stations =
				new MemoryStorage<>();

		public static final MemoryStorage<Program> programs =
				new MemoryStorage<>();

		public static final Map<Integer, Date> programViewDate =
				new HashMap<>();

		private static final Map<Integer, Map<Date, MemoryStorage<Schedule>>> schedules =
				Maps.hashMapGen(i ->
						Maps.hashMapGen(date -> new MemoryStorage<>()));

		/**
		 * Looks up the station first, then the date cut to midnight, so every time within one day
		 * reaches the same storage.
		 */
		public static MemoryStorage<Schedule> liveSchedule(int stationId, Date date){
			return schedules.get(stationId).get(removeTime(date));
		}

		/**
		 * Sets the time to the instance to midnight.
		 * @param time
		 * @return date, but at 00:00:00
		 */
		public static Date removeTime(Date time) {
			// Uses the default time zone, so midnight is local to the device.
			Calendar date = Calendar.getInstance();
			date.setTime(time);
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			return date.getTime();
		}
	}
}
