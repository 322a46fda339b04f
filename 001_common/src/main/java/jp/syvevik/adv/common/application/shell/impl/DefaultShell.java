/*
 * Turns a typed line into a DefaultProcess and keeps two name-keyed command tables, user commands
 * and built-ins. parse splits the line while keeping double-quoted parts whole, strips a leading
 * "nohup" and a trailing "&", looks the name up in the user table and then in the built-ins, and
 * parses options with Commons CLI when the command declares any. doStart registers the built-ins
 * before the base start launches the reader thread. main builds a shell through the factory and
 * factory bean with a platform console and starts it.
 */
package jp.syvevik.adv.common.application.shell.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.syvevik.adv.common.application.shell.Command;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Process;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.command.builtin.DateCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.EchoCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.FgCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.HelpCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.HistoryCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.JobsCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.PwdCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.QuitCommand;
import jp.syvevik.adv.common.application.shell.command.builtin.SystemCommand;
import jp.syvevik.adv.common.application.shell.command.parameter.DefaultParameters;
import jp.syvevik.adv.common.application.shell.console.factory.PlatformConsoleFactory;
import jp.syvevik.adv.common.application.shell.process.DefaultProcess;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Shell Default Implementation
 * 
 */
public class DefaultShell extends AbstractShell {

	// ---------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------
	protected final Map< String, Command > commands = new LinkedHashMap< String, Command >();
	/**
	 * Checked only after the user table, so a user command with a built-in's name shadows it.
	 */
	protected final Map< String, Command > builtinCommands = new LinkedHashMap< String, Command >();

	/**
	 * @{inheritDoc }
	 */
	@Override
	protected void doStart() throws Exception {
		// Built-in commands are added before the reader thread starts, so a line read at once
		// finds them.
		// add built-in command
		addCommand( new FgCommand( this ), true );
		addCommand( new PwdCommand( this ), true );
		addCommand( new DateCommand( this ), true );
		addCommand( new HelpCommand( this ), true );
		addCommand( new EchoCommand( this ), true );
		addCommand( new JobsCommand( this ), true );
		addCommand( new QuitCommand( this ), true );
		addCommand( new SystemCommand( this ), true );
		addCommand( new HistoryCommand( this ), true );
		super.doStart();
	}

	/**
	 * @{inheritDoc }
	 */
	@Override
	protected void doStop( long timeout ) throws Exception {
		super.doStop( timeout );
	}

