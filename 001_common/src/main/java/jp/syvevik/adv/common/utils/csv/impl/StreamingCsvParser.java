/*
 * Reads CSV records from an InputStream supplied by the caller, using CsvReader configured from
 * the format and skip settings when open is called. Apart from its source, it works like the file
 * parser.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import com.csvreader.CsvReader;

import java.io.InputStream;
import java.nio.charset.Charset;

public class StreamingCsvParser extends AbstractCsvParser {

    private CsvReader reader ;
    /**
     * Supplied by the caller; the reader built around it in doOpen reads from it until readRecord
     * reports the end.
     */
    private InputStream inputStream ;

    public StreamingCsvParser(InputStream inputStream){
        this.inputStream = inputStream ;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    protected void doOpen() throws Exception {
        reader = new CsvReader(
            inputStream,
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
        // The reader is cleared, so a later open builds a fresh one on the same stream.
        reader = null ;
    }

    @Override
    protected String[] doReadLine() throws Exception {
        if(!reader.readRecord()){
            return null ;
        }
        return reader.getValues() ;
    }
}
