package jp.syvevik.adv.common.utils.serialization.format.fields;

import java.io.IOException;

import jp.syvevik.adv.common.utils.CodecUtils;
import jp.syvevik.adv.common.utils.serialization.format.TcField;
import jp.syvevik.adv.common.utils.serialization.format.TcFieldDesc;
import jp.syvevik.adv.common.utils.serialization.format.XObjectInputStream;

public class ObjectField extends TcField<Object> {

	/**
	 * Field type code 0x4C, the character 'L' for object reference fields.
	 */
	public static final byte TYPE = 0x4C;

	public ObjectField() {
		super();
	}

	public ObjectField(final TcFieldDesc fieldDesc) {
		super(fieldDesc);
	}

	@Override
	public void parse(final XObjectInputStream is) throws IOException {
		// Peeks so the chosen read method still consumes the type code itself; any code outside
		// the seven cases below ends parsing with an IOException.
		final byte tc = is.peekByte();
		switch (tc) {
		case 0x70: // TC_NULL
			value = is.readTcNull();
			break;
		case 0x71: // TC_REFERENCE
			value = is.readTcReference();
			break;
		case 0x73: // TC_OBJECT
			value = is.readTcObject();
			break;
		case 0x74: // TC_STRING
			value = is.readTcString();
			break;
		case 0x75: // TC_ARRAY
			value = is.readArray(getDescription().getClassName());
			break;
		case 0x76: // TC_CLASS
			value = is.readTcClass();
			break;
		case 0x7E: // TC_ENUM
			value = is.readTcEnum();
			break;
		default:
			throw new IOException("failed to parse object, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
	}

}
