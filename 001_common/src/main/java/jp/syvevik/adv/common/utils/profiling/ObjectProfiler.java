/*
 * Contract for estimating an object graph's total size or building its profile tree.
 */
package jp.syvevik.adv.common.utils.profiling;

public interface ObjectProfiler {

	int sizeOf(Object target) throws Exception;

	ObjectProfile profile(Object target) throws Exception;
}
