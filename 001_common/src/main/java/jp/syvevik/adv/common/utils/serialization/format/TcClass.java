/*
 * Holds the parsed field values of one deserialized object, pairing a class descriptor with
 * TcField values. XObjectInputStream.readClass builds one TcClass per hierarchy level and links
 * them through parent, while readTcObject puts the fields of all levels into a single TcClass.
 */
package jp.syvevik.adv.common.utils.serialization.format;

import java.util.ArrayList;
import java.util.List;

/**
 * TC_CLASSDESC<br/>
 * TC_OBJECT
 */
public class TcClass {
	private TcClass parent;
	private TcClassDesc description;
	private List<TcField<?>> fields;

	public TcClass() {
		this(null);
	}

	public TcClass(TcClassDesc description) {
		fields = new ArrayList<TcField<?>>();
		this.description = description;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TcClass[");
		sb.append("parent=").append(parent);
		sb.append(",className=").append(description.getName());
		sb.append(",fields=").append(fields);
		sb.append("]");
		return sb.toString();
	}

	public TcClass getParent() {
		return parent;
	}

	public void setParent(TcClass parent) {
		this.parent = parent;
	}

	public TcClassDesc getDescription() {
		return description;
	}

	public void setDescription(TcClassDesc description) {
		this.description = description;
	}

	public List<TcField<?>> getFields() {
		return fields;
	}

	public void addField(TcField<?> field) {
		fields.add(field);
	}

	public void setFields(List<TcField<?>> fields) {
		this.fields = fields;
	}

	/**
	 * Linear search by field name where the first match wins, and null comes back when no field
	 * has that name.
	 */
	public TcField<?> getField(String name) {
		for (TcField<?> tf: fields) {
			if (tf.getDescription().getName().equals(name)) {
				return tf;
			}
		}
		return null;
	}
}
