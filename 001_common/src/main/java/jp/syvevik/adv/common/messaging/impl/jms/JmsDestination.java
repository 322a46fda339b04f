/*
 * Mutable value object that names a JMS destination by name, Domain and JmsProvider. Equality and
 * hashing cover all three fields, so instances can serve as map keys or set members.
 */
package jp.syvevik.adv.common.messaging.impl.jms;

import jp.syvevik.adv.common.messaging.Destination;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JmsDestination implements Destination {

  private static final long serialVersionUID = 1691685576443280117L;

  private String name;
  private Domain domain;
  private JmsProvider provider;

  /**
   * Leaves all three fields null, to be filled through the setters.
   */
  public JmsDestination() {
    this(null, null, null);
  }

  public JmsDestination(String name, Domain domain, JmsProvider provider) {
    this.name = name;
    this.domain = domain;
    this.provider = provider;
  }

  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", this.name)
        .append("domain", this.domain).append("provider", this.provider).toString();
  }

  public boolean equals(Object obj) {
    boolean r = false;
    // Any JmsDestination, subclasses included, is compared field by field; EqualsBuilder treats
    // two null fields as equal.
    if (obj != null && obj instanceof JmsDestination) {
      JmsDestination rhs = (JmsDestination) obj;
      r =
          new EqualsBuilder().append(this.name, rhs.name).append(this.domain, rhs.domain)
              .append(this.provider, rhs.provider).isEquals();
    }
    return r;
  }

  public int hashCode() {
    // The fixed seeds 17 and 37 plus the class object keep the hash consistent with equals.
    // Because the setters change these fields, an instance changed while held in a hash-based
    // collection can no longer be found there.
    return new HashCodeBuilder(17, 37).append(JmsDestination.class).append(this.name)
        .append(this.domain).append(this.provider).toHashCode();
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Domain getDomain() {
    return this.domain;
  }

  public void setDomain(Domain domain) {
    this.domain = domain;
  }

  public JmsProvider getProvider() {
    return this.provider;
  }

  public void setProvider(JmsProvider provider) {
    this.provider = provider;
  }

}
