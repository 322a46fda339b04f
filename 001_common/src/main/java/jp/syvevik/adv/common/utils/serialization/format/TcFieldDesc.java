/*
 * Describes one serialized field by its one-byte type code, its field name and, for object and
 * array fields, its type name string. XObjectInputStream.readTcClassDesc fills these in and later
 * calls newInstance for each field to create an empty TcField that parses that field's value.
 */
package jp.syvevik.adv.common.utils.serialization.format;

import java.io.IOException;

import jp.syvevik.adv.common.utils.CodecUtils;
import jp.syvevik.adv.common.utils.serialization.format.fields.ArrayField;
import jp.syvevik.adv.common.utils.serialization.format.fields.BooleanField;
import jp.syvevik.adv.common.utils.serialization.format.fields.ByteField;
import jp.syvevik.adv.common.utils.serialization.format.fields.CharField;
import jp.syvevik.adv.common.utils.serialization.format.fields.DoubleField;
import jp.syvevik.adv.common.utils.serialization.format.fields.FloatField;
import jp.syvevik.adv.common.utils.serialization.format.fields.IntegerField;
import jp.syvevik.adv.common.utils.serialization.format.fields.LongField;
import jp.syvevik.adv.common.utils.serialization.format.fields.ObjectField;
import jp.syvevik.adv.common.utils.serialization.format.fields.ShortField;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * serialized field description
 * @see ObjectStreamField
 */
public class TcFieldDesc {
	protected byte type;
	protected String name;
	/**
	 * Set only for 'L' and '[' fields and stays null for primitive type codes.
	 */
	protected String className;

	/**
	 * The no-argument form leaves type at 0, which newInstance rejects until setType is called.
	 */
	public TcFieldDesc() {
		// NOP
	}

	public TcFieldDesc(byte type) {
		this.type = type;
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		tsb.append("type", "0x" + new String(CodecUtils.encodeHex(type)));
		tsb.append("name", name);
		tsb.append("className", className);
		return tsb.toString();
	}

	/**
	 * Picks the TcField subclass from the type code and passes this description to it; for example
	 * 'I' gives an IntegerField and '[' gives an ArrayField. Any other code throws IOException,
	 * which stops the whole read that asked for the field.
	 */
	public TcField<?> newInstance() throws IOException {
		TcField<?> r = null;
		switch (type) {
		case 'B': // byte
			r = new ByteField(this);
			break;
		case 'C': // char
			r = new CharField(this);
			break;
		case 'D': // double
			r = new DoubleField(this);
			break;
		case 'F': // float
			r = new FloatField(this);
			break;
		case 'I': // integer
			r = new IntegerField(this);
			break;
		case 'J': // long
			r = new LongField(this);
			break;
		case 'L': // object
			r = new ObjectField(this);
			break;
		case 'S': // short
			r = new ShortField(this);
			break;
		case 'Z': // boolean
			r = new BooleanField(this);
			break;
		case '[': // array
			r = new ArrayField(this);
			break;
		default:
			throw new IOException("unsupported field type: " + new String(CodecUtils.encodeHex(type)));
		}
		return r;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
