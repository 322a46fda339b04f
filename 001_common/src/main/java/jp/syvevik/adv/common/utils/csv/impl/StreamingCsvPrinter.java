/*
 * Writes CSV records to an OutputStream supplied by the caller through CsvWriter, taking the
 * delimiter, encoding and qualifier from the format when open is called.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import com.csvreader.CsvWriter;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamingCsvPrinter extends AbstractCsvPrinter {

    private CsvWriter writer ;
    private final OutputStream output ;

    public StreamingCsvPrinter(OutputStream output){
        this.output = output ;
    }

    public OutputStream getOutput() {
        return output;
    }

    @Override
    protected void doOpen() throws Exception {
        writer = new CsvWriter(
            output,
            getDelimiter(),
            Charset.forName(getEncoding())
        ) ;
        writer.setTextQualifier(getQualifier()) ;
        // With useQualifier true, the qualifier is forced around every field.
        writer.setForceQualifier(isUseQualifier()) ;
    }

    @Override
    protected void doClose() throws Exception {
        writer.close() ;
        writer = null ;
    }

    @Override
    protected void doWrite(String[] line) throws Exception {
        writer.writeRecord(line) ;
        // With autoFlush on, each record is pushed to the stream as soon as it is written, which
        // matters when the stream is read while writing continues.
        if(isAutoFlush()){
            writer.flush() ;
        }
    }
}
