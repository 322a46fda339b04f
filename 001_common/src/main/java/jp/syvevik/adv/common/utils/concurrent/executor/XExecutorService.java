/*
 * The operations XExecutor adds to ExecutorService: naming, a queue to inspect, the overstock
 * threshold, the future factory and listener registration.
 */
package jp.syvevik.adv.common.utils.concurrent.executor;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import jp.syvevik.adv.common.utils.concurrent.future.RunnableFutureFactory;

public interface XExecutorService extends ExecutorService {

    String getName();

    /**
     * XExecutor meets this with the inherited ThreadPoolExecutor.getQueue, because
     * BlockingQueue<Runnable> is a subtype of BlockingQueue<?>.
     */
    BlockingQueue<?> getQueue();

    /**
     * Zero or less means no overstock notices in XExecutor.
     */
    int getOverstockThreshold();

    void setOverstockThreshold(int threshold);

    RunnableFutureFactory getRunnableFutureFactory();

    void setRunnableFutureFactory(RunnableFutureFactory factory);

    List<XExecutorListener> getExecutorListeners();

    void setExecutorListeners(List<XExecutorListener> listeners);

    boolean addExecutorListener(XExecutorListener listener);

    boolean removeExecutorListener(XExecutorListener listener);

}
