/*
 * Describes one serialized class as read from a class descriptor: its name, serialVersionUID, flag
 * byte, declared field descriptions and superclass descriptor, with parent links running from
 * subclass to superclass.
 */
package jp.syvevik.adv.common.utils.serialization.format;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TcClassDesc {
	private String name;
	private long serialVersionUID;
	private byte variousFlag;
	private TcClassDesc parent;
	private List<TcFieldDesc> fieldDescs;

	public TcClassDesc() {
		fieldDescs = new ArrayList<TcFieldDesc>();
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		tsb.append("name", name);
		tsb.append("serialVersionUID", serialVersionUID);
		tsb.append("variousFlag", variousFlag);
		// The parent is printed recursively, but the field descriptions are not printed.
		tsb.append("parent", parent);
		return tsb.toString();
	}

	/**
	 * Walks the parent links and inserts each one at the front, so the list runs from the topmost
	 * ancestor down to this descriptor. For C extending B extending A, calling it on C gives [A,
	 * B, C]. With no parent the list holds only this descriptor.
	 */
	public List<TcClassDesc> getHierarchy() {
		List<TcClassDesc> r = new ArrayList<TcClassDesc>();
		// add self
		TcClassDesc parent = this;
		r.add(0, parent);
		// add parent
		while (parent.getParent() != null) {
			parent = parent.getParent();
			r.add(0, parent);
		}
		return r;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSerialVersionUID() {
		return serialVersionUID;
	}

	public void setSerialVersionUID(long serialVersionUID) {
		this.serialVersionUID = serialVersionUID;
	}

	public byte getVariousFlag() {
		return variousFlag;
	}

	/**
	 * @see ObjectStreamConstants
	 */
	public void setVariousFlag(byte variousFlag) {
		this.variousFlag = variousFlag;
	}

	public TcClassDesc getParent() {
		return parent;
	}

	public void setParent(TcClassDesc parent) {
		this.parent = parent;
	}

	public List<TcFieldDesc> getFieldDescs() {
		return fieldDescs;
	}

	public void addFieldDesc(TcFieldDesc fieldDesc) {
		fieldDescs.add(fieldDesc);
	}

	public void setFieldDescs(List<TcFieldDesc> fieldDescs) {
		this.fieldDescs = fieldDescs;
	}
}
