/*
 * Base class for a tree node with an id and a fixed parent. The constructor registers the node
 * with its parent through addChild. The id path, depth and root are recomputed by walking parent
 * links on every call. A node counts as initialized when it or any ancestor has been marked. visit
 * walks the subtree in pre-order or post-order using the children the subclass supplies.
 */
package jp.syvevik.adv.common.cache.impl.index;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.syvevik.adv.common.cache.index.Node;
import jp.syvevik.adv.common.utils.enums.VisitingOrder;

public abstract class AbstractNode<K,V> implements Node<K,V> {

    private final Object id;

    private final Node<K,V> parent;

    private volatile boolean initialized;

    public AbstractNode(Object id, Node<K, V> parent) {
        this.id = id;
        this.parent = parent;
        // The parent receives this node before the subclass constructor body runs.
        if(this.parent != null) {
            this.parent.addChild(id, this);
        }
    }

    public final Object getId() {
        return this.id;
    }

    public final List<Object> getIdPath() {
        // A node with a null id gives an empty list, and ancestors with null ids, such as a root,
        // are skipped. For root(null) → a → b, node b gives [a, b]; a new list is built on each
        // call.
        if(this.getId() == null) {
            return new ArrayList<Object>(0);
        }
        LinkedList<Object> path = new LinkedList<Object>();
        path.add(getId());
        for(Node<K,V> node = this.getParent(); node != null; node = node.getParent()) {
            if(node.getId() != null) {
                path.addFirst(node.getId());
            }
        }

        return path;
    }

    public final Node<K,V> getParent() {
        return this.parent;
    }

    public final int getDepth() {
        // A root has depth 0 and its child has depth 1, whether or not the ids are null.
        int depth = 0;
        for(Node<K,V> node = this.getParent(); node != null; node = node.getParent()) {
            depth ++;
        }
        return depth;
    }

    public final Node<K,V> getRoot() {
        Node<K,V> node = this;
        while(node.getParent() != null) {
            node = node.getParent();
        }
        return node;
    }

    public final boolean isInitialized() {
        // Calling setInitialized(false) on a node does not make it uninitialized while any
        // ancestor is still marked.
        if(initialized) {
            return true;
        } else if(this.getParent() != null) {
            return getParent().isInitialized();
        }
        return false;
    }

    public final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public final void visit(Visitor<K,V> visitor, VisitingOrder order) {
        // An order that is neither PRE_ORDER nor POST_ORDER visits only the descendants' subtrees,
        // never calling visitor on any node.
        if(order == VisitingOrder.PRE_ORDER) {
            visitor.visit(this);
        }
        for(Node<K,V> child : getChildren()) {
            child.visit(visitor, order);
        }
        if(order == VisitingOrder.POST_ORDER) {
            visitor.visit(this);
        }
    }
}
