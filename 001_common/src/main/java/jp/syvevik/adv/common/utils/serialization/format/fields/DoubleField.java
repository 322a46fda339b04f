/*
 * Reads one double field value from the deserialization stream into the inherited value; unlike
 * the object and array fields, it peeks no type code first.
 */
package jp.syvevik.adv.common.utils.serialization.format.fields;

import java.io.IOException;

import jp.syvevik.adv.common.utils.serialization.format.TcField;
import jp.syvevik.adv.common.utils.serialization.format.TcFieldDesc;
import jp.syvevik.adv.common.utils.serialization.format.XObjectInputStream;

public class DoubleField extends TcField<Double> {

	public static final byte TYPE = 0x44;

	public DoubleField() {
		super();
	}

	public DoubleField(final TcFieldDesc fieldDesc) {
		super(fieldDesc);
	}

	@Override
	public void parse(final XObjectInputStream dis) throws IOException {
		// The stream must already sit at this field's raw data.
		value = dis.readDouble();
	}

}
