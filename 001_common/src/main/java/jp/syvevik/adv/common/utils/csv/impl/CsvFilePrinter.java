/*
 * Writes CSV records to a file through CsvWriter, taking the delimiter, encoding and qualifier
 * from the format when open is called.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import com.csvreader.CsvWriter;

import java.io.File;
import java.nio.charset.Charset;

public class CsvFilePrinter extends AbstractCsvPrinter {

    private final File file ;
    private CsvWriter writer ;

    public CsvFilePrinter(File file){
        this.file = file ;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected void doOpen() throws Exception {
        writer = new CsvWriter(
            file.getAbsolutePath(),
            getDelimiter(),
            Charset.forName(getEncoding())
        ) ;
        writer.setTextQualifier(getQualifier()) ;
        // With useQualifier true, every field is wrapped in the qualifier, not only the fields
        // that need it.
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
        // Flushes after each record only when autoFlush is on; otherwise records may stay buffered
        // until close.
        if(isAutoFlush()){
            writer.flush() ;
        }
    }
}
