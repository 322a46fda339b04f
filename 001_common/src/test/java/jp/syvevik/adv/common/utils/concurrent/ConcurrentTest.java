/*
 * Checks the concurrency and scheduling helpers with real threads, latches, sleeps and polling.
 * The tests cover ExclusiveExecutor's sharing of one call per key, the error logging of
 * DefaultTaskExecutor and XExecutors pools. They also cover ExecutorScheduler's task names across
 * a failed schedule and a restart, and the error log of QuartzJobCronTrigger under a real Quartz
 * scheduler. Log output is checked through LogCapture, which each test closes before asserting on
 * what it caught.
 */
package jp.syvevik.adv.common.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.LogCapture;
import jp.syvevik.adv.common.spring.utils.DefaultTaskExecutor;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutors;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingException;
import jp.syvevik.adv.common.utils.scheduling.basic.impl.ExecutorScheduler;
import jp.syvevik.adv.common.utils.scheduling.quartz.QuartzJobCronTrigger;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/** Executors and futures, and scheduling. */
public class ConcurrentTest {

    @Test
    public void exclusiveExecutorRunsOneCallPerKeyAndSharesItsResult() throws Exception {
        // While a call for key k runs, a second execute with the same key must not start the
        // callable again but receive the same result.
        final ExclusiveExecutor<Integer> exclusive = new ExclusiveExecutor<Integer>();
        final AtomicInteger calls = new AtomicInteger();
        // inside makes sure the first call is running before the second is submitted; release
        // keeps it running, and the 100 ms sleep gives the second call time to reach execute for
        // the same key. The pool has two threads so both calls can wait at once.
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Callable<Integer> slow = new Callable<Integer>() {
            public Integer call() throws Exception {
                calls.incrementAndGet();
                inside.countDown();
                release.await();
                return 42;
            }
        };
        Future<Integer> first = pool.submit(() -> exclusive.execute("k", slow));
        inside.await();
        Future<Integer> second = pool.submit(() -> exclusive.execute("k", slow));
        Thread.sleep(100);
        release.countDown();
        assertEquals(Integer.valueOf(42), first.get());
        assertEquals(Integer.valueOf(42), second.get());
        // One invocation served both callers.
        assertEquals(1, calls.get());
        // the key is free again, and a failure reaches the caller as itself
        try {
            exclusive.execute("k", () -> {
                throw new IllegalStateException("boom");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        pool.shutdown();
    }

    @Test
    public void taskExecutorReportsFailedTasksOnly() throws Exception {
        // LogCapture collects what DefaultTaskExecutor logs; it is closed before the assertions
        // read it.
        LogCapture log = new LogCapture(DefaultTaskExecutor.class);
        DefaultTaskExecutor executor = new DefaultTaskExecutor();
        executor.setBeanName("tasks");
        // The Spring lifecycle order is kept: bean name, then afterPropertiesSet, before any task
        // runs, and destroy at the end.
        executor.afterPropertiesSet();
        final CountDownLatch done = new CountDownLatch(2);
        executor.execute(done::countDown);
        executor.execute(() -> {
            // The latch counts down before the throw, so it does not wait for the failure to be
            // logged; the 200 ms sleep after it gives the executor time to do so. Exactly one
            // error is expected because the first task succeeds.
            done.countDown();
            throw new IllegalStateException("boom");
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        executor.destroy();
        log.close();
        assertEquals(1, log.errors().size());
        assertTrue(log.errors().get(0).startsWith("failed to execute task"));
    }

    @Test
    public void xExecutorRunsAPlainRunnable() throws Exception {
        // A named pool with one thread; execute must accept a plain Runnable.
        XExecutorService executor = XExecutors.newFixedThreadPool("plain", 1);
        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.shutdown();
    }

    @Test
    public void executorSchedulerRunsTasksAndTakesTheirNamesAgainAfterARestart() throws Exception {
        ExecutorScheduler scheduler = new ExecutorScheduler(1);
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        scheduler.start();
        // a schedule that fails frees its name for the next try
        try {
            // A period of 0 is refused with SchedulingException.
            scheduler.scheduleAtFixedRate("tick", () -> runs.add("tick"), 0, 0);
            fail();
        } catch (SchedulingException expected) {
        }
        scheduler.scheduleAtFixedRate("tick", () -> runs.add("tick"), 0, 20);
        // With no delay and a 20 ms period, 150 ms allows several runs; asking for at least 2
        // leaves room for slow machines.
        Thread.sleep(150);
        assertTrue(runs.size() >= 2);
        scheduler.stop();
        // After stop and start the name tick can be scheduled again, so stopping must release the
        // names of earlier tasks.
        scheduler.start();
        scheduler.schedule("tick", () -> runs.add("again"), 0);
        Thread.sleep(150);
        scheduler.stop();
        assertTrue(runs.contains("again"));
    }

    public static class FailingJob implements Job {
        public void execute(JobExecutionContext context) {
            // Always fails, so each firing of the trigger must reach its error log.
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void quartzTriggerRunsItsJobAndNamesItWhenItFails() throws Exception {
        LogCapture log = new LogCapture(QuartzJobCronTrigger.class);
        QuartzJobCronTrigger trigger = new QuartzJobCronTrigger();
        trigger.setBeanName("nightly");
        // A Quartz cron expression with a seconds field: fire every second.
        trigger.setCronExpression("* * * * * ?");
        trigger.setJob(new FailingJob());
        trigger.afterPropertiesSet();

        java.util.Properties p = new java.util.Properties();
        // Configured in memory with one worker thread; skipUpdateCheck keeps Quartz from checking
        // online for updates at start.
        p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty("org.quartz.threadPool.threadCount", "1");
        p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        Scheduler quartz = new StdSchedulerFactory(p).getScheduler();
        // The trigger is itself the Quartz trigger and supplies the job detail for its job.
        quartz.scheduleJob(trigger.getJobDetail(), trigger);
        quartz.start();
        // Polls every 100 ms, at most 50 times (5 s), until an error has been logged.
        for (int i = 0; i < 50 && log.errors().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // shutdown(true) waits for running jobs to finish, so no job is still logging when the
        // capture closes.
        quartz.shutdown(true);
        log.close();
        // The message must carry the bean name given to setBeanName.
        assertEquals("failed to launch job: nightly", log.errors().get(0));
    }
}
