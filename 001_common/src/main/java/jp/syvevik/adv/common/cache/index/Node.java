package jp.syvevik.adv.common.cache.index;

import java.util.List;

import jp.syvevik.adv.common.utils.enums.SortingOrder;
import jp.syvevik.adv.common.utils.enums.VisitingOrder;

/**
 * インデックス構成ノード I/F
 * 
 */
public interface Node<K, V> {

    /**
     * ノードの内容を初期化する。
     */
    void clear();

    /**
     * @return ID
     */
    Object getId();

    /**
     * @return IDの経路
     */
    List<Object> getIdPath();

    /**
     * @return 子供ノードの初期化状態
     */
    boolean isInitialized();

    /**
     * 子供ノードの初期化状態をセットする。
     * 
     * @param initialized
     *            状態
     */
    void setInitialized(boolean initialized);

    /**
     * @return 深度
     */
    int getDepth();

    /**
     * @return ルートノード
     */
    Node<K, V> getRoot();

    /**
     * @return 親ノード
     */
    Node<K, V> getParent();

    /**
     * ノードを削除する。
     * 
     * @param id
     *            ノードのID
     */
    void removeChild(Object id);

    /**
     * 子供ノードをIDで検索する。
     * 
     * @param id
     *            ID
     * 
     * @return 子供ノード
     */
    Node<K, V> getChild(Object id);

    /**
     * @return 子供ノード
     */
    List<Node<K, V>> getChildren();

    /**
     * 子供ノードを追加する。
     * 
     * @param id
     *            ノードのID
     * @param node
     *            ノード
     */
    void addChild(Object id, Node<K, V> node);

    /**
     * 条件に合致する子供ノードを検索する。
     * 
     * @param fromId
     *            開始ID
     * @param isFromInclusive
     *            開始IDを含むか否か
     * @param toId
     *            終了ID
     * @param isToInclusive
     *            終了IDを含むか否か
     * @param order
     *            ソート順
     * 
     * @return 条件に合致する子供ノード 
     */
    List<Node<K, V>> getChildren(Object fromId, boolean isFromInclusive,
            Object toId, boolean isToInclusive, SortingOrder order);

    /**
     * 指定順でノードをビジタに渡す。
     */
    void visit(Visitor<K, V> visitor, VisitingOrder order);

    /**
     * ビジタ
     * 
     */
    public interface Visitor<K, V> {

        /**
         * ノードを訪問する。
         * 
         * @param node
         *            ノード
         */
        void visit(Node<K, V> node);
    }
}
