package jp.syvevik.adv.common.cache.index.criterion;

import jp.syvevik.adv.common.utils.enums.SortingOrder;

/**
 * ソートクライテリオンインターフェイス
 *
 */
public interface OrderCriterion extends Criterion {

    /**
     * @return ソート順
     */
    SortingOrder getOrder();
}
