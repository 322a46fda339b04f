/*
 * Runs an interactive shell on top of a lifecycle: starting it sets up a thread factory and a
 * fixed background pool, starts the console, and launches a ConsoleReader thread. That thread
 * loops reading a line, handing it to the subclass's parse, and passing any resulting Process to
 * submit. submit runs foreground processes on the reader thread and returns an already completed
 * future, while background processes go to the pool and stay listed in backgroundProcesses until
 * they end. Listeners are told before and after reading, parsing and executing. Stopping sets the
 * reader's flag, stops the console, then shuts the pool down within what is left of the timeout.
 */
package jp.syvevik.adv.common.application.shell.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Process;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.console.BlockableConsole;
import jp.syvevik.adv.common.application.shell.console.DummyConsole;
import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.concurrent.future.DummyFuture;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell Default Implementation
 * 
 */
public abstract class AbstractShell extends AbstractLifecycle implements Shell {

	// ---------------------------------------------------------------------
	// Initialize Logger
	// ---------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger( AbstractShell.class );

	// ---------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------
	protected Object id;
	/**
	 * Passed to readLine on every pass of the reader loop, so a change shows at the next prompt.
	 */
	protected String prompt = ">";
	/**
	 * Set by doStart just before its thread starts and cleared by doStop after terminate is called
	 * on it.
	 */
	protected ConsoleReader consoleReader;

	// ---------------------------------------------------------------------
	// Thread Safe Properties
	// ---------------------------------------------------------------------
	protected final AtomicLong processIdGenerator = new AtomicLong( 1 );
	/**
	 * Read only in doStart, and only when no executor was supplied, so a change after start does
	 * not resize the running pool.
	 */
	protected final AtomicInteger backgroundThreadCount = new AtomicInteger( 2 );
	/**
	 * Has to be set before start, because doStart starts it and the reader thread reads from it.
	 */
	protected final AtomicReference< Console > console = new AtomicReference< Console >();
	/**
	 * A copy-on-write list lets the notify loops iterate on the reader or pool threads while
	 * listeners are added or removed elsewhere, without ConcurrentModificationException.
	 */
	protected final CopyOnWriteArrayList< Shell.Listener > listeners = new CopyOnWriteArrayList< Shell.Listener >();
	protected final AtomicReference< ThreadFactory > threadFactory = new AtomicReference< ThreadFactory >();
	/**
	 * doStop takes it out with getAndSet(null), so a later doStart builds a new pool instead of
	 * reusing a shut-down one.
	 */
	protected final AtomicReference< ExecutorService > backgroundExecutor = new AtomicReference< ExecutorService >();
	/**
	 * Keyed by process id; BackgroundProcess.execute adds the entry and call removes it when the
	 * process ends, whether it succeeds or fails.
	 */
	protected final ConcurrentHashMap< Long, BackgroundProcess > backgroundProcesses = new ConcurrentHashMap< Long, BackgroundProcess >();

	/**
	 * @{inheritDoc }
	 */
	@Override
	protected void doStart() throws Exception {
		// compareAndSet keeps a factory injected through setThreadFactory and creates the named
		// default only when none is set; with a null id the name becomes "shell-null".
		threadFactory.compareAndSet( null, new XThreadFactory( "shell-" + getId() ) );
		if ( backgroundExecutor.get() == null ) {
			// Pool threads come from the same thread factory as the reader thread.
			backgroundExecutor.set( Executors.newFixedThreadPool( getBackgroundThreadCount(), getThreadFactory() ) );
		}
		// The console is started before the reader thread exists, so the first readLine finds it
		// running.
		getConsole().start();
		if ( getConsole() instanceof Listener ) {
			addListener( (Listener) getConsole() );
		}
		// The field is assigned before the thread starts, so doStop always has a reader to
		// terminate.
		getThreadFactory().newThread( ( consoleReader = new ConsoleReader() ) ).start();
	}

	/**
	 * @{inheritDoc }
	 */
	@Override
	protected void doStop( long timeout ) throws Exception {
		// terminate only sets a flag; a reader blocked in readLine leaves its loop once that read
		// returns.
		consoleReader.terminate();
		consoleReader = null;
		// Each stop step gets the timeout returned by the step before it as its budget, so console
		// and pool share one time budget.
		timeout = LifecycleUtils.stop( getConsole(), timeout );
		timeout = ConcurrentUtils.shutdownAndAwaitTermination( backgroundExecutor.getAndSet( null ), timeout );
	}

	/**
	 * 一行を分解して、プロセスを生成します。
	 * 
	 * @param line
	 *            一行
	 * @return プロセス、実行するものがなければ null
	 */
	protected abstract Process parse( String line ) throws Exception;