	/**
	 * コンストラクタ
	 */
	public DefaultShell() {
		super();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            識別子
	 */
	public DefaultShell( Object id ) {
		super( id );
	}

	/**
	 * 名前に対応するコマンドを返します。
	 */
	public Command getCommand( String name ) {
		// Looks only in the user table; parse falls back to the built-ins.
		return commands.get( name );
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public List< Command > getCommands() {
		return new ArrayList< Command >( commands.values() );
	}

	/**
	 * コマンド一覧を設定します。
	 * 
	 * @param commands
	 */
	public void setCommands( List< Command > commands ) {
		// Replaces the user table; a later command with the same name overwrites an earlier one,
		// and unlike addCommand no command is registered as a listener.
		this.commands.clear();
		if ( commands != null ) {
			for ( Command command : commands ) {
				this.commands.put( command.getName(), command );
			}
		}
	}

	/**
	 * 名前に対応するビルトインコマンドを返します。
	 */
	public Command getBuiltinCommand( String name ) {
		return builtinCommands.get( name );
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public List< Command > getBuiltinCommands() {
		return new ArrayList< Command >( builtinCommands.values() );
	}

	/**
	 * ビルトインコマンド一覧を設定します。
	 * 
	 * @param commands
	 */
	public void setBuiltinCommands( List< Command > commands ) {
		// Same as setCommands, but for the built-in table, again without listener registration.
		this.builtinCommands.clear();
		if ( commands != null ) {
			for ( Command command : commands ) {
				this.builtinCommands.put( command.getName(), command );
			}
		}
	}

	/**
	 * コマンドを追加します。
	 * 
	 * @param command
	 *            コマンド
	 * @return 成功した場合 true
	 */
	public boolean addCommand( Command command ) {
		return addCommand( command, false );
	}

	/**
	 * コマンドを追加します。
	 * 
	 * @param commands
	 *            コマンド一覧
	 */
	public void addCommands( List< Command > commands ) {
		for ( Command command : commands ) {
			addCommand( command, false );
		}
	}

	/**
	 * コマンドを削除します。
	 * 
	 * @param name
	 *            コマンド名
	 * @return 削除したコマンド
	 */
	public Command removeCommand( String name ) {
		// Only the user table changes; a command that was registered as a listener stays in the
		// listener list.
		return commands.remove( name );
	}

	/**
	 * コマンドを追加します。
	 * 
	 * @param command
	 *            コマンド
	 * @param isBuiltin
	 *            ビルトインコマンドかどうか
	 * @return 成功した場合 true
	 */
	protected boolean addCommand( Command command, boolean isBuiltin ) {
		// A command with an existing name replaces the old entry; the method returns true in every
		// case.
		if ( isBuiltin ) {
			builtinCommands.put( command.getName(), command );
		} else {
			commands.put( command.getName(), command );
		}
		if ( command instanceof Listener ) {
			addListener( (Listener) command );
		}
		return true;
	}

	/**
	 * 引数を分解して、プロセスを生成します。
	 * 
	 * @param line
	 *            一行
	 * @return プロセス
	 */
	@Override
	protected Process parse( String line ) throws Exception {
		// split
		String[] args = split( line );
		// Only an empty or null line yields no tokens, so nothing is run and nothing is reported.
		if ( args == null || args.length == 0 ) {
			return null;
		}
		// nohup command
		boolean nohup = args[ 0 ].equals( "nohup" );
		// check background
		boolean background = args[ args.length - 1 ].endsWith( "&" );
		// A trailing "&" can be attached or separate: "ls&" becomes ["ls"], while "echo hi &"
		// becomes ["echo","hi",""], the empty token staying in args.
		if ( background ) {
			String s = args[ args.length - 1 ];
			args[ args.length - 1 ] = s.substring( 0, s.length() - 1 );
		}

		// get command
		if ( nohup && args.length == 1 ) {
			// "nohup" on its own has no command to run.
			getConsole().error( "invalid command: " + line );
			return null;
		}
		String name = nohup ? args[ 1 ].trim() : args[ 0 ].trim();
		if ( nohup ) {
			// Dropping "nohup" leaves the command name at args[0], the same layout as a line
			// without it.
			args = Arrays.copyOfRange( args, 1, args.length );
		}
		Command command = getCommand( name );
		if ( command == null ) {
			command = getBuiltinCommand( name );
		}
		if ( command == null ) {
			getConsole().error( "invalid command: " + name );
			return null;
		}

		// parameters
		DefaultParameters parameters = new DefaultParameters();
		parameters.setCommandLine( line );
		try {
			// In both branches args still start with the command name, so the parameters' args
			// begin with it too; GnuParser treats it as a plain argument.
			if ( command.getOptions().size() != 0 ) {
				Options options = new Options();
				for ( Option option : command.getOptions() ) {
					// OptionBuilder keeps its settings in static fields until create uses and
					// resets them, so these three calls must come right before create.
					OptionBuilder.isRequired( option.isRequired() );
					OptionBuilder.hasArg( option.hasArg() );
					OptionBuilder.withArgName( option.getName() );
					options.addOption( OptionBuilder.create( option.getName() ) );
				}
				CommandLine cl = new GnuParser().parse( options, args );
				for ( Option option : command.getOptions() ) {
					if ( cl.hasOption( option.getName() ) ) {
						// For an option without an argument the value is null; the option is still
						// added to mark that it was given.
						parameters.addOption( option.getName(), cl.getOptionValue( option.getName() ) );
					}
				}
				parameters.setArgs( cl.getArgs() );
			} else {
				parameters.setArgs( args );
			}
		} catch ( Exception e ) {
			// A missing required option or an unknown one ends up here; the error is shown and
			// nothing is run.
			getConsole().error( "invalid options, detail: " + e.getMessage() );
			return null;
		}

		DefaultProcess r = new DefaultProcess();
		// An id is taken only after parsing succeeds, so a rejected line uses up no process id.
		r.setId( getNextProcessId() );
		// The whole raw line is the name, and execute's error message shows it.
		r.setName( line );
		r.setNohup( nohup );
		r.setBackground( background );
		r.setCommand( command );
		r.setParameters( parameters );
		return r;
	}

	/**
	 * 分解します。
	 * 
	 * @param line
	 * @return
	 */
	protected String[] split( String line ) {
		if ( line == null || line.equals( "" ) ) {
			return new String[] {};
		}
		// 二重引用符で囲まれた部分を一旦ダミー文字列に置き換える
		final String pattern = "\\s+\"(.*?[^\\\\])\"\\s*";
		// A quoted part must follow whitespace and end in a character other than a backslash, so a
		// quote opening the line or empty quotes are not grouped. E.g. echo "a b" c becomes echo,
		// a placeholder, c; the placeholder maps back to a b.
		Pattern p = Pattern.compile( pattern );
		Map< String, String > replacements = new HashMap< String, String >();
		while ( true ) {
			Matcher m = p.matcher( line );
			if ( !m.find() ) {
				break;
			}
			String src = m.group( 1 );
			// Class name, time and the running count make the placeholder unique within this call
			// and unlikely to equal a real token.
			String dst = "_" + getClass().getName() + "_" + System.currentTimeMillis() + "_" + replacements.size();
			// Spaces around the placeholder make it a token of its own for the split below.
			line = m.replaceFirst( " " + dst + " " );
			replacements.put( dst, src );
		}
		// Splitting on single whitespace characters keeps empty tokens: "a  b" gives ["a","","b"],
		// and a leading space makes the first token empty, which then fails the command lookup.
		String[] args = line.split( "\\s" );
		// 一旦ダミーで置き換えた文字列を置き換える
		for ( int i = 0; i < args.length; i++ ) {
			// Puts back the quoted text, without its quotes, where a placeholder stands.
			String src = replacements.get( args[ i ] );
			if ( src != null ) {
				args[ i ] = src;
			}
		}
		return args;
	}

	/**
	 * afterPropertiesSet is called by hand, as Spring would, so the bean creates the shell before
	 * getObject returns it; start then launches the reader thread and main returns.
	 */
	public static void main( String[] args ) {
		try {
			DefaultShellFactory factory = new DefaultShellFactory();
			factory.setConsoleFactory( new PlatformConsoleFactory() );
			DefaultShellFactoryBean bean = new DefaultShellFactoryBean();
			bean.setFactory( factory );
			bean.afterPropertiesSet();
			Shell shell = (Shell) bean.getObject();
			shell.start();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

}
