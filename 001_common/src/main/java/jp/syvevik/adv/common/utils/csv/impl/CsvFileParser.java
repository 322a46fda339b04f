/*
 * Reads CSV records from a file with the CsvReader library. The reader is configured from the
 * format and skip settings at the moment open is called.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import com.csvreader.CsvReader;

import java.io.File;
import java.nio.charset.Charset;

public class CsvFileParser extends AbstractCsvParser {

    private final File file ;
    private CsvReader reader ;

    public CsvFileParser(File file){
        this.file = file ;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected void doOpen() throws Exception {
        // Settings are copied here, so changing them after open has no effect until the parser is
        // closed and opened again.
        reader = new CsvReader(
            file.getAbsolutePath(),
            getDelimiter(),
            Charset.forName(getEncoding())
        ) ;
        reader.setTextQualifier(getQualifier()) ;
        reader.setUseTextQualifier(isUseQualifier()) ;
        reader.setSkipEmptyRecords(isSkipEmptyLine()) ;
    }

    @Override
    protected void doClose() throws Exception {
        reader.close() ;
        reader = null ;
    }

    @Override
    protected String[] doReadLine() throws Exception {
        // readRecord returns false at the end of input, and the null returned then tells read() to
        // stop.
        if(!reader.readRecord()){
            return null ;
        }
        return reader.getValues() ;
    }
}
