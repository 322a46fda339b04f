/*
 * Static factories build three kinds of search criterion: a basic one holding a list of equality
 * conditions, an order one holding only a SortingOrder, and a ranged one holding from/to bounds,
 * their inclusiveness and a SortingOrder. Each factory wraps its arguments in a private nested
 * implementation, and its fields are final and set once in the constructor. Callers get back only
 * the Criterion marker type, so code reading a criterion must cast it to BasicCriterion,
 * OrderCriterion or RangedCriterion to get at the values. The toString methods use commons-lang
 * ToStringBuilder in short-prefix style.
 */
package jp.syvevik.adv.common.cache.index.criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.syvevik.adv.common.utils.enums.SortingOrder;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * クライテリオン
 * 
 */
public class Criteria {

    /**
     * 基本クライテリオンを作成する。
     * 
     * @param condition
     *            検索条件
     * 
     * @return 基本クライテリオン
     */
    public static Criterion basic(Object condition) {
        // A call with one non-array argument picks this overload and yields a one-element
        // conditions list. An Object[] argument instead goes to the varargs overload and is spread
        // into its elements.
        return new BasicCriterionImpl(condition);
    }

    /**
     * 基本クライテリオンを作成する。
     * 
     * @param conditions
     *            検索条件をリスト
     * 
     * @return 基本クライテリオン
     */
    public static Criterion basic(Object... conditions) {
        // The array view from Arrays.asList is copied by the constructor, so later writes to the
        // caller's array do not reach the criterion. basic() with no arguments gives an empty
        // conditions list.
        return new BasicCriterionImpl(Arrays.asList(conditions));
    }

    /**
     * ソートクライテリオンを作成する。
     * 
     * @param order
     *            ソート順
     * 
     * @return ソートクライテリオン
     */
    public static Criterion order(SortingOrder order) {
        // Carries only a sort order, with no bounds and no conditions.
        return new OrderCriterionImpl(order);
    }

    /**
     * レンジクライテリオンを作成する。
     * 
     * @param from
     *            検索条件の開始値
     * @param isFromInclusive
     *            開始値を含むか否か
     * @param order
     *            ソート順
     * 
     * @return レンジクライテリオン
     */
    public static Criterion from(Object from, boolean isFromInclusive,
            SortingOrder order) {
        // The upper end is left null with toInclusive false. For example, from(10, true, order)
        // stores from=10, fromInclusive=true, to=null, toInclusive=false.
        return new RangedCriterionImpl(from, isFromInclusive, null, false,
                order);
    }

    /**
     * レンジクライテリオンを作成する。
     * 
     * @param to
     *            検索条件の終了値
     * @param isToInclusive
     *            終了値を含むか否か
     * @param order
     *            ソート順
     * 
     * @return レンジクライテリオン
     */
    public static Criterion to(Object to, boolean isToInclusive,
            SortingOrder order) {
        // The mirror of from(): the lower end is left null with fromInclusive false.
        return new RangedCriterionImpl(null, false, to, isToInclusive, order);
    }

    /**
     * レンジクライテリオンを作成する。
     * 
     * @param from
     *            検索条件の開始値
     * @param isFromInclusive
     *            開始値を含むか否か
     * @param to
     *            検索条件の終了値
     * @param isToInclusive
     *            終了値を含むか否か
     * @param order
     *            ソート順
     * 
     * @return レンジクライテリオン
     */
    public static Criterion ranged(Object from, boolean isFromInclusive,
            Object to, boolean isToInclusive, SortingOrder order) {
        // Both bounds are stored as given, and nothing compares from with to here.
        return new RangedCriterionImpl(from, isFromInclusive, to, isToInclusive,
                order);
    }

    /**
     * 基本クライテリオン実装
     */
    private static class BasicCriterionImpl implements BasicCriterion {

        /**
         * Conditions are kept in the order they were passed.
         */
        private final List<Object> conditions;

        /**
         * @param condition
         *            検索条件
         */
        public BasicCriterionImpl(Object condition) {
            // Capacity 1 fits the single condition exactly.
            conditions = new ArrayList<Object>(1);
            conditions.add(condition);
        }

        /**
         * @param conditions
         *            検索条件リスト
         */
        public BasicCriterionImpl(List<Object> conditions) {
            // A copy into a new ArrayList, so the criterion does not share the caller's list.
            this.conditions = new ArrayList<Object>(conditions);
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Prints the short class name followed by the conditions list.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("conditions", conditions).toString();
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.syvevik.adv.common.cache.index.criterion.BasicCriterion#getConditions
         * ()
         */
        public List<Object> getConditions() {
            // Returns the internal list itself, not a copy, so changes made through it show in
            // this criterion.
            return conditions;
        }
    }

    /**
     * ソートクライテリオン 実装
     */
    private static class OrderCriterionImpl implements OrderCriterion {

        private final SortingOrder order;

        /**
         * @param order
         *            ソート順
         */
        public OrderCriterionImpl(SortingOrder order) {
            // May be null; nothing here checks it.
            this.order = order;
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("order", order).toString();
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.syvevik.adv.common.cache.index.criterion.OrderCriterion#getOrder()
         */
        public SortingOrder getOrder() {
            // The same value passed to Criteria.order.
            return order;
        }

    }

    /**
     * レンジクライテリオン 実装
     */
    private static class RangedCriterionImpl implements RangedCriterion {

        /**
         * Null when built by Criteria.to.
         */
        private final Object from;

        /**
         * Null when built by Criteria.from.
         */
        private final Object to;

        private final boolean fromInclusive;

        private final boolean toInclusive;

        private final SortingOrder order;

        /**
         * @param from
         *            開始条件
         * @param fromInclusive
         *            開始条件を含むか否か
         * @param to
         *            終了条件
         * @param toInclusive
         *            終了条件を含むか否か
         * @param order
         *            ソート順
         */
        public RangedCriterionImpl(Object from, boolean fromInclusive,
                Object to, boolean toInclusive, SortingOrder order) {
            // Values are stored exactly as passed, with no validation or normalisation.
            this.from = from;
            this.fromInclusive = fromInclusive;
            this.to = to;
            this.toInclusive = toInclusive;
            this.order = order;
        }

        /* (非 Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Lists all five fields so that open bounds show as null.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("from", from)
                    .append("fromInclusive", fromInclusive)
                    .append("to", to)
                    .append("toInclusive", toInclusive)
                    .append("order", order)
                    .toString();
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.syvevik.adv.common.cache.index.criterion.RangedCriterion#getFrom()
         */
        public Object getFrom() {
            return from;
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.syvevik.adv.common.cache.index.criterion.RangedCriterion#getTo()
         */
        public Object getTo() {
            return to;
        }

        public boolean isFromInclusive() {
            return fromInclusive;
        }

        public boolean isToInclusive() {
            return toInclusive;
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.syvevik.adv.common.cache.index.criterion.OrderCriterion#getOrder()
         */
        public SortingOrder getOrder() {
            // Every ranged criterion carries its own order, so it acts as an order criterion as
            // well.
            return order;
        }
    }
}
