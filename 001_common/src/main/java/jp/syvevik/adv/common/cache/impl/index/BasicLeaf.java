/*
 * Holds the keys of one index path in a sorted set, ordered by the given comparator or by natural
 * ordering when none is given, and hands out copies in ascending or descending order. Removing
 * keys until the set is empty makes the leaf ask its parent to drop it, which can prune empty
 * ancestors. A leaf ends the tree, so child changes throw and child lookups return nothing.
 */
package jp.syvevik.adv.common.cache.impl.index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.syvevik.adv.common.cache.index.Leaf;
import jp.syvevik.adv.common.cache.index.Node;
import jp.syvevik.adv.common.utils.enums.SortingOrder;

/**
 * {@code BasicLeaf}は{@code Leaf}の基本実装
 * <p/>
 * @param <K> 管理対象鍵の型 
 * @param <V> 管理対象値の型
 */
public class BasicLeaf<K, V> extends AbstractNode<K, V> implements Leaf<K, V> {

    /**
     * Sorted and free of duplicates under the comparator; with no comparator, keys must be
     * Comparable or TreeSet rejects them when they are added.
     */
    private final TreeSet<K> keys;

    /**
     * コンストラクタ
     * <p/>
     * @param id このLeafのインデクス識別子
     * @param parent このLeafの親Node 
     */
    public BasicLeaf(Object id, Node<K, V> parent) {
        this(id, parent, null);
    }

    /**
     * コンストラクタ
     * <p/>
     * @param id このLeafのインデクス識別子
     * @param parent このLeafの親Node
     * @param comparator Comparator
     */
    public BasicLeaf(Object id, Node<K, V> parent, Comparator<K> comparator) {
        super(id, parent);

        if (comparator == null) {
            this.keys = new TreeSet<K>();
        } else {
            this.keys = new TreeSet<K>(comparator);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Leaf#getKeyCount()
     */
    @Override
    public int getKeyCount() {
        return keys.size();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Leaf#addKey(java.lang.Object)
     */
    @Override
    public boolean addKey(K key) {
        return this.keys.add(key);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Leaf#removeKey(java.lang.Object)
     */
    @Override
    public boolean removeKey(K key) {
        // The parent is asked to drop this leaf whenever the set is empty after the call, even if
        // key was absent, so a leaf used this way needs a non-null parent.
        boolean r = this.keys.remove(key);
        if (getKeyCount() == 0) {
            getParent().removeChild(getId());
        }
        return r;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Leaf#getKeys()
     */
    @Override
    public List<K> getKeys() {
        // Returns a copy in ascending order, so callers can change the list without touching the
        // set.
        return new LinkedList<K>(keys);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Leaf#getKeys(jp.syvevik.adv.common.utils.enums.SortingOrder)
     */
    @Override
    public List<K> getKeys(SortingOrder order) {
        List<K> r = null;
        // Example with keys {1, 2, 3}: ASC gives [1, 2, 3] and DESC gives [3, 2, 1].
        switch (order) {
        case ASC:
            r = new LinkedList<K>(keys);
            break;
        case DESC:
            r = reverse(keys);
            break;
        }
        return r;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#clear()
     */
    @Override
    public void clear() {
        // A leaf has no children to clear, add or remove, so these throw. The getters below return
        // null or empty lists so that tree walks stop here.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#removeChild(java.lang.Object)
     */
    @Override
    public void removeChild(Object id) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#addChild(java.lang.Object, jp.syvevik.adv.common.cache.index.Node)
     */
    @Override
    public void addChild(Object id, Node<K, V> child) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#getChild(java.lang.Object)
     */
    @Override
    public Node<K, V> getChild(Object id) {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#getChildren()
     */
    @Override
    public List<Node<K, V>> getChildren() {
        return new ArrayList<Node<K, V>>(0);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * @see jp.syvevik.adv.common.cache.index.Node#getChildren(java.lang.Object, boolean, java.lang.Object, boolean, jp.syvevik.adv.common.utils.enums.SortingOrder)
     */
    @Override
    public List<Node<K, V>> getChildren(Object from, boolean isFromInclusive, Object to,
            boolean isToInclusive, SortingOrder order) {
        return new ArrayList<Node<K, V>>(0);
    }

    private LinkedList<K> reverse(SortedSet<K> set) {
        LinkedList<K> r = new LinkedList<K>();
        for (K key : set) {
            // Prepending each key while iterating in ascending order yields the keys in descending
            // order.
            r.addFirst(key);
        }
        return r;
    }
}
