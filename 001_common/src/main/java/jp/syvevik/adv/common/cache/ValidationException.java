package jp.syvevik.adv.common.cache;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Thrown by a {@link CacheValidator} that rejects a value; unchecked, so a put need not declare it.
 */
public class ValidationException extends NestableRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no cause is attached.
	 */
	public ValidationException(String msg) {
		super(msg);
	}
}
