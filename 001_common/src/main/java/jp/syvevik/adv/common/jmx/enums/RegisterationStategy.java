package jp.syvevik.adv.common.jmx.enums;

/**
 * Decides what registration does when an mbean with the same object name is already registered.
 */
public enum RegisterationStategy {
	
    /**
     * replace existed mbean when the mbean to register exist
     */
	replace,
    
	/**
	 * skip to register more when the mbean to register exist
	 */
	skip,
	
	/**
	 * throw exception when the mbean to register exist
	 */
	fail;
}
