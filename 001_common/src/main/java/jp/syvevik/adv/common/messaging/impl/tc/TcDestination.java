/*
 * Names a messaging destination by a name and a Destination.Domain, with value equality over both
 * fields so instances can act as map keys, as the pipe factory uses them. Either field may be
 * null, and the no-argument constructor leaves both null.
 */
package jp.syvevik.adv.common.messaging.impl.tc;

import jp.syvevik.adv.common.messaging.Destination;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TcDestination implements Destination {
  private static final long serialVersionUID = 2725181809043864649L;

  public TcDestination() {
    this(null, null);
  }

  public TcDestination(String name, Domain domain) {
    this.name = name;
    this.domain = domain;
  }

  @Override
  public String toString() {
    return (new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)) 
      .append("name", name)
      .append("domain", domain)
      .toString()
      ;
  }

  /**
   * Any TcDestination, subclasses included, equals this one when name and domain match, and
   * EqualsBuilder treats two nulls as equal.
   */
  @Override
  public boolean equals(Object obj) {
    boolean r = false;
    if ((obj == null)
        || (obj instanceof TcDestination == false)) {
      
    } else {
      TcDestination rhs = (TcDestination) obj;
      r = (new EqualsBuilder())
        .append(this.name, rhs.name)
        .append(this.domain, rhs.domain)
        .isEquals()
        ;
    }
    
    return r;
  }

  /**
   * The hash is built from the class object, name and domain, so calling a setter on an instance
   * held as a map key would strand its entry.
   */
  @Override
  public int hashCode() {
    int r = (new HashCodeBuilder(17, 37))
      .append(TcDestination.class)
      .append(this.name)
      .append(this.domain)
      .toHashCode()
      ;
    
    return r;
  }

  public synchronized String getName() {
    return name;
  }

  public synchronized void setName(String name) {
    this.name = name;
  }

  public synchronized Domain getDomain() {
    return domain;
  }

  public synchronized void setDomain(Domain domain) {
    this.domain = domain;
  }
  
  private String             name;
  private Destination.Domain domain;
}
