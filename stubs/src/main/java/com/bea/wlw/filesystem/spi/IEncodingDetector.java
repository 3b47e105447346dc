// Stand-in for the host compiler framework: finds the encoding a file's text declares.
package com.bea.wlw.filesystem.spi;

/**
 * Decides a file's encoding from its first bytes and the encoding its text declares.
 */
public interface IEncodingDetector
{
    /** The encoding the text declares, or null. */
    String findDeclaredEncoding(String strSnippet);

    /** The encoding family the first bytes suggest (used to read the header), or null. */
    String guessEncodingFamily(byte[] abContent);

    String getDefaultEncoding();

    boolean isBomPreferred();

    /** How many leading bytes to examine. */
    int getPreferredHeaderSize();

    /** The declared encoding, else the default one. */
    String decideEncoding(String strSnippet);
}
