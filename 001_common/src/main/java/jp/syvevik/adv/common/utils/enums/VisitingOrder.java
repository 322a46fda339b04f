package jp.syvevik.adv.common.utils.enums;

/**
 * ツリー構造を訪問する時の順番設計<b>
 * 
 *
 */
public enum VisitingOrder {

    /**
     * 先行順(前順)
     * 以下の順で再帰的に訪問
     * 1、根に訪問
     * 2、自分の左枝を訪問
     * 3、自分の右枝を訪問
     */
    PRE_ORDER,

    /**
     * 後行順(後順)
     * 以下の順で再帰的に訪問
     * 1、自分の左枝を訪問
     * 2、自分の右枝を訪問
     * 3、根に訪問
     */
    POST_ORDER

}
