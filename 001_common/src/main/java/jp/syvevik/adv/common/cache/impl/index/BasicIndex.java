/*
 * Keeps a tree of nodes keyed by the id arrays an IndexBuilder derives from each key and value,
 * stores keys in leaves at depth getMaxDepth, and answers count and paged value queries against
 * that tree. add and remove build the id path, check its length and walk it with getLeaf under
 * lock(true); add creates missing nodes, while remove only follows existing ones. count and query
 * first do a loading step when a loader is set: they collect the nodes that need loading under
 * lock(true) and load them after releasing that lock. They then pick nodes level by level with
 * queryNodes under lock(false) and gather key counts or keys from the leaves beneath them. query
 * looks up values in the cache after the lock is released and applies offset and limit to the
 * values it finds.
 */
package jp.syvevik.adv.common.cache.impl.index;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.syvevik.adv.common.cache.index.IndexBuilder;
import jp.syvevik.adv.common.cache.index.Leaf;
import jp.syvevik.adv.common.cache.index.Node;
import jp.syvevik.adv.common.cache.index.criterion.BasicCriterion;
import jp.syvevik.adv.common.cache.index.criterion.Criterion;
import jp.syvevik.adv.common.cache.index.criterion.OrderCriterion;
import jp.syvevik.adv.common.cache.index.criterion.RangedCriterion;
import jp.syvevik.adv.common.utils.enums.VisitingOrder;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code BasicIndex}は、{@code IndexBuilder}が生成するインデクス識別子列から構成したインデクス構造を通して、キーの登録、削除、検索をサ
 * ポートしたインデクス実装
 * <p/>
 * 
 * @param <K>
 *            キーの型
 * @param <V>
 *            キーに対応づける値の型
 */
