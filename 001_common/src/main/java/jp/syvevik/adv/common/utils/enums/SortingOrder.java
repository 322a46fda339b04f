/*
 * Names the two sort directions, ascending and descending.
 */
package jp.syvevik.adv.common.utils.enums;

public enum SortingOrder {

    /** 昇順 */
    ASC,

    /** 降順 */
    DESC

}
