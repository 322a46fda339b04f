/*
 * Pauses the current thread for tests, so callers need not handle InterruptedException; an
 * interruption becomes a JUnit failure instead.
 */
package jp.syvevik.adv.common.testing.junit;

import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;

import org.junit.Assert;

/**
 * JUnitユーティリティクラス。<br/>
 * 
 */
public final class JUnitUtils {

    /**
     * スレッドを指定ミリ秒間停止させる。<br/>
     * 
     * @param millis スレッドの停止時間(ミリ秒間)
     */
    public static void delay(long millis) {
        try {
            ConcurrentUtils.delay(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which catching the exception cleared, so code further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            Assert.fail("failed to delay(" + millis + "), "
                    + "detail: current thread[" + Thread.currentThread().getName() + "] was interrupted");
        }
    }
}
