package jp.syvevik.adv.common.utils.scheduling.basic;

/**
 * <p> The listener interface for receiving scheduling on an object events.
 * The class that is interested in processing a scheduling event implements this interface,
 * and receives the scheduled event.
 *
 */
public interface SchedulerListener {

    /**
     * 計画成功実施。
     * @param name プロシジャ名
     * @param target 実行プロシジャ
     * @param uncaught 実行プロシジャ未備
     */
    void onScheduled(String name, Runnable target, Throwable uncaught);

    /**
     * 計画完了。
     * @param name プロシジャ名
     * @param target 実行プロシジャ
     * @param uncaught 実行プロシジャ未備
     */
    void onCompleted(String name, Runnable target, Throwable uncaught);
}
