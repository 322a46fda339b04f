/*
 * Value object for a JMS broker. equals and hashCode compare the url list, the user and the
 * password, so two providers built from equal values act as the same map key. toString shows only
 * the urls and the user.
 */
package jp.syvevik.adv.common.messaging.impl.jms;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A JMS broker: its urls (tried in failover) and the credentials; equal by value, so it can key
 * the shared connections.
 */
public class JmsProvider implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The caller's list is kept as given, so changing it after the provider is used as a key changes
   * its hash code and the map can no longer find it.
   */
  private final List<String> urls;
  private final String user;
  private final String password;

  public JmsProvider(List<String> urls, String user, String password) {
    this.urls = urls;
    this.user = user;
    this.password = password;
  }

  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("urls", this.urls)
        .append("user", this.user).toString();
  }

  /**
   * Depends on list order: the same urls in another order make an unequal provider.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof JmsProvider)) {
      return false;
    }
    JmsProvider rhs = (JmsProvider) obj;
    return new EqualsBuilder().append(this.urls, rhs.urls).append(this.user, rhs.user)
        .append(this.password, rhs.password).isEquals();
  }

  public int hashCode() {
    return new HashCodeBuilder(17, 37).append(this.urls).append(this.user).append(this.password).toHashCode();
  }

  public List<String> getUrls() {
    return urls;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
