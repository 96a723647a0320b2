/*
 * Runs at most one repeating task per TaskType on a shared pool of two threads, with delay and
 * period counted in seconds. Scheduling a type first cancels that type's earlier task, and a pool
 * that has been shut down is replaced when the next task is scheduled. Cancelled tasks are dropped
 * from the map, so stopTask and stopAllTasks only act on live entries.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FixedSchedulerService {

    public enum TaskType {
        AUTHENTICATION_RETRY,
        USER_ATTRIBUTE_UPDATE
    };

    /**
     * Holds the latest future for each task type; a type with no running task has no entry.
     */
    private Map<TaskType, ScheduledFuture> scheduledFutures;
    private ScheduledExecutorService executorService;

    public FixedSchedulerService() {
        executorService = Executors.newScheduledThreadPool(2);
        scheduledFutures = new HashMap<>();
    }

    public void shutDown(){
        // After shutdownNow the executor rejects new tasks, so scheduleAtFixedRate starts a new one.
        // The task map is left as it is.
        executorService.shutdownNow();
    }

    public void stopAllTasks() {
        // cancel(true) also interrupts a run that is in progress at that moment.
        for(ScheduledFuture st : scheduledFutures.values()) {
            st.cancel(true);
        }
        // Cleared so a later stopTask finds nothing to cancel.
        scheduledFutures.clear();
    }

    public void stopTask(TaskType taskType) {
        if(scheduledFutures.containsKey(taskType)){
            scheduledFutures.get(taskType).cancel(true);
            scheduledFutures.remove(taskType);
        }
    }

    public void scheduleAtFixedRate(TaskType taskType, Runnable runnable, long initialDelay, long period){
        // Cancelling first keeps one task per type; scheduling the same type twice replaces the
        // first task instead of running both.
        stopTask(taskType);
        if (executorService.isShutdown()) {
            executorService = Executors.newScheduledThreadPool(2);
        }
        ScheduledFuture future = executorService.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.SECONDS);
        scheduledFutures.put(taskType, future);
    }

}
