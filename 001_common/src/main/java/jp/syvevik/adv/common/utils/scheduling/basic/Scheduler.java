package jp.syvevik.adv.common.utils.scheduling.basic;

import java.util.List;
import java.util.Set;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 * 
 * 
 * 固定レートで、設定のためのプログラム。
 * 
 */
public interface Scheduler extends Lifecycle {

    /**
     * 全てプロシジャをストップ
     * 
     */
    void pauseAll();

    /**
     * 全てプロシジャをスタート
     * 
     */
    void resumeAll();

    /**
     * 指定のプロシジャをストップ
     * 
     * @param name 名前
     * @return true--成功 false--不成功
     */
    boolean pause(String name);

    /**
     * 指定のプロシジャをスタート
     * 
     * @param name 名前
     * @return true--成功 false--不成功
     */
    boolean resume(String name);

    /**
     * 現在スケジューラーにより管理されたプロシジャは「無効」状態とするかを判断
     * 
     * @param name 名前
     * @return true--無効 false--無効ではない
     */
    boolean isPaused(String name);

    /**
     * ScheduledNamesを取得
     * 
     * @return ScheduledNames Set
     */
    Set<String> getScheduledNames();

    /**
     * プロシジャが登録されるか
     * 
     * @param name 名前
     * @return true--登録された false－登録されていない
     */
    boolean isScheduled(String name);

    /**
     * SchedulingStatisticsを取得
     * 
     * @param name 名前
     * @return new SchedulingStatistics for the target.
     */
    SchedulingStatistics getStatistics(String name);

    /**
     * SchedulerListenerのなかが、取得されました。
     * 
     * @return none , return empty list.
     */
    List<SchedulerListener> getSchedulerListeners();

    /**
     * SchedulerListener追加
     * 
     * @param listener added listener.
     * @return true--成功 false--不成功
     */
    boolean addSchedulerListener(SchedulerListener listener);

    /**
     * SchedulerListener削除
     * 
     * @param listener added listener.
     * @return true--成功 false--不成功
     */
    boolean removeSchedulerListener(SchedulerListener listener);

    /**
     * SchedulingListenerのなかが、取得されました。
     * 
     * @return none , return empty list.
     */
    List<SchedulingListener> getSchedulingListeners();

    /**
     * SchedulingListener追加
     * 
     * @param listener added listener.
     * @return true--成功 false--不成功
     */
    boolean addSchedulingListener(SchedulingListener listener);

    /**
     * SchedulingListener削除
     * 
     * @param listener added listener.
     * @return true--成功 false--不成功
     */
    boolean removeSchedulingListener(SchedulingListener listener);

    /**
     * 一回きりの実行計画
     * 
     * @param name 名前
     * @param target 実行すべきプロシジャー
     * @param delay 遅滞の時間(ミリ秒)
     * 
     * @eccord 指定の時間後に、指定のプロシジャ実行
     * @exception プロシジャがスケジューラにより管理されたら、すでに計画されたエラー。
     */
    void schedule(String name, Runnable target, long delay) throws SchedulingException;

    /**
     * 周期的治療実行計画
     * 
     * @param name 名前
     * @param target 実行すべきプロシジャー
     * @param period 遅滞時間（ミリ秒）
     * @param delay 周期の時間（ミリ秒）
     * 
     * @eccord 最初の実行遅滞、定時間周期で指定のプロシジャを介護
     * @exception プロシジャがスケジューラにより管理されたら、すでに計画されたエラー。
     */
    void scheduleAtFixedRate(String name, Runnable target, long period, long delay) throws SchedulingException;

    /**
     * 周期的治療実行計画
     * 
     * @param name 名前
     * @param target 実行すべきプロシジャー
     * @param period 初回実行遅滞時間（ミリ秒）
     * @param delay 周期の時間（ミリ秒）
     * 
     * @eccord 最初の実行遅滞、定時間周期で指定のプロシジャを介護
     * @exception プロシジャがスケジューラにより管理されたら、すでに計画されたエラー。
     */
    void scheduleWithFixedDelay(String name, Runnable target, long period, long delay) throws SchedulingException;
}
