/*
 * Callback for each profiled call, receiving elapsed milliseconds, target, arguments and outcome.
 */
package jp.syvevik.adv.common.spring.aop.profiling;

public interface Profiler {

    void profile(Profilable profilable, long time, Class<?> clazz, String method, Object[] args, Object r, Throwable t);
}
