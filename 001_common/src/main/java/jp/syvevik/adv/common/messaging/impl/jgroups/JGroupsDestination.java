/*
 * Holds the name, domain and channel-properties URL that together identify one JGroups
 * destination. AbstractJGroupsChannel builds its JChannel from the URL and joins the cluster named
 * by the name. equals and hashCode both cover all three fields, so two separately built instances
 * with the same values reach the same entry in JGroupsChannelFactory's map. That shared entry is
 * how one channel is shared per destination.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups;

import java.net.URL;

import jp.syvevik.adv.common.messaging.Destination;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JGroupsDestination implements Destination {

	private static final long serialVersionUID = 2532731171713336865L;

	/**
	 * 宛先名称
	 */
	private String name;
	/**
	 * 宛先ドメイン
	 */
	private Domain domain;
	/**
	 * JGroupsチャンネルプロパティ
	 */
	private URL properties;

	public JGroupsDestination() {
		// Leaves every field null; equals and hashCode still work because EqualsBuilder and
		// HashCodeBuilder accept nulls, but JGroupsChannelFactory.create rejects a null domain.
		this(null , null , null);
	}

	public JGroupsDestination(String name , Domain domain) {
		this(name , domain , null);
	}

	public JGroupsDestination(String name , Domain domain , URL properties) {
		this.name = name;
		this.domain = domain;
		this.properties = properties;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this , ToStringStyle.SHORT_PREFIX_STYLE)
			.append("name" , name)
			.append("domain" , domain)
			.append("properties" , properties)
			.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean r = false;
		if (obj != null && obj instanceof JGroupsDestination) {
			JGroupsDestination rhs = (JGroupsDestination) obj;
			r = new EqualsBuilder()
				.append(name , rhs.name)
				.append(domain , rhs.domain)
				.append(properties , rhs.properties)
				.isEquals();
		}
		return r;
	}

	@Override
	public int hashCode() {
		// The class constant adds the same term to every instance's hash; the fields are then
		// folded in the same order that equals compares them.
		return new HashCodeBuilder(17 , 37)
				.append(JGroupsDestination.class)
				.append(name)
				.append(domain)
				.append(properties)
				.toHashCode();
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.Destination#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Changing the name of an instance already stored as a hash key changes its hashCode, so
		// lookups with that instance no longer find its entry; the other two setters behave the
		// same way.
		this.name = name;
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.Destination#getDomain()
	 */
	@Override
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * JGroupsチャンネルプロパティを取得する。
	 * @return JGroupsチャンネルプロパティを返す。
	 */
	public URL getProperties() {
		return properties;
	}

	/**
	 * JGroupsチャンネルプロパティを設定する。
	 * @param properties JGroupsチャンネルプロパティ。
	 */
	public void setProperties(URL properties) {
		this.properties = properties;
	}
}
