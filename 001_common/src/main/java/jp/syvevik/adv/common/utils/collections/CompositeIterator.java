/*
 * Chains several iterators into one sequence: all elements of the first, then the second, and so
 * on. An index into the list marks the current iterator. hasNext looks ahead without moving that
 * index, while next moves it past exhausted iterators before taking an element. Because next
 * leaves the index on the iterator it took from, remove acts on that iterator. Both constructors
 * require at least one iterator.
 */
package jp.syvevik.adv.common.utils.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 複数の<code>Iterator</code>を連結する
 *
 * @param <T>
 */
public class CompositeIterator<T> implements Iterator<T> {
    /**
     * インデックス
     */
    private int index;

    /**
     * <code>Iterator</code>リスト
     */
    private List<Iterator<T>> iterators;

    /**
     * コンストラクタ
     *
     * @param iterators <code>Iterator</code>配列
     */
    @SuppressWarnings("unchecked")
    public CompositeIterator(Iterator<T>[] iterators) {
        if ((null == iterators) || (0 == iterators.length)) {
            throw new IllegalArgumentException("invalid parameter iterators");
        }

        // The raw ArrayList is what needs the unchecked suppression on this constructor.
        this.iterators = new ArrayList(iterators.length);

        for (int i = 0; i < iterators.length; i++) {
            this.iterators.add(iterators[i]);
        }
    }

    /**
     * コンストラクタ
     *
     * @param iterator1 <code>Iterator</code>1
     * @param iterators <code>Iterator</code>2
     */
    public CompositeIterator(Iterator<T> iterator1, Iterator<T>... iterators) {
        if (null == iterator1) {
            throw new IllegalArgumentException("invalid parameter iterator1");
        }

        this.iterators = new ArrayList<Iterator<T>>();
        this.iterators.add(iterator1);

        // An explicit null varargs array leaves iterator1 as the only source.
        if (null != iterators) {
            for (Iterator<T> iterator : iterators) {
                this.iterators.add(iterator);
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (currentIterator().hasNext()) {
            return true;
        }

        // 後続の Iterator に要素が残っているか確認する（カレントは移動しない）
        for (int i = this.index + 1; i < this.iterators.size(); i++) {
            if (this.iterators.get(i).hasNext()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public T next() {
        Iterator<T> current = currentIterator();

        // Skips empty iterators. With [a], [], [b], the call after a moves the index from 0 to 1
        // to 2 and returns b. If every iterator is exhausted, it ends on the last one, so the
        // end-of-elements behaviour is that iterator's own next.
        while (!current.hasNext() && hasNextIterator()) {
            current = nextIterator();
        }

        return current.next();
    }

    @Override
    public void remove() {
        currentIterator().remove();
    }

    /**
     * 次の<code>Iterator</code>が存在する場合は<code>true</code>を返却する
     *
     * @return 成功の場合は<code>true</code>、それ以外は<code>false</code>
     */
    private boolean hasNextIterator() {
        // A later iterator exists only while index is below size - 1. With three iterators, index
        // 0 and 1 give true and 2 gives false.
        if (this.index < this.iterators.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * 次の<code>Iterator</code>を返却する
     *
     * @return <code>Iterator</code>
     */
    private Iterator<T> nextIterator() {
        this.index++;

        return this.iterators.get(this.index);
    }

    /**
     * カレントの<code>Iterator</code>を返却する
     *
     * @return <code>Iterator</code>
     */
    private Iterator<T> currentIterator() {
        return this.iterators.get(this.index);
    }
}
