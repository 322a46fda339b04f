package jp.syvevik.adv.common.utils.lifecycle;

/**
 * Lifecycle を管理するリスナ
 */
public interface LifecycleListener {

    /**
     * {@link Lifecycle#start()} メソッド完了タイミングに呼び出し
     *
     * @param lifecycle Lifecycle component
     */
    void onStart(Lifecycle lifecycle);

    /**
     * {@link Lifecycle#stop()} メソッド完了タイミングに呼び出し
     *
     * @param lifecycle Lifecycle component
     */
    void onStop(Lifecycle lifecycle);

}
