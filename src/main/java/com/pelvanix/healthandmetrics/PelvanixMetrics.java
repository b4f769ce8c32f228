package com.pelvanix.healthandmetrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

/**
 * Metrics of the back end, held in one registry per reporter. A metric is named by its name and
 * its tags, so the same name and tags always give back the same metric.
 */
public class PelvanixMetrics {
    /**
     * The reporter whose metrics go to the monitoring service.
     */
    public static final String DD_REPORTER = "dd";

    private PelvanixMetrics() {
    }

    /**
     * The parts joined by dots, for example "databus.messageCount".
     */
    public static String createMetricName(String name, String... names) {
        return MetricRegistry.name(name, names);
    }

    /**
     * The counter of the name and tags, which are given as name, value, name, value...
     */
    public static Counter counter(String name, String reporter, String... tags) {
        return SharedMetricRegistries.getOrCreate(reporter).counter(createMetricName(name, tags));
    }

    /**
     * The histogram of the name and tags, which are given as name, value, name, value...
     */
    public static Histogram histogram(String name, String reporter, String... tags) {
        return SharedMetricRegistries.getOrCreate(reporter).histogram(createMetricName(name, tags));
    }
}
