package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.ConcurrentHashMap;

public final class SparseExecutor {

    /**
     * Ids are never removed, so the map grows with every distinct id passed in.
     */
    private final ConcurrentHashMap<Object, Long> lastExecutionTimes = new ConcurrentHashMap<Object, Long>();

    /**
     * Constructor.
     *
     */
    public SparseExecutor() {}

    /**
     * execute the task using the task itself as the identity of interval checking.
     *
     * @param task identity
     * @param interval
     */
    public boolean execute(Runnable task, long interval) {
        return this.execute(task, task, interval);
    }

    /**
     * @param id identity
     * @param task
     * @param interval
     * @return whether the task was executed
     */
    public boolean execute(Object id, Runnable task, long interval) {
        long now = System.currentTimeMillis();

        Long lastExecutionTime = this.lastExecutionTimes.get(id);
        // Calls within interval milliseconds of the last run for the same id are dropped. For
        // example, with interval 1000, calls at 0, 500 and 1200 run at 0 and 1200.
        if ((lastExecutionTime != null) && ((now - lastExecutionTime) < interval)) {
            return false;
        } else {
            boolean executed = false;
            if (lastExecutionTime == null) {
                // putIfAbsent and replace act as compare-and-set, so of several threads racing on
                // the same id only one runs the task. The time is recorded before the run, so a
                // task that throws still counts as run.
                if (this.lastExecutionTimes.putIfAbsent(id, now) == null) {
                    executed = true;
                    task.run();
                }
            } else {
                if (this.lastExecutionTimes.replace(id, lastExecutionTime, now)) {
                    executed = true;
                    task.run();
                }
            }

            return executed;
        }
    }
}