	/**
	 * コンストラクタ
	 */
	public AbstractShell() {
		// The id stays null until setId is called; the thread name built in doStart uses it.
		this( null );
	}

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 *            識別子
	 */
	public AbstractShell( Object id ) {
		this.id = id;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Object getId() {
		return id;
	}

	/**
	 * IDを設定します。
	 * 
	 * @param id
	 *            設定値
	 */
	public void setId( Object id ) {
		this.id = id;
	}

	/**
	 * プロンプトを返します。
	 */
	public String getPrompt() {
		return prompt;
	}

	/**
	 * プロンプトを設定します。
	 */
	public void setPrompt( String prompt ) {
		this.prompt = prompt;
	}

	/**
	 * @{inheritDoc}
	 */
	public Console getConsole() {
		return console.get();
	}

	/**
	 * @{inheritDoc}
	 */
	public void setConsole( Console console ) {
		this.console.set( console );
	}

	/**
	 * バックグラウンドスレッド数を返します。
	 */
	public int getBackgroundThreadCount() {
		return backgroundThreadCount.get();
	}

	/**
	 * バックグラウンドスレッド数を設定します。
	 */
	public void setBackgroundThreadCount( int count ) {
		this.backgroundThreadCount.set( count );
	}

	/**
	 * スレッドファクトリを返します。
	 */
	public ThreadFactory getThreadFactory() {
		return threadFactory.get();
	}

	/**
	 * スレッドファクトリを設定します。
	 */
	public void setThreadFactory( ThreadFactory factory ) {
		this.threadFactory.set( factory );
	}

	/**
	 * バックグラウンド実行用のExecutorを返します。
	 */
	public ExecutorService getBackgroundExecutor() {
		return backgroundExecutor.get();
	}

	/**
	 * バックグラウンド実行用のExecutorを設定します。
	 */
	public void setBackgroundExecutor( ExecutorService executor ) {
		backgroundExecutor.set( executor );
	}

	/**
	 * @{inheritDoc}
	 */
	public List< Listener > getListeners() {
		// Returns a copy, so changes to the returned list do not affect the registered listeners.
		return new ArrayList< Listener >( listeners );
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean addListener( Listener listener ) {
		// A null listener is ignored and reported as not added.
		if ( listener == null ) {
			return false;
		}
		return listeners.add( listener );
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean removeListener( Listener listener ) {
		if ( listener == null ) {
			return false;
		}
		return listeners.remove( listener );
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void setListeners( List< Listener > listeners ) {
		// Replaces the whole list; a null argument leaves no listeners.
		this.listeners.clear();
		if ( listeners != null ) {
			this.listeners.addAll( listeners );
		}
	}

	/**
	 * The read and parse notifications run on the reader thread, while execute notifications for
	 * background processes run on pool threads.
	 */
	protected void notifyBeforeReadLine() {
		for ( Listener l : listeners ) {
			l.beforeReadLine( this );
		}
	}

	protected void notifyAfterReadLine( String command ) {
		for ( Listener l : listeners ) {
			l.afterReadLine( this, command );
		}
	}

	/**
	 * @param line
	 * @param p
	 * @param e
	 */
	protected void notifyAfterParseLine( String line, Process p, Exception e ) {
		// p is null when parse threw or found nothing to run; e is set only when parse threw.
		for ( Listener l : listeners ) {
			l.afterParseLine( this, line, p, e );
		}
	}

	/**
	 * @param p
	 */
	protected void notifyBeforeExecuteProcess( Process p ) {
		for ( Listener l : listeners ) {
			l.beforeExecuteProcess( this, p );
		}
	}

	/**
	 * @param p
	 * @param r
	 * @param e
	 */
	protected void notifyAfterExecuteProcess( Process p, Object r, Exception e ) {
		// On failure r is null and e holds the exception; on success e is null.
		for ( Listener l : listeners ) {
			l.afterExecuteProcess( this, p, r, e );
		}
	}

	// ---------------------------------------------------------------------
	// Run Command
	// ---------------------------------------------------------------------

	/**
	 * @param process
	 * @return
	 */
	public Future< Object > submit( final Process process ) {
		// The process's own background flag picks the path; a foreground run blocks the caller
		// until the command finishes.
		if ( process.isBackground() ) {
			return new BackgroundProcess( process ).execute();
		} else {
			return new ForegroundProcess( process ).execute();
		}
	}

	@Override
	public List< Process > getBackgroundProcesses() {
		// A snapshot of processes still tracked; one that has finished is already gone from the
		// map and is not listed.
		List< Process > r = new ArrayList< Process >();
		for ( BackgroundProcess bp : backgroundProcesses.values() ) {
			r.add( bp.process );
		}
		return r;
	}

	@Override
	public Future< Object > foreground( Long processId ) {
		// Returns null for an unknown id or for a process that has already finished.
		BackgroundProcess bp = backgroundProcesses.get( processId );
		if ( bp == null ) {
			return null;
		}
		// Only a process on a BlockableConsole is affected; a nohup process runs on a DummyConsole
		// and is left as it is, though its future is still returned.
		bp.foreground();
		return bp.result;
	}

	/**
	 * 次のプロセスIDを返します。
	 * 
	 * @return 次のプロセスID
	 */
	protected Long getNextProcessId() {
		// Ids start at 1 and go up by one per call, e.g. 1, 2, 3.
		return processIdGenerator.getAndIncrement();
	}

	/**
	 * @param process
	 * @param console
	 * @return
	 * @throws Exception
	 */
	protected Object execute( Process process, Console console ) throws Exception {
		try {
			if ( isVerbose() && LOGGER.isInfoEnabled() ) {
				LOGGER.info( "start to execute process: {}", process );
			}
			// notify
			notifyBeforeExecuteProcess( process );
			// execute
			Object r = process.execute( console );
			// notify
			notifyAfterExecuteProcess( process, r, null );
			if ( isVerbose() && LOGGER.isInfoEnabled() ) {
				LOGGER.info( "process: {} was successfully executed, return value: {}", process, r );
			}
			return r;
		} catch ( Exception e ) {
			// On failure the error is logged, written to the console this run was given, passed to
			// listeners, then rethrown so the returned future carries it.
			LOGGER.error( "failed to execute process: " + process, e );
			console.error( "failed to execute: " + process.getName(), e );
			// notify
			notifyAfterExecuteProcess( process, null, e );
			throw e;
		}
	}

	/**
	 * Runs its process on the calling thread and wraps the outcome in a future that is already
	 * complete.
	 */
	protected class ForegroundProcess {

		private final Process process;

		/**
		 * @param process
		 */
		public ForegroundProcess( Process process ) {
			this.process = process;
		}

		/**
		 * @return
		 */
		public Future< Object > execute() {
			DummyFuture< Object > r = new DummyFuture< Object >();
			try {
				Object obj = AbstractShell.this.execute( process, getConsole() );
				r.setResult( obj );
			} catch ( Throwable t ) {
				// Catching Throwable puts errors into the future too, so a failing foreground
				// command does not end the reader loop.
				r.setThrowable( t );
			}
			return r;
		}

	}

	/**
	 * Runs one process on the background pool against its own console and keeps the pool's future
	 * for foreground.
	 */
	protected class BackgroundProcess implements Callable< Object > {

		private Future< Object > result;
		private final Process process;
		private final Console console;

		/**
		 * @param process
		 */
		public BackgroundProcess( Process process ) {
			this.process = process;
			// nohup processes get a DummyConsole; others get a BlockableConsole around the shell's
			// console, which foreground later unblocks.
			if ( process.isNohup() ) {
				console = new DummyConsole();
			} else {
				console = new BlockableConsole( false, getConsole() );
			}
		}

		/**
		 * フォアグラウンド実行に切り替えます。
		 */
		public void foreground() {
			if ( console instanceof BlockableConsole ) {
				( (BlockableConsole) console ).unblock();
			}
		}

		/**
		 * @return
		 */
		public Future< Object > execute() {
			// Registering before submit matters: a fast task's finally-block removal could
			// otherwise run before the put and leave a stale entry.
			backgroundProcesses.put( process.getId(), this );
			// The future is stored so foreground can return it to a caller waiting on the process.
			return ( result = backgroundExecutor.get().submit( this ) );
		}

		/**
		 * @{inheritDoc}
		 */
		@Override
		public Object call() throws Exception {
			try {
				return AbstractShell.this.execute( process, console );
			} finally {
				backgroundProcesses.remove( process.getId() );
			}
		}

	}

	protected class ConsoleReader implements Runnable {

		/**
		 * An AtomicBoolean makes the flag set by the stopping thread visible to the reader thread.
		 */
		private AtomicBoolean terminated = new AtomicBoolean( false );

		/**
		 * 読み込みを終了します。
		 */
		public void terminate() {
			LOGGER.info( "terminating console reader" );
			terminated.set( true );
		}

		/**
		 * @{inheritDoc}
		 */
		@Override
		public void run() {
			LOGGER.info( "console reader was successfully started" );
			while ( !terminated.get() ) {
				try {
					// notify
					notifyBeforeReadLine();
					// Blocks until the console returns a line or null.
					String line = getConsole().readLine( getPrompt() );
					notifyAfterReadLine( line );
					// A null line ends the loop, as does termination during the read; after-read
					// listeners have already seen the line, null included.
					if ( line == null || terminated.get() ) {
						LOGGER.info( "" );
						break;
					}

					Process process = null;
					Exception parsingException = null;
					try {
						// A parse failure is reported and the loop goes on with the next line.
						process = parse( line );
					} catch ( Exception e ) {
						parsingException = e;
						// ON ERROR
						LOGGER.error( "failed to parse command: " + line, e );
						getConsole().error( "failed to parse command: " + line, e );
					}
					// notify
					notifyAfterParseLine( line, process, parsingException );
					// null means nothing to run, such as an empty line or an unknown command, so
					// the loop just prompts again.
					if ( process == null ) {
						continue;
					}

					// Foreground commands run here on the reader thread, so the next prompt waits
					// for them; their failures are already caught in ForegroundProcess, so this
					// catch handles errors that submit itself throws.
					try {
						// execute
						submit( process );
					} catch ( Exception e ) {
						// execution exception
						LOGGER.error( "failed to execute command: " + line, e );
						getConsole().error( "failed to execute command: " + line, e );
					}
				} catch ( Exception e ) {
					// unhandled exception
					LOGGER.error( "unhandled exception in console reader", e );
				}
			}
			LOGGER.info( "console reader was successfully terminated" );
		}

	}

}
