/*
 * Collects per-user, per-service byte counts in a static two-level concurrent map and periodically
 * writes each total as an INFO log entry. startTracking must run first: it creates a single-thread
 * scheduler that calls flushToLogFile at a fixed rate after a random initial delay, and optionally
 * a fixed pool that performs merges off the caller's thread. aggregateBandWidthUsage adds to the
 * map, and each flush logs every total and then subtracts what it logged. stopTracking drains the
 * pool, runs a final flush, disables tracking and then shuts the scheduler down; the interval and
 * pool size setters only take effect at the next startTracking.
 */
package com.esri.client.app.statistics;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BandWidthUsageTracker {
    /**
     * Maps user to (service to bytes not yet logged); the inner maps are concurrent too, so pool
     * merges and flush subtractions on the same service do not lose updates. Users are only
     * removed by clearAggregatedUsageData.
     */
    private static final Map<String, Map<String, Long>> usageData = new ConcurrentHashMap<>();
    private static ScheduledExecutorService scheduler;
    private static ExecutorService executorService;
    /**
     * Matched exactly against the service argument and read on every aggregate call, so changes
     * apply at once, even while running.
     */
    private static final Set<String> excludedServices = ConcurrentHashMap.newKeySet();

    private static Logger logger = LoggerFactory.getLogger("BandWidthUsageTracker", PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Volatile so that caller threads, pool threads and the scheduler all see start and stop.
     */
    private static volatile boolean trackingEnabled = false;

  // Default values for configuration. These can be overridden by setter methods
  private static int DEBUG_LOG_CODE = 8888;
  private static final int DEFAULT_SCHEDULED_INTERVAL_MINUTES = 10;
  protected static int scheduledInterval = DEFAULT_SCHEDULED_INTERVAL_MINUTES;
  private static final int DEFAULT_THREAD_POOL_SIZE = 5;
  protected static int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
  private static boolean useThreadPoolForAggregation = true;

    public static void startTracking() {
        // Repeat calls while tracking is on do nothing, so a changed interval or pool size needs a
        // stop first.
        if (!trackingEnabled) {
            trackingEnabled = true;
            scheduler = Executors.newScheduledThreadPool(1);
            if (useThreadPoolForAggregation) {
              executorService = Executors.newFixedThreadPool(threadPoolSize);
            }
            // Math.random() is in [0,1), so with the default interval of 10 this gives 1 + (0..9)
            // = 1 to 10 minutes before the first flush.
            int initialDelay = 1 + (int)(Math.random() * scheduledInterval);
            // flushToLogFile catches its own exceptions, which matters because scheduleAtFixedRate
            // cancels all later runs once a task throws.
            scheduler.scheduleAtFixedRate(BandWidthUsageTracker::flushToLogFile, initialDelay, scheduledInterval, TimeUnit.MINUTES);
            String message = String.format("BandWidthUsageTracker configured with scheduled interval %d minutes, thread pool size %d, and initial delay %d minutes", scheduledInterval, threadPoolSize, initialDelay);
            logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE, message));
            logger.log(Level.DEBUG, new BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage tracking started"));
        }
    }

    public static void aggregateBandWidthUsage(String user, String service, long bytes) {

        // Bytes reported before startTracking or after stopTracking are dropped, not buffered.
        if (!trackingEnabled || excludedServices.contains(service)) {
            return;
        }
        // Zero or negative byte counts and empty names are ignored, so totals only grow between
        // flushes.
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(service) || bytes <= 0) {
            return;
        }
        if (useThreadPoolForAggregation && executorService != null && !executorService.isShutdown()) {
            // The merge runs later on the pool. A flush can run before it, in which case the bytes
            // count toward the next interval. A pool enabled after the start (or stopped) is created
            // on the next startTracking; until then the bytes are merged directly.
            executorService.submit(() -> {
                usageData.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                    .merge(service, bytes, Long::sum);
            });
        } else { // Directly aggregate without thread pool
            usageData.computeIfAbsent(user, k -> new ConcurrentHashMap<>())
                        .merge(service, bytes, Long::sum);
        }
    }

    /**
     * Walks the live map; ConcurrentHashMap iterators are weakly consistent, so merges can
     * continue during the loop without error.
     */
    private static void flushToLogFile() {
        if (!trackingEnabled) {
            return;
        }
        logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Flushing bandwidth usage data to server log"));
        try {
            for (Map.Entry<String, Map<String, Long>> userEntry : usageData.entrySet()) {
                String user = userEntry.getKey();
                for (Map.Entry<String, Long> serviceEntry : userEntry.getValue().entrySet()) {
                    String service = serviceEntry.getKey();
                    // Snapshot of the total; the subtraction below uses this value, not whatever
                    // the map holds by then.
                    long bytes = serviceEntry.getValue();
                    // Directly craft the log entry without nested formatting calls
        final String logEntry = String.format("outBytes=%d; taskName=tile", bytes);
                    // For a total of 2048 the message is "outBytes=2048; taskName=tile", with user
                    // and service passed as separate arguments to the logger.
                    logger.log(Level.INFO, new BandWidthUsageLogCode(logEntry), "", user, service, -1.0, "");
                    // Only the logged bytes are taken off, so bytes merged meanwhile go out with the
                    // next flush. If logging throws, the totals not yet logged stay.
                    userEntry.getValue().computeIfPresent(service, (k, v) -> v == bytes ? null : v - bytes);
                }
            }
        } catch (Exception e) {
            // One failure ends this whole flush; the entries not reached keep their totals for the
            // next run.
            logger.log(Level.WARNING, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Failed to flush bandwidth usage data to log "+ e.getMessage()));
        }
    }

  /**
   * Returns the live map, not a copy, so callers that change it change what gets logged.
   */
  protected static Map<String, Map<String, Long>> getUsageData() {
      return usageData; // Expose aggregated data
  }

  // clear data for external use
  public static void clearAggregatedUsageData() {
      // Totals not yet logged are lost; merges still queued on the pool can add entries again
      // right after.
      usageData.clear();
      logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Cleared bandwidth usage data"));
  }

  /**
   * Read on every aggregate call, but the pool itself is only created inside startTracking.
   */
  public static void setUseThreadPoolForAggregation(boolean useThreadPoolForAggregation) {
      BandWidthUsageTracker.useThreadPoolForAggregation = useThreadPoolForAggregation;
  }

    public static void stopTracking() {
        logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Stopping bandwidth usage tracking..."));
        if (trackingEnabled) {
            // Queued merges finish first, so the final flush logs their bytes.
            if (executorService != null) {
                // shutdown lets already queued merges run; awaitTermination waits up to 60 seconds
                // for them.
                executorService.shutdown();
                try {
                    if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                        // Merges still queued at this point are cancelled and their bytes never
                        // reach the map.
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executorService.shutdownNow();
                }
                logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage executor stopped"));
            }
            // Must run before trackingEnabled is cleared, because flushToLogFile returns at once
            // when tracking is off.
            flushToLogFile();
            trackingEnabled = false;
            if (scheduler != null) {
                // shutdown lets a flush already in progress finish; no new scheduled runs start.
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                }
                logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage schedular stopped"));
            }
            logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Bandwidth usage tracking stopped"));
        }
    }

    // Check if tracking is enabled
    public static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

  public static void setScheduledInterval(int scheduledInterval) {
      // Zero or negative values are ignored and the previous interval stays.
      if(scheduledInterval > 0) {
        BandWidthUsageTracker.scheduledInterval = scheduledInterval;
      }
  }

  public static void setThreadPoolSize(int threadPoolSize) {
      // Zero or negative values are ignored and the previous size stays.
      if(threadPoolSize > 0) {
        BandWidthUsageTracker.threadPoolSize = threadPoolSize;
      }
  }

  public static void setExcludedServices(String servicesList) {
      logger.log(Level.DEBUG, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Setting excluded services " + servicesList));
      // Each call replaces the whole set, so null or blank input leaves nothing excluded.
      excludedServices.clear();
     if (servicesList == null || servicesList.trim().isEmpty()) {
          logger.log(Level.WARNING, new  BandWidthUsageLogCode(DEBUG_LOG_CODE, "Excluded services list is empty or null"));
          return;
      }
       // Entries are not trimmed: "a, b" yields "a" and " b", and " b" does not match a service
       // named "b".
       excludedServices.addAll(Arrays.asList(servicesList.split(",")));
  }
}
