package jp.syvevik.adv.common.utils.serialization.format.fields;

import java.io.IOException;

import jp.syvevik.adv.common.utils.CodecUtils;
import jp.syvevik.adv.common.utils.serialization.format.TcField;
import jp.syvevik.adv.common.utils.serialization.format.TcFieldDesc;
import jp.syvevik.adv.common.utils.serialization.format.XObjectInputStream;

public class ArrayField extends TcField<Object> {

	/**
	 * Field type code from the class descriptor; 0x5B is the character '[' used for array fields.
	 */
	public static final byte TYPE = 0x5B;

	public ArrayField() {
		super();
	}

	public ArrayField(final TcFieldDesc fieldDesc) {
		super(fieldDesc);
	}

	@Override
	public void parse(final XObjectInputStream is) throws IOException {
		// Peeks rather than reads so the matching read method still sees the type code; array,
		// null and reference values are accepted.
		final byte tc = is.peekByte();
		switch (tc) {
		case 0x70: // TC_NULL
			value = is.readTcNull();
			break;
		case 0x71: // TC_REFERENCE
			value = is.readTcReference();
			break;
		case 0x75: // TC_ARRAY
			value = is.readArray(getDescription().getClassName());
			break;
		default:
			throw new IOException("failed to parse array, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
	}

}
