package com.calravel.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread shared by the app for slow loading work; jobs run one after another in
 * the order given.
 */
public final class BackgroundService {

    private static final BackgroundService INSTANCE = new BackgroundService();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundService");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundService() {
    }

    public static BackgroundService getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable job) {
        mExecutor.execute(job);
    }
}
