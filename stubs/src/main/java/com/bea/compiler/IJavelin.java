// Stand-in for the host compiler framework: the host engine that languages register with.
package com.bea.compiler;

/**
 * The host engine: its languages by name and file extension, and features for projects.
 */
public interface IJavelin
{
    void setDefaultLanguageForExtension(String extension, ILanguage language);

    ILanguage getLanguage(String name);

    /** Projects get a new instance of the implementation class for the feature interface. */
    void registerFeature(Class featureClass, Class implementationClass);

    /** True when run as the command-line compiler, not in the IDE. */
    boolean isCommandline();
}
