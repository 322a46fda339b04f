package jp.syvevik.adv.common.cache.index.criterion;

import jp.syvevik.adv.common.utils.enums.SortingOrder;

/**
 * レンジクライテリオンインターフェイス 
 *
 */
public interface RangedCriterion extends Criterion {

    /**
     * @return 検索条件の終了値
     */
    Object getTo();
    
    /**
     * @return 検索条件の開始値
     */
    Object getFrom();
    
    /**
     * @return 終了値を含むか否か
     */
    boolean isToInclusive();
    
    /**
     * @return 開始値を含むか否か
     */
    boolean isFromInclusive();

    /**
     * @return ソート順
     */
    SortingOrder getOrder();
}
