/*
 * Contract for turning a class into a ClassProfile; reflection failures may be thrown.
 */
package jp.syvevik.adv.common.utils.profiling;

public interface ClassProfiler {

	ClassProfile profile(Class<?> target) throws Exception;
}
