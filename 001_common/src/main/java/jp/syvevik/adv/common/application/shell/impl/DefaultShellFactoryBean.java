package jp.syvevik.adv.common.application.shell.impl;

import jp.syvevik.adv.common.application.shell.Shell;

import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * CLIファクトリFactoryBeanデフォルト実装
 * 
 */
public class DefaultShellFactoryBean extends AbstractFactoryBean {

	// ---------------------------------------------------------------------
	// プロパティ定義
	// ---------------------------------------------------------------------
	private Object id;
	private Shell.Factory factory;

	/**
	 * @{inheritDoc }
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Without an injected factory a default one is used, so the bean can create a shell with
		// no extra setup; it is set before the superclass creates the singleton.
		if ( factory == null ) {
			factory = new DefaultShellFactory();
		}
		super.afterPropertiesSet();
	}

	/**
	 * @{inheritDoc }
	 */
	@Override
	public Class getObjectType() {
		return Shell.class;
	}

	/**
	 * @{inheritDoc }
	 */
	@Override
	protected Object createInstance() throws Exception {
		// The id may be null; it is passed unchanged to the factory and the shell.
		return factory.create( id );
	}

	/**
	 * 生成するシェルの識別子を返します。
	 * 
	 * @return 識別子
	 */
	public Object getId() {
		return id;
	}

	/**
	 * 生成するシェルの識別子を設定します。
	 * 
	 * @param id
	 *            識別子
	 */
	public void setId( Object id ) {
		this.id = id;
	}

	/**
	 * ファクトリを返します。
	 * 
	 * @return ファクトリ
	 */
	public Shell.Factory getFactory() {
		return factory;
	}

	/**
	 * ファクトリを設定します。
	 * 
	 * @param factory
	 *            設定値
	 */
	public void setFactory( Shell.Factory factory ) {
		this.factory = factory;
	}

}
