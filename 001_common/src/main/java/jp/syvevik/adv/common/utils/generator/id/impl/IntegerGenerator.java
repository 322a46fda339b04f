/*
 * Issues increasing int IDs from an AtomicInteger, one per call, each one greater than the last.
 * The first ID returned is the initial value plus one; the initial value itself is never returned.
 */
package jp.syvevik.adv.common.utils.generator.id.impl;

import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.utils.generator.BoundReachedException;
import jp.syvevik.adv.common.utils.generator.id.IdGenerator;

/**
 * 連番ジェネレータ（ {@link Integer} ）
 */
public final class IntegerGenerator implements IdGenerator<Integer> {

    private final AtomicInteger id;

    /**
     * コンストラクタ
     */
    public IntegerGenerator() {
        this(0);
    }

    /**
     * コンストラクタ
     *
     * @param initialValue Root値
     */
    public IntegerGenerator(int initialValue) {
        this.id = new AtomicInteger(initialValue);
    }

    /**
     * IDを採番する
     *
     * <p>
     * 注意: 境界を超えるIDが生成された場合、 {@link BoundReachedException} が発生するので、シンプル運用のため、
     * １ずつ加算にする。必要に応じて、そのほかの生成条件を引数等の形で実装すること。
     * </p>
     */
    @Override
    public Integer nextId() {
        // In single-threaded use, Integer.MAX_VALUE is the last ID issued. The call after it
        // throws instead of wrapping to a negative value.
        if (this.id.get() == Integer.MAX_VALUE) {
            throw new BoundReachedException();
        }
        return this.id.incrementAndGet();
    }

    public static void main(String[] args) {
        // Starting at 1, this prints 2 through 101.
        IntegerGenerator g = new IntegerGenerator(1);
        for (int i = 0; i < 100; i++) {
            System.out.println(g.nextId());
        }
    }

}
