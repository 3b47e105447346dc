// Stand-in for the host compiler framework: the directives a JSP page or tag file declares.
package com.bea.languages.jsp;

import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IIncludeInfo;

import java.util.List;
import java.util.Map;

/**
 * The page, tag and taglib directive values of a page, as a script transform reads them.
 */
public interface IJspDirectives
{
    /**
     * The text of one directive value (an import or extends) and the include it came from.
     */
    interface IDirectiveInfo
    {
        ITokenStream getTokenStream();

        IIncludeInfo getIncludeInfo();
    }

    /** The page's extends value, or null. */
    IDirectiveInfo getExtends();

    IDirectiveInfo[] getImports();

    IIncludeInfo[] getImportIncludes();

    List getOutputActions();

    /** Web-application relative paths of the files the page depends on. */
    String[] getSourceDependencies();

    boolean isSessionAware();

    int getBufferSize();

    boolean isAutoFlushed();

    boolean isThreadSafe();

    String getInfo();

    boolean isErrorPage();

    String getErrorPage();

    String getContentType();

    String getPageEncoding();

    /** The tag libraries (ITagLibInfoEx) by prefix. */
    Map getTagLibraries();

    boolean isTagFile();

    /** The tag file's info, or null for a page. */
    ITagLibraryFeature.ITagFileInfoEx getTagFileInfo();

    boolean isELIgnored();

    Map getElementAttributes();

    boolean getOmitXmlDeclaration();

    /** Only the first call takes effect. */
    void setOmitXmlDeclaration(boolean omit);

    boolean isScriptingInvalid();

    boolean isDeferredSyntaxAllowedAsLiteral();

    boolean isTrimDirectiveWhitespaces();

    boolean isXMLDocument();

    List getMappedFunctions();

    boolean isJsp2Dot1();

    boolean containsNameFromAttributes();
}
