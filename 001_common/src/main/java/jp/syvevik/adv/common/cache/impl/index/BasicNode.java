/*
 * Inner tree node that maps each child's id to the child in a sorted map, ordered by the given
 * comparator or naturally when none is given. Lookups and range queries read the map and return
 * fresh lists, so callers may change those lists freely. Removing the last child makes the node
 * ask its own parent to remove it, so empty branches are pruned upward until a node with no parent
 * is reached.
 */
package jp.syvevik.adv.common.cache.impl.index;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import jp.syvevik.adv.common.cache.index.Node;
import jp.syvevik.adv.common.utils.enums.SortingOrder;

/**
 * {@code BasicNode}は{@code Node}の基本実装
 * <p/>
 * 
 * @param <K>
 *            管理対象鍵の型
 * @param <V>
 *            管理対象値の型
 */
public class BasicNode<K, V> extends AbstractNode<K, V> {

    /**
     * Ids are compared with the map's comparator, so two ids it treats as equal share one slot and
     * addChild replaces the older child.
     */
    private final TreeMap<Object, Node<K, V>> children;

    /**
     * コンストラクタ
     * <p/>
     * 
     * @param id
     *            このノードのツリー構造における位置識別子
     * @param parent
     *            このノードの親ノード
     */
    public BasicNode(Object id, Node<K, V> parent) {
        this(id, parent, null);
    }

    /**
     * コンストラクタ
     * <p/>
     * 
     * @param id
     *            このノードのツリー構造における位置識別子
     * @param parent
     *            このノードの親ノード
     * @param nodeComparator
     *            {@code TreeMap}内部で使用する{@code Comparator}
     */
    public BasicNode(Object id, Node<K, V> parent, Comparator<Object> nodeComparator) {
        super(id, parent);
        if (nodeComparator == null) {
            this.children = new TreeMap<Object, Node<K, V>>();
        } else {
            this.children = new TreeMap<Object, Node<K, V>>(nodeComparator);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#clear()
     */
    @Override
    public void clear() {
        // Only the child references are dropped; nothing cascades to the parent, so a cleared node
        // stays in the tree.
        children.clear();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#removeChild(Object)
     */
    @Override
    public void removeChild(Object id) {
        // Example: in root -> x -> y, where y is x's only child, removing y empties x, so x asks
        // root to remove it. root has no parent, so the cascade stops there and root stays even if
        // empty.
        this.children.remove(id);
        if (this.children.size() == 0 && getParent() != null) {
            getParent().removeChild(this.getId());
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#addChild(Object, Node)
     */
    @Override
    public void addChild(Object id, Node<K, V> child) {
        children.put(id, child);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#getChild(Object)
     */
    @Override
    public Node<K, V> getChild(Object id) {
        return children.get(id);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#getChildren()
     */
    @Override
    public List<Node<K, V>> getChildren() {
        return new LinkedList<Node<K, V>>(children.values());
    }

    /**
     * {@inheritDoc}
     * <p/>
     * 
     * @see Node#getChildren(Object, boolean, Object, boolean, SortingOrder)
     */
    @Override
    public List<Node<K, V>> getChildren(Object from, boolean isFromInclusive, Object to,
            boolean isToInclusive, SortingOrder order) {

        NavigableMap<Object, Node<K, V>> map = null;
        // 範囲により、刈り込み
        if (from != null && to != null) {
            map = children.subMap(from, isFromInclusive, to, isToInclusive);
        } else if (from != null) {
            map = children.tailMap(from, isFromInclusive);
        } else if (to != null) {
            map = children.headMap(to, isToInclusive);
        } else {
            map = children;
        }

        // リストに変換
        List<Node<K, V>> r = null;
        // The list is copied from the map view, so changing it does not change the tree.
        switch (order) {
        case ASC:
            r = new LinkedList<Node<K, V>>(map.values());
            break;
        case DESC:
            r = new LinkedList<Node<K, V>>(map.descendingMap().values());
            break;
        }
        return r;
    }
}
