package com.pelvanix.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes the executors of the back end, with threads named after their user.
 */
public class PelvanixExecutors {
    private static final PelvanixExecutors INSTANCE = new PelvanixExecutors();

    public static PelvanixExecutors instance() {
        return INSTANCE;
    }

    /**
     * A scheduled executor of the given number of daemon threads, named "name-N", so that it
     * keeps no process alive.
     */
    public ScheduledExecutorService getScheduledExecutor(int threads, String name) {
        return Executors.newScheduledThreadPool(threads,
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
    }
}