public class BasicIndex<K, V> extends AbstractIndex<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BasicIndex.class);

    /**
     * Top of the tree, created with no id and no parent and never replaced, so clear only empties
     * it. Because its parent is null, cascaded child removals stop here and the root stays in
     * place even when it has no children.
     */
    private final Node<K, V> root;

    /**
     * コンストラクタ
     * <p/>
     * 
     * @param name
     *            インデクスの名前
     * @param builder
     *            インデクス識別子列を生成するための{@code IndexBuilder}
     */
    public BasicIndex(String name, IndexBuilder<K, V> builder) {
        this(name, builder, false);
    }

    /**
     * コンストラクタ
     * <p/>
     * 
     * @param name
     *            インデクスの名前
     * @param builder
     *            インデクス識別子列を生成するための{@code IndexBuilder}
     * @param fair
     *            公平Lockを使用するか
     */
    public BasicIndex(String name, IndexBuilder<K, V> builder, boolean fair) {
        super(name, builder, fair);
        // Depth 0 means this node's children map is ordered by the builder's comparator for the
        // first id of each path.
        this.root = createNode(0, null, null);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see AbstractLifeCycle#doStart()
     */
    @Override
    protected void doStart() throws Exception {
        // do nothing
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see AbstractLifeCycle#doStop()
     */
    @Override
    protected void doStop() throws Exception {
        // do nothing
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Index#clear()
     */
    @Override
    public void clear() {
        lock(true);
        try {
            // Dropping the root's children removes every indexed key at once, and the root itself
            // is kept for later adds.
            this.root.clear();
        } finally {
            unlock(true);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * インデクス識別子列の生成に{@code IndexBuilder}を利用する
     * <p/>
     * 
     * @see Initializable#add(Object, Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean add(K key, V value) {

        final Object[] ids = getBuilder().build(key, value);
        // There must be exactly one id per level; the cast at the end of getLeaf relies on the
        // walk ending on the leaf created for the last id.
        if (ids == null || ids.length != getBuilder().getMaxDepth()) {
            throw new IllegalArgumentException(new StringBuilder("invalid ids: ")//
                    .append(ArrayUtils.toString(ids))//
                    .append(", expected length: ")//
                    .append(getBuilder().getMaxDepth()).toString());
        }

        boolean r = false;
        lock(true);
        try {
            Leaf<K, V> leaf = getLeaf(ids, true);
            // addKey returns false when the leaf already holds a key its comparator treats as
            // equal, so a duplicate is not stored twice.
            r = leaf.addKey(key);
        } finally {
            unlock(true);
        }
        return r;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * インデクス識別子列の生成に{@code IndexBuilder}を利用する
     * <p/>
     * 
     * @see Initializable#remove(Object, Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(K key, V value) {

        final Object[] ids = getBuilder().build(key, value);
        if (ids == null || ids.length != getBuilder().getMaxDepth()) {
            throw new IllegalArgumentException(new StringBuilder("invalid ids: ")//
                    .append(ArrayUtils.toString(ids))//
                    .append(", expected length: ")//
                    .append(getBuilder().getMaxDepth()).toString());
        }

        boolean r = false;
        lock(true);
        try {
            // With createNew false a missing path returns null and nothing is created, so removing
            // an unknown key leaves the tree untouched and returns false.
            Leaf<K, V> leaf = getLeaf(ids, false);
            if (leaf != null) {
                // If this empties the leaf, the leaf asks its parent to drop it, and any ancestor
                // left empty is pruned in turn up to the root.
                r = leaf.removeKey(key);
            }
        } finally {
            unlock(true);
        }
        if (!r) {
            // The warning is logged after the lock is released, covering both a missing path and a
            // key absent from its leaf.
            LOGGER.warn("failed to remove, index: {}, key: {}, value: {}",//
                    new Object[] { getName(), key, value });
        }
        return r;
    }

    /**
     * インデクス構造を指定した順序で訪問する
     * <p/>
     * 
     * @param visitor
     *            各{@code Node}を訪問する{@code Visitor}
     * @param order
     *            訪問順序
     */
    public void visit(Node.Visitor<K, V> visitor, VisitingOrder order) {

        if (visitor == null) {
            throw new IllegalArgumentException("invalid parameter visitor");
        }
        if (order == null) {
            throw new IllegalArgumentException("invalid parameter order");
        }
        lock(true);
        try {
            root.visit(visitor, order);
        } finally {
            unlock(true);
        }
    }

    /**
     * {@code Leaf}を生成する
     * <p/>
     * 
     * @param depth
     *            対象{@code Node}の深さ
     * @param id
     *            対象{@code Node}のインデクス識別子
     * @param parent
     *            対象{@code Node}の親{@code Node}
     * @return 生成された{@code Leaf}
     */
    private Leaf<K, V> createLeaf(int depth, Object id, Node<K, V> parent) {

        // The leaf's key set is ordered by the builder's leaf comparator; depth is accepted but
        // not used here.
        return (Leaf<K, V>) new BasicLeaf<K, V>(id, parent, getBuilder().getLeafComparator());
    }

    /**
     * {@code Node}を生成する
     * <p/>
     * 
     * @param depth
     *            対象{@code Node}の深さ
     * @param id
     *            対象{@code Node}のインデクス識別子
     * @param parent
     *            対象{@code Node}の親{@code Node}
     * @return 生成された{@code Node}
     */
    private Node<K, V> createNode(int depth, Object id, Node<K, V> parent) {

        // depth picks which level's comparator orders this node's children map; a child holding
        // ids[d] is created with depth d + 1, so its map compares ids[d + 1].
        return new BasicNode<K, V>(id, parent, getBuilder().getNodeComparator(depth));
    }

    /**
     * {@code Leaf}を取得する
     * <p/>
     * 
     * @param nodeIds
     *            インデクス識別子列
     * @param createNew
     *            必要な{@code Node}の作成を許可する場合、{@code true}
     * @return インデクス識別子列に対応づける{@code Leaf}
     */
    @SuppressWarnings("unchecked")
    private Leaf<K, V> getLeaf(Object[] nodeIds, boolean createNew) {

        // Walks one level per id, looking up ids[d] among the children of the node reached so far.
        // Example with ids {"a", "b"}, createNew true and an empty tree: depth 0 makes an inner
        // node "a" whose parent is root, depth 1 makes a leaf "b" whose parent is "a", and that
        // leaf is returned.
        Node<K, V> node = root;
        for (int depth = 0; depth < nodeIds.length; depth++) {
            Node<K, V> child = node.getChild(nodeIds[depth]);
            if (child != null) {
                node = child;
            } else {
                if (createNew) {
                    // Only the last id of the path gets a Leaf, so the final cast holds when the
                    // path length equals getMaxDepth.
                    if (depth == (nodeIds.length - 1)) {
                        child = createLeaf(depth + 1, nodeIds[depth], node);
                    } else {
                        child = createNode(depth + 1, nodeIds[depth], node);
                    }
                    node = child;
                } else {
                    return null;
                }
            }
        }
        return (Leaf<K, V>) node;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Index#count(Criterion...)
     */
    @Override
    public int count(Criterion... criteria) {

        // An empty criteria array is rejected, but null entries inside it are allowed and select
        // every child at their level.
        if (criteria == null || criteria.length == 0) {
            throw new IllegalArgumentException("invalid parameter criteria");
        }

        // ロード
        if (getLoader() != null) {
            Set<Node<K, V>> toLoad = null;
            lock(true);
            try {
                // Collecting may create placeholder nodes, so it runs under lock(true). load then
                // runs with no lock held, and the counting below takes lock(false) separately.
                toLoad = getNodesToLoad(criteria);
            } finally {
                unlock(true);
            }
            if (toLoad != null && toLoad.size() > 0) {
                load(toLoad);
            }
        }

        int r = 0;
        lock(false);
        try {
            // When fewer criteria than levels are given, the selected nodes can be inner nodes;
            // countKeys then sums the leaves beneath each of them.
            for (Node<K, V> node : queryNodes(criteria)) {
                r += countKeys(node);
            }
            return r;
        } finally {
            unlock(false);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@code IndexBuilder}が生成したインデクス構造を操作する
     * <p/>
     * 
     * @see Initializable#query(Criterion...)
     */
    @Override
    public List<V> query(Criterion... criteria) {

        // offset 0 and limit 0 return every matching value that is present in the cache.
        return query(0, 0, criteria);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@code IndexBuilder}が生成したインデクス構造を操作する
     * <p/>
     * 
     * @see Initializable#query(int, Criterion...)
     */
    @Override
    public List<V> query(int limit, Criterion... criteria) {

        // The offset is 0, so at most limit values are returned, counted from the first value
        // found.
        return query(0, limit, criteria);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@code IndexBuilder}が生成したインデクス構造を操作する
     * <p/>
     * 
     * @see Initializable#query(int, int, Criterion...)
     */
    @Override
    public List<V> query(int offset, int limit, Criterion... criteria) {

        if (criteria == null || criteria.length == 0) {
            throw new IllegalArgumentException("invalid parameter criteria");
        }

        // ロード
        if (getLoader() != null) {
            Set<Node<K, V>> toLoad = null;
            lock(true);
            try {
                toLoad = getNodesToLoad(criteria);
            } finally {
                unlock(true);
            }
            if (toLoad != null && toLoad.size() > 0) {
                load(toLoad);
            }
        }

        // Keys are collected under lock(false) in the order of the selected nodes and their
        // leaves; values are looked up only after the lock is released.
        List<K> keys = new LinkedList<K>();
        lock(false);
        try {
            for (Node<K, V> node : queryNodes(criteria)) {
                // 最大深さを超えるCriterionは、Leaf上のキーの取得順に使用する
                Criterion lc = null;
                // Example with getMaxDepth 2 and criteria {BasicCriterion("a"), null,
                // OrderCriterion(DESC)}: queryNodes returns every leaf under child "a", and the
                // third criterion makes each leaf return its keys in descending order. Entries
                // after that index are ignored, and a non-OrderCriterion at that index makes
                // queryKeys throw.
                if (criteria.length > getBuilder().getMaxDepth()) {
                    lc = criteria[getBuilder().getMaxDepth()];
                }
                keys.addAll(queryKeys(node, lc));
            }
        } finally {
            unlock(false);
        }

        // キーと値の解決処理はLockの範囲外に処理する
        int index = 0;
        List<V> values = new LinkedList<V>();
        for (Iterator<K> iter = keys.iterator(); iter.hasNext();) {
            K key = iter.next();

            // 値が見つからないキーは飛ばす
            V v = getCache().get(key);
            // Keys with no cached value are skipped and do not count towards offset/limit, so
            // paging counts only values that exist.
            if (v == null) {
                continue;
            }

            // offset/limit値による取得オブジェクトの絞り込み
            if (index >= offset) {
                // limit counts the values returned and 0 means no limit. With offset 2 and limit 3,
                // the values at positions 2, 3 and 4 are returned.
                if (limit > 0 && values.size() >= limit) {
                    break;
                }
                values.add(v);
            }
            index++;
        }

        return values;
    }

    /**
     * インデクス配下のキーの数を返す
     * <p/>
     * 
     * @param node
     *            インデクス構造のノード
     * @return キーの数
     */
    @SuppressWarnings("unchecked")
    private int countKeys(Node<K, V> node) {

        int r = 0;
        // Inner nodes recurse into every child and leaves add their key count; the check uses the
        // runtime class, so any Leaf implementation ends the descent.
        if (!Leaf.class.isAssignableFrom(node.getClass())) {
            for (Node<K, V> child : node.getChildren()) {
                r += countKeys(child);
            }
        } else {
            r += ((Leaf<K, V>) node).getKeyCount();
        }
        return r;
    }

    /**
     * インデクス配下のキーを返す
     * <p/>
     * 
     * @param node
     *            インデクス構造のノード
     * @param criterion
     *            Leafをクエリするための{@code Criterion}
     * @return キーのコレクション
     */
    @SuppressWarnings("unchecked")
    private List<K> queryKeys(Node<K, V> node, Criterion criterion) {

        // Keys are gathered depth-first in getChildren order, so within one selected node the
        // result follows its children map ordering. A null criterion gives each leaf's keys in
        // ascending comparator order.
        List<K> keys = new LinkedList<K>();
        if (!Leaf.class.isAssignableFrom(node.getClass())) {
            for (Node<K, V> child : node.getChildren()) {
                keys.addAll(queryKeys(child, criterion));
            }
        } else {
            Leaf<K, V> leaf = (Leaf<K, V>) node;
            if (criterion == null) {
                keys.addAll(leaf.getKeys());
            } else {
                if (criterion instanceof OrderCriterion) {
                    OrderCriterion oc = (OrderCriterion) criterion;
                    keys.addAll(leaf.getKeys(oc.getOrder()));
                } else {
                    // Only OrderCriterion is accepted at leaf level; this exception leaves through
                    // the caller's finally, which releases lock(false).
                    throw new IllegalArgumentException(new StringBuilder("unsupported criterion: ")//
                            .append(criterion).toString());
                }
            }
        }
        return keys;
    }

    /**
     * インデクス構造(ツリー)をクエリし、条件に該当するノード群を返す
     * <p/>
     * 
     * @param criteria
     *            クエリ条件群
     * @return ルートノードから対応するLeafまでのノード群
     */
    private List<Node<K, V>> queryNodes(Criterion... criteria) {

        // Expands a frontier one level per criterion, starting from the root. The loop stops at
        // getMaxDepth or at the end of the criteria, whichever comes first, so a trailing
        // criterion past the tree depth is left to queryKeys.
        List<Node<K, V>> nodes = new LinkedList<Node<K, V>>();

        nodes.add(root);
        for (int depth = 0; depth < getBuilder().getMaxDepth() && depth < criteria.length; depth++) {

            List<Node<K, V>> temp = nodes;
            nodes = new LinkedList<Node<K, V>>();

            for (Node<K, V> node : temp) {

                if (criteria[depth] == null) {
                    // Criterionが無ければ、全ての子を取得
                    nodes.addAll(node.getChildren());
                } else if (criteria[depth] instanceof RangedCriterion) {
                    // Criterionが範囲ならば、範囲内の子を取得
                    RangedCriterion rc = (RangedCriterion) criteria[depth];
                    // The range bounds are compared with the node's children comparator, and the
                    // children come back in the criterion's order.
                    nodes.addAll(node.getChildren(rc.getFrom(), rc.isFromInclusive(), rc.getTo(),
                            rc.isToInclusive(), rc.getOrder()));
                } else if (criteria[depth] instanceof OrderCriterion) {
                    // OrderCriterion
                    OrderCriterion oc = (OrderCriterion) criteria[depth];
                    // Null bounds leave the range open on both sides, so this selects every child,
                    // only in the requested order.
                    nodes.addAll(node.getChildren(null, true, null, true, oc.getOrder()));
                } else if (criteria[depth] instanceof BasicCriterion) {
                    // 非範囲条件
                    BasicCriterion bc = (BasicCriterion) criteria[depth];
                    // Matching children are added in the order of the conditions rather than tree
                    // order, and a condition with no child is simply skipped.
                    for (Object condition : bc.getConditions()) {
                        // 該当する子を取得する
                        Node<K, V> child = node.getChild(condition);
                        if (child != null) {
                            nodes.add(child);
                        }
                    }
                } else {
                    throw new IllegalArgumentException(new StringBuilder("assertion failed, ")//
                            .append("unsupported criterion: ")//
                            .append(criteria[depth]).toString());
                }
            }
        }
        return nodes;
    }

    /**
     * インデクス構造(ツリー)のクエリ過程でロードする必要がある{@code Node}の集合を返す
     * <p/>
     * 
     * @param criteria
     *            クエリ条件群
     * @return Node集合
     */
    private Set<Node<K, V>> getNodesToLoad(Criterion... criteria) {

        // Walks the tree with the same per-level rules as queryNodes, but descends only into
        // initialized nodes. An uninitialized node selected by a null, ranged or order criterion
        // is queued for loading, and its subtree is not walked further in this pass. The root is
        // never queued.
        Set<Node<K, V>> toLoad = new HashSet<Node<K, V>>();

        List<Node<K, V>> nodes = new LinkedList<Node<K, V>>();
        // ルートNode追加
        nodes.add(root);

        for (int depth = 0; depth < getBuilder().getMaxDepth() && depth < criteria.length; depth++) {

            List<Node<K, V>> temp = nodes;
            nodes = new LinkedList<Node<K, V>>();

            for (Node<K, V> node : temp) {

                if (criteria[depth] == null) {
                    // Criterionが無ければ、全ての子を取得
                    if (node.isInitialized()) {
                        // すべての子が初期化済み
                        nodes.addAll(node.getChildren());
                    } else {
                        // ロード対象にする
                        if (node != root) {
                            toLoad.add(node);
                        }
                    }
                } else if (criteria[depth] instanceof RangedCriterion) {
                    if (node.isInitialized()) {
                        // Criterionが範囲ならば、範囲内の子を取得
                        RangedCriterion rc = (RangedCriterion) criteria[depth];
                        nodes.addAll(node.getChildren(rc.getFrom(), rc.isFromInclusive(),//
                                rc.getTo(), rc.isToInclusive(), rc.getOrder()));
                    } else {
                        // ロード対象にする
                        if (node != root) {
                            toLoad.add(node);
                        }
                    }
                } else if (criteria[depth] instanceof OrderCriterion) {
                    if (node.isInitialized()) {
                        // OrderCriterion
                        OrderCriterion oc = (OrderCriterion) criteria[depth];
                        nodes.addAll(node.getChildren(null, true, null, true, oc.getOrder()));
                    } else {
                        // ロード対象にする
                        if (node != root) {
                            toLoad.add(node);
                        }
                    }
                } else if (criteria[depth] instanceof BasicCriterion) {
                    // 非範囲条件
                    BasicCriterion bc = (BasicCriterion) criteria[depth];
                    for (Object id : bc.getConditions()) {
                        // 該当する子を取得する
                        Node<K, V> child = node.getChild(id);
                        // For exact conditions the named child itself is checked, so only the
                        // requested branches are queued rather than their whole parent.
                        if (child != null && child.isInitialized()) {
                            nodes.add(child);
                            continue;
                        }

                        // 該当する子が見つからない、もしくは初期化されていない場合はロード対象にする
                        // (at the deepest level the placeholder is a Leaf, as getLeaf expects)
                        if (child == null) {
                            // depth + 1 equals getMaxDepth exactly when id is the last id of a
                            // path. With getMaxDepth 2, ids at depth 0 get inner nodes and ids at
                            // depth 1 get leaves.
                            child = (depth + 1 == getBuilder().getMaxDepth()) ? createLeaf(depth + 1, id, node)
                                    : createNode(depth + 1, id, node);
                        }
                        // An existing but uninitialized child is queued as well, and is not
                        // descended into in this pass.
                        toLoad.add(child);
                    }
                } else {
                    throw new IllegalArgumentException(new StringBuilder("assertion failed, ")//
                            .append("unsupported criterion: ")//
                            .append(criteria[depth]).toString());
                }
            }
        }
        // May be empty, in which case the callers skip load.
        return toLoad;
    }
}
