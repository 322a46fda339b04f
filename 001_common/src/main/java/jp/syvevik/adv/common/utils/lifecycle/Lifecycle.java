package jp.syvevik.adv.common.utils.lifecycle;

import java.util.List;

/**
 * {@link Lifecycle} は JavaBeanインターフェイスを定義し、一定のライフサイクルイベントに対するサポートを行う。
 *
 * @see AbstractLifecycle
 * @see LifecycleUtils
 * @see LifecycleListener
 */
public interface Lifecycle {

    /**
     * このインスタンスのverbose設定を返す。
     *
     * @return verbose設定。
     */
    boolean isVerbose();

    /**
     * このインスタンスのverbose設定を設定する。
     *
     * @param verbose verbose モードを起動する（ランタイムのログを多く出力する）場合、trueを設定
     */
    void setVerbose(boolean verbose);

    /**
     * このコンポネントが現在アクティブな状態かどうかをチェックする。
     *
     * @return running 実行中のみtrueを戻す。
     */
    boolean isRunning();

    /**
     * このコンポネントを起動する。
     *
     * @throws Exception 例外発生時のスロー。
     */
    void start() throws Exception;

    /**
     * このコンポネントを停止する。
     *
     * <p>
     * {@link Lifecycle}の仕様のために、 {@link #stop(long)} のデフォルト値は {@link Long#MAX_VALUE} とする
     * </p>
     *
     * @throws Exception 例外発生時のスロー。
     */
    void stop() throws Exception;

    /**
     * このコンポネントを停止する。
     *
     * @param timeout タイムアウト（ ミリ秒 ）
     * @throws Exception 例外発生時のスロー。
     */
    void stop(long timeout) throws Exception;

    /**
     * このコンポネントが停止されるまで待機する。
     *
     * @return boolean 条件がfalseのタイムアウトを返す。
     * @throws InterruptedException 割り込まれたスレッドをこの解除のときに強制して、この待ちインタフェースが、解除される。この場合、このメソッドは終了を示す戻り値を提供しない。
     * @exception IllegalStateException サービスが'開始されていな'い状況において、このメソッドは呼び出された。
     */
    boolean awaitTermination() throws InterruptedException;

    /**
     * このコンポネントが停止されるまで、指定時間を上限として待機する。
     *
     * <p>
     * 戻り値は、タイムアウト前に停止が実際に発生したかどうかを示す。
     * </p>
     *
     * @param timeout タイムアウト。
     * @return boolean 条件がfalseのタイムアウトを返す。
     * @throws InterruptedException 割り込まれたスレッドをこの解除のときに強制して、この待ちインタフェースが、解除される。この場合、このメソッドは終了を示す戻り値を提供しない。
     * @exception IllegalStateException サービスが'開始されていな'い状況において、このメソッドは呼び出された。
     */
    boolean awaitTermination(long timeout) throws InterruptedException;

    /**
     * {@link LifecycleListener} のリストを返す。
     *
     * @return リスナリスト
     */
    List<LifecycleListener> getLifecycleListeners();

    /**
     * {@link LifecycleListener} を設定する。
     *
     * @param listener {@link LifecycleListener}
     * @return 既に追加先済みの場合、falseを返す
     */
    boolean addLifecycleListener(LifecycleListener listener);

    /**
     * {@link LifecycleListener} を削除する。
     *
     * @param listener {@link LifecycleListener}
     * @return 既に削除先済みの場合、falseを返す
     */
    boolean removeLifecycleListener(LifecycleListener listener);

}
