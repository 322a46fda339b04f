package jp.syvevik.adv.common.utils.generator.id;

import java.util.List;

/**
 * ID の読み込みインターフェイス
 *
 * @param <T> ID の型
 */
public interface IdLoader<T> {

    /**
     * IDを読み込む
     *
     * @return ID の一覧
     * @throws Exception 読み込み時の例外
     */
    List<T> load() throws Exception;

}
