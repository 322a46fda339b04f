package jp.syvevik.adv.common.utils.serialization.format;

import java.io.IOException;

/**
 * The value of one serialized field, read from the stream as its descriptor tells.
 */
public abstract class TcField<T> {
	/**
	 * Protected so that a subclass's parse can store the value it read; it stays null until parse
	 * runs.
	 */
	protected T value;
	private TcFieldDesc description;

	public TcField() {
		this(null);
	}

	public TcField(TcFieldDesc description) {
		this.description = description;
	}

	public abstract void parse(XObjectInputStream is) throws IOException;

	public TcFieldDesc getDescription() {
		return description;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A field with no descriptor prints as null=value.
		return (description == null ? null : description.getName()) + "=" + value;
	}
}
