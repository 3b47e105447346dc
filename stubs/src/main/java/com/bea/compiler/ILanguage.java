// Stand-in for the host compiler framework: a language known to the host.
package com.bea.compiler;

/**
 * A language: its name, the host it belongs to, and its token classes for colouring.
 */
public interface ILanguage
{
    /** Where a language may stand: as a file of its own, or only nested in another. */
    enum LanguageType
    {
        ROOT_ONLY,
        NESTED_ONLY
    }

    String getName();

    IJavelin getJavelin();

    LanguageType getLanguageType();

    String getTokenClass(int type);

    String[] getTokenClasses();

    boolean isPossibleCompletionChar(char ch);
}
