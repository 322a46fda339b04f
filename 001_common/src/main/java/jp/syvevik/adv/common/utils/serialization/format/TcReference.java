/*
 * Records a back-reference from the stream: the zero-based handle and the value that was
 * registered under that handle when it was read.
 */
package jp.syvevik.adv.common.utils.serialization.format;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * TC_REFERENCE<br/>
 */
public class TcReference {
	private int handle;
	private Object target;

	@Override
	public String toString() {
		// Prints only the handle and not the target.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("handle", handle).toString();
	}

	public int getHandle() {
		return handle;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
