/*
 * Spring order values for the aspects; lower values run further outside.
 */
package jp.syvevik.adv.common.spring.aop;

public class AspectOrder {
    public static final int RETRIABLE_ASPECT = 800;
    public static final int PROFILING_ASPECT = 900;
    public static final int CACHING_ASPECT   = 1000;
}
