/*
 * Holds the CSV settings shared by parsers and printers, with defaults of a comma delimiter, a
 * double-quote qualifier, utf-8 encoding and qualifiers on.
 */
package jp.syvevik.adv.common.utils.csv.impl;

import jp.syvevik.adv.common.utils.csv.CsvFormat;

public abstract class AbstractCsvFormat implements CsvFormat {

    private char delimiter = ',' ;
    private char qualifier = '"' ;
    /**
     * Passed to Charset.forName by the file and stream subclasses when they open, so an unknown
     * name fails at open time, not here.
     */
    private String encoding = "utf-8" ;
    private boolean useQualifier = true ;

    public AbstractCsvFormat(){
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getQualifier() {
        return qualifier;
    }

    public void setQualifier(char qualifier) {
        this.qualifier = qualifier;
    }

    public boolean isUseQualifier() {
        return useQualifier;
    }

    public void setUseQualifier(boolean userQualifier) {
        this.useQualifier = userQualifier;
    }

}
