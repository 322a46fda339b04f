/*
 * Holds one enum constant read from a stream: its constant name and the descriptor of its enum
 * class, which toString shows by name.
 */
package jp.syvevik.adv.common.utils.serialization.format;

/**
 * TC_ENUM
 */
public class TcEnum {
	private String name;
	private TcClassDesc description;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TcEnum[");
		sb.append("name=").append(name);
		sb.append(",class=").append(description.getName());
		sb.append("]");
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TcClassDesc getDescription() {
		return description;
	}

	public void setDescription(TcClassDesc description) {
		this.description = description;
	}
}
