package jp.syvevik.adv.common.utils.concurrent;

import jp.syvevik.adv.common.utils.misc.Aliasable;

/**
 * A ThreadLocal that carries a fixed name; toString returns that name, which makes it readable in
 * logs.
 */
public class AliasedThreadLocal<T> extends ThreadLocal<T> implements Aliasable<String> {

    private String alias;

    /**
     * Constructor.
     *
     * @param alias
     * @throws IllegalArgumentException if the parameter alias is null or empty.
     */
    public AliasedThreadLocal(String alias) {
        super();

        // A null or empty alias is rejected, so toString and getAlias never return null or "".
        if ((alias == null) || (alias.length() == 0)) {
            throw new IllegalArgumentException("invalid parameter alias");
        }

        this.alias = alias;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return alias;
    }

    /* (non-Javadoc)
     * @see jp.syvevik.adv.common.utils.misc.Aliasable#getAlias()
     */
    @Override
    public String getAlias() {
        return this.alias;
    }
}
