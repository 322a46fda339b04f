/*
 * Builds a DefaultShell for a given id, copying in the verbose flag, a prompt if one is set, and a
 * console made by the console factory for that id. A null prompt keeps the shell's default ">",
 * and a null console factory leaves the shell with no console.
 */
package jp.syvevik.adv.common.application.shell.impl;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.console.factory.PlatformConsoleFactory;

/**
 * Cli Factory Default Implementation
 * 
 */
public class DefaultShellFactory implements Shell.Factory {

	// ---------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------
	protected String prompt;
	/**
	 * Copied into each new shell, where it turns on the info logs around each process run.
	 */
	protected boolean verbose = true;
	/**
	 * If set to null, shells are created without a console, and one must be set before start.
	 */
	protected Console.Factory consoleFactory = new PlatformConsoleFactory();

	/**
	 * @{inheritDoc }
	 */
	@Override
	public Shell create( Object id ) throws Exception {
		// Each call builds a new shell and asks the console factory for a new console for that id.
		DefaultShell r = new DefaultShell();
		r.setId( id );
		r.setVerbose( verbose );
		if ( prompt != null ) {
			r.setPrompt( prompt );
		}
		if ( consoleFactory != null ) {
			r.setConsole( consoleFactory.create( id ) );
		}
		return r;
	}

	/**
	 * 詳細情報を出力するかどうか
	 * 
	 * @return 詳細情報を出力する場合 true
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * 詳細情報を出力するかどうかを設定します。
	 * 
	 * @param verbose
	 *            設定値
	 */
	public void setVerbose( boolean verbose ) {
		this.verbose = verbose;
	}

	/**
	 * プロンプトです。
	 * 
	 * @return プロンプト
	 */
	public String getPrompt() {
		return prompt;
	}

	/**
	 * プロンプトを設定します。
	 * 
	 * @param prompt
	 *            設定値
	 */
	public void setPrompt( String prompt ) {
		this.prompt = prompt;
	}

	/**
	 * コンソールファクトリを返します。
	 * 
	 * @return コンソールファクトリ
	 */
	public Console.Factory getConsoleFactory() {
		return consoleFactory;
	}

	/**
	 * コンソールファクトリを設定します。
	 * 
	 * @param consoleFactory
	 *            設定値
	 */
	public void setConsoleFactory( Console.Factory consoleFactory ) {
		this.consoleFactory = consoleFactory;
	}

}
