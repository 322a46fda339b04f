/*
 * Memoizes BasicClassProfiler results per class in a static map shared by every instance, whatever
 * axiom each was built with.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.util.concurrent.ConcurrentHashMap;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;
import jp.syvevik.adv.common.utils.profiling.ProfilingAxiom;

public class CachedClassProfiler extends BasicClassProfiler {

	private static final ConcurrentHashMap<Class<?>, ClassProfile> cache = new ConcurrentHashMap<Class<?>, ClassProfile>();

	public CachedClassProfiler() {
		super();
	}

	public CachedClassProfiler(ProfilingAxiom axiom) {
		super(axiom);
	}

	@Override
	public ClassProfile profile(Class<?> target) throws Exception {
		if (target == null) {
			return null;
		}
		// Two threads may both compute a missing profile; putIfAbsent keeps the first stored, but
		// each caller returns its own result.
		ClassProfile r = cache.get(target);
		if (r != null) {
			return r;
		}
		// The parent's profile recurses through this override, so superclass profiles are cached
		// too.
		r = super.profile(target);
		cache.putIfAbsent(target, r);
		return r;
	}
}
