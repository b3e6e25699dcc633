/*
 * Keeps reminders for upcoming programs, each set to fire ten minutes before a listing starts, and
 * posts a notification when one fires. The set lives in memory in mAlarms and is mirrored to a
 * private serialized file. The constructor loads that file and drops reminders whose time has
 * passed. Enabling or disabling a reminder schedules or cancels a Signal with the AlarmManager,
 * updates the set and rewrites the file. Fired signals arrive through the subscription made in the
 * constructor and are turned into notifications.
 */
package com.calravel.pra.pbs.schedule.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.io.Closeables;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pma.alarm.app.AlarmManager;
import com.calravel.pma.alarm.app.Signal;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.player.NotificationHelper;
import com.calravel.rbm.data.Station;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.threeten.bp.Instant;

public class ProgramAlarmManager {

    private final static String TAG = ProgramAlarmManager.class.getSimpleName();
    private static final String ALARMS_FILE_NAME = "alarms";
    private static final String PROGRAM_TITLE = "program_title";
    private static final String STATION_NAME = "station_name";
    /**
     * Lead time in minutes: the reminder time is the listing start minus this value, and listings
     * that start sooner than this from now are refused.
     */
    private final static int TIME_TO_ALARM_MINUTES = 10;

    /**
     * Reminder set, read by hasAlarm and written to disk after each change. AlarmNotification
     * equality covers title, time and station.
     */
    private final Set<AlarmNotification> mAlarms = new HashSet<>();
    private final Context context;
    private final AlarmManager alarmManager;

    public ProgramAlarmManager(@NonNull final Context context, @NonNull final AlarmManager alarmManager) {
        this.context = context;
        // Loading the file here only touches mAlarms and the file, so it can run before
        // alarmManager is assigned.
        initAlarms();
        this.alarmManager = alarmManager;
        // Every signal this AlarmManager delivers is handled as a program reminder. Each carries
        // the title and station parameters set in createSignal.
        this.alarmManager.receivedSignals().subscribe(this::handlePbsScheduleAlarm);
    }

    private void initAlarms() {
        if (!getFile().exists()) {
            return;
        }
        Set<AlarmNotification> alarms = readFromFile();
        // Keeps only reminders whose time is still after now, so reminders that came due while
        // nothing was running are dropped.
        Collection<AlarmNotification> actualAlarms = Collections2.filter(alarms, AlarmNotification::isActual);
        mAlarms.clear();
        mAlarms.addAll(actualAlarms);
        if (!actualAlarms.equals(alarms)) {
            // Rewrites the file so it holds the filtered set.
            updateFile();
        }
    }

    /**
     * The set is written to a temporary file that then replaces the old one, so a failed write is
     * logged and leaves the previous file in place, with the set kept only in memory.
     */
    private void updateFile() {
        File tempFile = context.getFileStreamPath(ALARMS_FILE_NAME + ".tmp");
        try {
            serialize((Serializable) mAlarms, context.openFileOutput(tempFile.getName(), Context.MODE_PRIVATE));
            if (!tempFile.renameTo(getFile())) {
                tempFile.delete();
            }
        } catch (FileNotFoundException | IllegalStateException e) {
            Log.w(TAG, "Alarms could not be saved.", e);
            tempFile.delete();
        }
    }

