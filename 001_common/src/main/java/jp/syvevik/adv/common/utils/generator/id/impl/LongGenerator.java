/*
 * Issues increasing long IDs from an AtomicLong, one per call, each one greater than the last. The
 * first ID returned is the initial value plus one; the initial value itself is never returned.
 */
package jp.syvevik.adv.common.utils.generator.id.impl;

import java.util.concurrent.atomic.AtomicLong;

import jp.syvevik.adv.common.utils.generator.BoundReachedException;
import jp.syvevik.adv.common.utils.generator.id.IdGenerator;

/**
 * 連番ジェネレータ（ {@link Long} ）
 */
public final class LongGenerator implements IdGenerator<Long> {

    private final AtomicLong id;

    /**
     * コンストラクタ
     */
    public LongGenerator() {
        this(0);
    }

    /**
     * コンストラクタ
     *
     * @param initialValue Root値
     */
    @SuppressWarnings("boxing")
    public LongGenerator(long initialValue) {
        this.id = new AtomicLong(initialValue);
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
    @SuppressWarnings("boxing")
    public Long nextId() {
        // In single-threaded use, Long.MAX_VALUE is the last ID issued. The call after it throws
        // instead of wrapping to a negative value.
        if (this.id.get() == Long.MAX_VALUE) {
            throw new BoundReachedException();
        }
        return this.id.incrementAndGet();
    }

    public static void main(String[] args) {
        // Starting at 1, this prints 2 through 101.
        LongGenerator g = new LongGenerator(1L);
        for (int i = 0; i < 100; i++) {
            System.out.println(g.nextId());
        }
    }

}
