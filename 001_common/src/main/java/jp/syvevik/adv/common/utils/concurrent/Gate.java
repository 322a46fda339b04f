/*
 * Reusable gate: await blocks callers while it is closed, open releases every current waiter, and
 * close makes later callers wait again, all under the instance monitor.
 */
package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.TimeUnit;

public class Gate {

    private boolean open; // whether or not gate is open
    private long generation; // avoids spurious wakeups

    public Gate() {
        this(false);
    }

    public Gate(boolean open) {
        this.open = open;
    }

    public synchronized boolean isOpen() {
        return this.open;
    }

    public synchronized void open() {
        this.open = true;
        ++this.generation; // bump generation
        this.notifyAll(); // release all threads waiting at gate
    }

    public synchronized void close() {
        this.open = false;
    }

    public synchronized void await() throws InterruptedException {
        long arrivalGeneration = this.generation;
        // A waiter also leaves once generation changes, so an open followed at once by close still
        // releases it: arriving at generation 3, open makes it 4 and the loop exits though open is
        // false again.
        while (!this.open && arrivalGeneration == this.generation) {
            this.wait(0);
        }
    }

    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long timeToWait = unit.toMillis(timeout);
        long arrivalGeneration = this.generation;
        while (!this.open && arrivalGeneration == this.generation) {
            if (timeToWait <= 0) {
                return false;
            }

            long mark = System.currentTimeMillis();
            this.wait(timeToWait);
            // Elapsed wall time is subtracted so repeated wakeups do not stretch the total wait;
            // false comes back only after the time runs out.
            timeToWait -= (System.currentTimeMillis() - mark);
        }

        return true;
    }
}