    @NonNull
    private Set<AlarmNotification> readFromFile() {
        try {
            return deserialize(context.openFileInput(ALARMS_FILE_NAME));
        } catch (FileNotFoundException ignore) {
            // No saved file is treated as no reminders.
            return Collections.emptySet();
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "File corrupted or outdated.", e);
            // An unreadable file is deleted so the same failure does not repeat on the next start.
            getFile().delete();
            return Collections.emptySet();
        }
    }

    /**
     * Writes the object and closes the stream a second time, ignoring any error from that close. A
     * write failure is rethrown as IllegalStateException, which updateFile catches.
     */
    private static void serialize(final Serializable object, final FileOutputStream fileOutput) {
        IOException failure = null;
        try (ObjectOutput out = new ObjectOutputStream(fileOutput)) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            failure = e;
        }
        try {
            com.google.common.io.Closeables.close(fileOutput, true);
        } catch (IOException ignore) {
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
    }

    private static <T> T deserialize(final FileInputStream stream) throws IOException, ClassNotFoundException {
        try (final ObjectInputStream objectInputStream = new ObjectInputStream(stream)) {
            // Unchecked cast: the caller's expected type is assumed to match what was written.
            return (T) objectInputStream.readObject();
        } finally {
            Closeables.closeQuietly(stream);
        }
    }

    private File getFile() {
        return context.getFileStreamPath(ALARMS_FILE_NAME);
    }

    /**
     * Schedules a signal for each stored reminder without changing the set or the file.
     */
    public void setAllAlarms() {
        for (AlarmNotification alarmNotification : mAlarms) {
            setAlarm(alarmNotification);
        }
    }

    /**
     * Builds the same key that setAlarmEnabled would store, using the current station name. For a
     * listing at 20:00 it looks for a reminder at 19:50, and it matches only if the station name
     * is the same too.
     */
    public boolean hasAlarm(Listing listing) {
        AlarmNotification programAlarm = new AlarmNotification(listing.title, listing.dateTime.minusMinutes(TIME_TO_ALARM_MINUTES), getStationName());
        return mAlarms.contains(programAlarm);
    }

    /**
     * Returns false when nothing changed. That happens for a null listing, or a listing starting
     * less than ten minutes from now. At 19:55 a 20:00 listing is refused because the cut-off is
     * 20:05, and its reminder time would already be past.
     */
    public boolean setAlarmEnabled(Listing listing, boolean enabled) {
        if (listing == null) {
            return false;
        }

        DateTime futureTime = DateTime.now().plusMinutes(TIME_TO_ALARM_MINUTES);
        if (listing.dateTime.isBefore(futureTime)) {
            return false;
        }

        AlarmNotification programAlarm = new AlarmNotification(listing.title, listing.dateTime.minusMinutes(TIME_TO_ALARM_MINUTES), getStationName());

        if (enabled) {
            enableAlarm(programAlarm);
        } else {
            disableAlarm(programAlarm);
        }

        return true;
    }

    /**
     * Uses the station now loaded in the audio service, or the primary station if none is loaded.
     */
    private String getStationName() {
        Station station = App.getAudioService().getStation();
        if (station == null) {
            station = App.ctx().model().getPrimaryStation();
        }
        return station.getName();
    }

    /**
     * Schedules first, then records the reminder and saves the file.
     */
    public void enableAlarm(AlarmNotification alarm) {
        setAlarm(alarm);
        mAlarms.add(alarm);
        updateFile();
    }

    public void disableAlarm(AlarmNotification alarm) {
        cancelAlarm(alarm);
        mAlarms.remove(alarm);
        updateFile();
    }

    private void setAlarm(AlarmNotification alarm) {
        long millis = alarm.dateTime.getMillis();
        createSignal(alarm).schedule(Instant.ofEpochMilli(millis));
    }

    /**
     * The signal to cancel is rebuilt with the same title and station parameters used when it was
     * scheduled.
     */
    private void cancelAlarm(AlarmNotification alarm) {
        createSignal(alarm).cancel();
    }

    private Signal createSignal(AlarmNotification alarm) {
        return alarmManager.createSignal()
            .putParam(PROGRAM_TITLE, alarm.title)
            .putParam(STATION_NAME, alarm.station);
    }

    /**
     * Opens the app on tap in a fresh task. A missing title or station parameter throws, and an
     * empty station name is replaced by the primary station's name.
     */
    private void handlePbsScheduleAlarm(Signal signal) {
        Intent notifyIntent = new Intent(context, InitialActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = signal.getParam(PROGRAM_TITLE).orElseThrow();
        String messageStation = signal.getParam(STATION_NAME).orElseThrow();
        if (!LangUtils.isNotEmpty(messageStation)) {
            messageStation = App.ctx().model().getPrimaryStation().getName();
        }

        String CHANNEL_ID = "CHANNEL_ID";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NotificationHelper.getAppIconId())
            .setContentTitle(title)
            .setContentText(context.getString(R.string.program_starts_now, messageStation))
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
            .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel with an id that
        // already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, Res.str(R.string.alarm), importance);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.build();
        // Overrides the defaults set on the builder with all default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;
        // The signal's hash is used as the notification id, so each signal posts its own
        // notification. Cancelling the signal afterwards ends it once it has been shown.
        notificationManager.notify(signal.hashCode(), notification);
        signal.cancel();
    }

    /**
     * One saved reminder: program title, reminder time (start minus lead time) and station name.
     * Instances are serialized as part of the set file.
     */
    public static class AlarmNotification implements Serializable {

        public final String title;
        public final DateTime dateTime;
        public final String station;

        private AlarmNotification(String title, DateTime dateTime, String station) {
            this.title = title;
            this.dateTime = dateTime;
            this.station = station;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AlarmNotification that = (AlarmNotification) o;
            return Objects.equal(title, that.title)
                && Objects.equal(dateTime, that.dateTime)
                && Objects.equal(station, that.station);
        }

        @Override
        public int hashCode() {
            // Hashes only title and time. Objects that are equal by all three fields still get the
            // same hash.
            return Objects.hashCode(title, dateTime);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("dateTime", dateTime)
                .add("stationName", station)
                .toString();
        }

        /**
         * True while the reminder time is still in the future. initAlarms uses it to drop stale
         * entries.
         */
        public static boolean isActual(AlarmNotification alarm) {
            return alarm.dateTime.isAfterNow();
        }
    }
}
