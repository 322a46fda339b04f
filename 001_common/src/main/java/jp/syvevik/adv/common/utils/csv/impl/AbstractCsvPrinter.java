/*
 * Gives every printer the same open, write and close lifecycle over the subclass hooks doOpen,
 * doWrite and doClose, guarded by an atomic open flag. Opening twice throws, closing when not open
 * does nothing, and writing before open throws. Hook exceptions come back as a RuntimeException
 * naming the record being written.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.csv.CsvPrinter;

public abstract class AbstractCsvPrinter  extends AbstractCsvFormat implements CsvPrinter {
    /**
     * Checked by the subclasses after each written record to decide whether to flush.
     */
    private boolean autoFlush = false ;
    private AtomicBoolean open = new AtomicBoolean(false) ;

    protected abstract void doOpen() throws Exception ;
    protected abstract void doClose() throws Exception ;
    protected abstract void doWrite(String[] line) throws Exception ;

    public AbstractCsvPrinter(){
        super() ;
    }

    public final void open() {
        if(!open.compareAndSet(false, true)){
            throw new IllegalArgumentException("the csv printer has already been opened") ;
        }

        try{
            doOpen() ;
        } catch(Exception e){
            throw new RuntimeException("failed to open", e) ;
        }
    }

    public final void close() {
        if(!open.compareAndSet(true, false)){
            return ;
        }
        try{
            doClose() ;
        } catch(Exception e){
            throw new RuntimeException("failed to close", e) ;
        }
    }

    public final void write(String[] line) {
        if(!open.get()){
            throw new IllegalArgumentException("the csv printer has not been opened") ;
        }

        try{
            doWrite(line) ;
        } catch(Exception e){
            throw new RuntimeException("failed to write: " + Arrays.toString(line), e) ;
        }
    }

    /**
     * Unlike the single-line write, this method is not final. It checks the open flag once and
     * then writes the lines in order. On a failure it stops at that line, and the lines before it
     * stay written.
     */
    public void write(List<String[]> lines) {
        if(!open.get()){
            throw new IllegalArgumentException("the csv printer has not been opened") ;
        }

        for(String[] line: lines){
            try{
                doWrite(line) ;
            } catch(Exception e){
                throw new RuntimeException("failed to write: " + Arrays.toString(line), e) ;
            }
        }
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }
}
