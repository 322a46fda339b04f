package jp.syvevik.adv.common.utils.generator.id;

/**
 * ID生成器インターフェイス
 *
 * @param <T> ID の型
 */
public interface IdGenerator<T> {

    /**
     * 採番する
     *
     * @return 次のID
     */
    T nextId();

}
