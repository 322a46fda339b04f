/*
 * Runs every parser through a fixed lifecycle: open must come before readLine or read, and close
 * ends it. Subclasses supply only doOpen, doClose and doReadLine. An atomic flag tracks the state,
 * and any exception from a subclass step is rethrown as a RuntimeException with the original as
 * its cause.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.csv.CsvParser;

public abstract class AbstractCsvParser extends AbstractCsvFormat implements CsvParser {

    /**
     * Read by the subclasses in doOpen, so it must be set before open to take effect.
     */
    private boolean skipEmptyLine = true ;
    /**
     * Changed with compareAndSet, so if two threads call open at once, only one of them runs
     * doOpen.
     */
    private AtomicBoolean open = new AtomicBoolean(false) ;

    public AbstractCsvParser(){
        super() ;
    }

    protected abstract void doOpen() throws Exception ;
    protected abstract void doClose() throws Exception ;
    protected abstract String[] doReadLine() throws Exception ;

    @Override
    public final void open() {
        if(!open.compareAndSet(false, true)){
            throw new IllegalArgumentException("the csv parser has already been opened") ;
        }
        try{
            doOpen() ;
        } catch(Exception e){
            throw new RuntimeException("failed to open", e) ;
        }
    }

    @Override
    public final void close() {
        // Closing a parser that is not open returns quietly, so close may be called more than
        // once.
        if(!open.compareAndSet(true, false)){
            return ;
        }
        try{
            doClose() ;
        } catch(Exception e){
            throw new RuntimeException("failed to close", e) ;
        }
    }

    @Override
    public final String[] readLine() {
        if(!open.get()){
            throw new IllegalArgumentException("the csv parser has not been opened") ;
        }

        try{
            return doReadLine() ;
        } catch(Exception e){
            throw new RuntimeException("failed to read line", e) ;
        }
    }

    @Override
    public final List<String[]> read() {
        if(!open.get()){
            throw new IllegalArgumentException("the csv parser has not been opened") ;
        }

        try{
            List<String[]> r = new LinkedList<String[]>() ;
            String[] line ;
            // doReadLine returning null marks the end, and lines already taken by readLine are not
            // included.
            while((line = doReadLine()) != null){
                r.add(line) ;
            }
            return r ;
        } catch(Exception e){
            throw new RuntimeException("failed to read line", e) ;
        }
    }

    public boolean isSkipEmptyLine() {
        return skipEmptyLine;
    }

    public void setSkipEmptyLine(boolean skipEmptyLine) {
        this.skipEmptyLine = skipEmptyLine;
    }
}
