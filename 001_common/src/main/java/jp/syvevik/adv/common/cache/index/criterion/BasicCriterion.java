package jp.syvevik.adv.common.cache.index.criterion;

import java.util.List;

/**
 * 基本クライテリオンインターフェイス 
 * 
 * 等しい条件で検索するクライテリオン。
 */
public interface BasicCriterion extends Criterion {

    /**
     * @return 検索条件リスト
     */
    List<Object> getConditions();
}
