package jp.syvevik.adv.common.utils.scheduling.basic;

/**
 * <p> The listener interface for receiving scheduling on an object events.
 * The class that is interested in processing a scheduling event implements this interface,
 * and implement this interface methods
 *
 */
public interface SchedulingListener {

    /**
     * 計画がユーザーにより横取りされるとき。（理想的時刻以後に計画が始まる）
     * 
     * @param name プロシジャ名
     * @param target 実行プロシジャ
     */
    void missScheduling(String name, Runnable target);

    /**
     * 計画開始時
     * 
     * @param name プロシジャ名
     * @param target 実行プロシジャ
     */
    void beforeScheduling(String name, Runnable target);

    /**
     * 計画が終了時
     * 
     * @param name プロシジャ名
     * @param target 実行プロシジャ
     * @param error 発生した例外
     */
    void afterScheduling(String name, Runnable target, Throwable error);
}
