package com.pb.spectrum.api.scheduling;

/* Stand-in for the host platform's API: an in-memory timer that fires callback beans of the Spring context. */

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Fires the named ScheduleCallback bean at the condition's start date (now if it is past or
 * missing), then repeatCount more times (-1: forever) every repeatInterval milliseconds. The
 * payload is a serialized copy taken at registration. Schedules live only in memory.
 */
public class LocalScheduleManager implements ProductScheduleManager, ApplicationContextAware {

    private final Log log = LogFactory.getLog(getClass());
    private final Map<String, Firing> schedules = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "schedule-timer");
        thread.setDaemon(true);
        return thread;
    });
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public String scheduleCallback(String beanName, ScheduleCondition condition, Serializable payload) throws ScheduleException {
        if (!applicationContext.containsBean(beanName)) {
            throw new ScheduleException("No callback bean named " + beanName);
        }
        if (condition.getRepeatCount() != 0 && condition.getRepeatInterval() <= 0) {
            throw new ScheduleException("A repeating schedule needs a positive repeat interval");
        }
        String id = UUID.randomUUID().toString();
        Date start = condition.getStartDate();
        Firing firing = new Firing(id, beanName, SerializationUtils.clone(payload), condition.getRepeatCount(),
                condition.getRepeatInterval(), Math.max(start == null ? 0 : start.getTime(), System.currentTimeMillis()));
        schedules.put(id, firing);
        firing.schedule();
        return id;
    }

    @Override
    public void deleteScheduledCallback(String scheduleId) {
        Firing firing = schedules.remove(scheduleId);
        if (firing != null) {
            firing.cancel();
        }
    }

    @Override
    public Date getNextFireTime(String scheduleId) throws ScheduleException {
        Firing firing = schedules.get(scheduleId);
        if (firing == null) {
            throw new ScheduleException("No firing left for schedule " + scheduleId);
        }
        return new Date(firing.next);
    }

    public void destroy() {
        timer.shutdownNow();
    }

    /** One registered schedule; it plans its next firing before calling the bean. */
    private class Firing implements Runnable {

        private final String id;
        private final String beanName;
        private final Serializable payload;
        private final long interval;
        /** Firings left after the planned one; negative: forever. */
        private int remaining;
        private volatile long next;
        private Future<?> future;

        Firing(String id, String beanName, Serializable payload, int remaining, long interval, long next) {
            this.id = id;
            this.beanName = beanName;
            this.payload = payload;
            this.remaining = remaining;
            this.interval = interval;
            this.next = next;
        }

        synchronized void schedule() {
            future = timer.schedule(this, next - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            future.cancel(false);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (schedules.get(id) != this) {
                    return;
                }
                if (remaining == 0) {
                    schedules.remove(id);
                } else {
                    if (remaining > 0) {
                        remaining--;
                    }
                    next += interval;
                    schedule();
                }
            }
            try {
                ((ScheduleCallback) applicationContext.getBean(beanName)).callback(payload);
            } catch (RuntimeException e) {
                log.error("Scheduled callback " + beanName + " failed for schedule " + id, e);
            }
        }
    }
}
