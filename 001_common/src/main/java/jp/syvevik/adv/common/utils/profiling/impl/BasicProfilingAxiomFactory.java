/*
 * Supplies a fixed ProfilingAxiom with constant byte sizes: 8 per object header, 4 per reference,
 * fixed widths per primitive, and 16 plus one slot per element for arrays. Nothing is measured
 * from the running JVM, so every axiom created reports the same numbers.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import jp.syvevik.adv.common.utils.profiling.ProfilingAxiom;

public class BasicProfilingAxiomFactory implements ProfilingAxiom.Factory {

	@Override
	public ProfilingAxiom create() {
		return new SunProfilingAxiom();
	}

	/**
	 * Inner class holding the constants; each create call returns a new instance.
	 */
	final class SunProfilingAxiom implements ProfilingAxiom {

		private static final int OBJECT_BASE_SIZE = 8;
		private static final int REFERENCE_SIZE = 4;

		private static final int BYTE_SIZE = 1;
		private static final int BOOLEAN_SIZE = 1;
		private static final int SHORT_SIZE = 2;
		private static final int CHAR_SIZE = 2;
		private static final int INT_SIZE = 4;
		private static final int FLOAT_SIZE = 4;
		private static final int DOUBLE_SIZE = 8;
		private static final int LONG_SIZE = 8;

		@Override
		public int objectBaseSize() {
			return OBJECT_BASE_SIZE;
		}

		@Override
		public int referenceSize() {
			return REFERENCE_SIZE;
		}

		@Override
		public int arraySize(Class<?> clazz, int length) {
			if (clazz != null && clazz.isArray()) {
				Class<?> componentType = clazz.getComponentType();
				int slotSize = componentType.isPrimitive() ? primitiveSize(componentType)
						: REFERENCE_SIZE;
				// A fixed 16 bytes plus one slot per element; e.g. int[10] is 16 + 10 * 4 = 56,
				// and an empty array is 16.
				int r = 16 + length * slotSize;
				return r;
			}
			// A null or non-array class falls through to this exception.
			throw new IllegalArgumentException("invalid parameter clazz");
		}

		@Override
		public int primitiveSize(Class<?> clazz) {
			// Any class matching no branch, including void and every reference type, ends in the
			// exception below.
			if (clazz == Integer.TYPE) {
				return INT_SIZE;
			} else if (clazz == Long.TYPE) {
				return LONG_SIZE;
			} else if (clazz == Short.TYPE) {
				return SHORT_SIZE;
			} else if (clazz == Byte.TYPE) {
				return BYTE_SIZE;
			} else if (clazz == Boolean.TYPE) {
				return BOOLEAN_SIZE;
			} else if (clazz == Character.TYPE) {
				return CHAR_SIZE;
			} else if (clazz == Double.TYPE) {
				return DOUBLE_SIZE;
			} else if (clazz == Float.TYPE) {
				return FLOAT_SIZE;
			}
			throw new IllegalArgumentException("invalid parameter clazz");
		}
	}
}
