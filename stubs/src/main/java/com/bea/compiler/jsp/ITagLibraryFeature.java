// Stand-in for the host compiler framework: the tag library feature (TLDs and tag files) of a compilation.
package com.bea.compiler.jsp;

import com.bea.wlw.filesystem.IFile;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.Map;

import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * Finds tag libraries by URI and tag files by location.
 */
public interface ITagLibraryFeature
{
    /**
     * A tag library with the extensions the plug-in adds to TagLibraryInfo.
     */
    interface ITagLibInfoEx
    {
        String getURI();

        String getPrefixString();

        String getReliableURN();

        /** The library as a TagLibraryInfo. */
        TagLibraryInfo getTagLibraryInfo();

        ITagInfoEx getTagEx(String name);

        ITagInfoEx[] getTagsEx();

        ITagFileInfoEx[] getTagFilesEx();

        /** The validator class name, or null. */
        String getValidator();

        Map getValidatorInitParameters();

        /** An extension property of the library, or null. */
        String getPropertyEx(String prop);

        /** The URI of the library that the prefix links to, or null. */
        String getLink(String prefix);

        /** Records a file that uses this library. */
        void addDependency(IFile file);

        /** The libraries of the page this library is used on, by prefix. */
        Map getTagLibs();

        void setTagLibs(Map tagLibs);

        boolean isCaseSensitive();

        boolean getIsImplicit();

        boolean getIsValidImplicit();

        boolean isJsp2Dot1();
    }

    /**
     * A tag with the extensions the plug-in adds to TagInfo.
     */
    interface ITagInfoEx
    {
        String getTagName();

        void addAttribute(ITagAttrInfoEx attr);

        String getTagClassName();

        String getBodyContent();

        void setBodyContent(String bodyContent);

        void setDisplayName(String displayName);

        void setSmallIcon(String smallIcon);

        void setLargeIcon(String largeIcon);

        void setInfoString(String infoString);

        TagExtraInfo getTagExtraInfo();

        void setTagExtraInfo(TagExtraInfo tei);

        TagVariableInfo[] getTagVariableInfos();

        void addVariable(TagVariableInfo variable);

        ITagAttrInfoEx getAttributeEx(String name);

        ITagAttrInfoEx[] getAttributesEx();

        ITagLibInfoEx getTagLibraryEx();

        boolean hasDynamicAttributes();

        void setHasDynamicAttributes(boolean dynamic);

        /** An extension property of the tag, or null. */
        String getPropertyEx(String prop);

        boolean isDeprecated();

        boolean isHidden();

        boolean isJsp2Dot1();
    }

    /**
     * A tag attribute with the extensions the plug-in adds to TagAttributeInfo.
     */
    interface ITagAttrInfoEx
    {
        String getName();

        String getTypeName();

        /** The type found by introspecting the tag handler, or null. */
        String getIntrospectedTypeName();

        boolean isRequired();

        boolean canBeRequestTime();

        boolean isFragment();

        boolean isDeferredValue();

        boolean isDeferredMethod();

        String getExpectedTypeName();

        String getMethodSignature();

        String getExpectedReturnType();

        String[] getExpectedParamTypes();

        /** The kind of attribute value the tag accepts. */
        int getAttributeType();

        PropertyDescriptor getPropertyDescriptor();

        /** An extension property of the attribute, or null. */
        String getPropertyEx(String prop);

        boolean isDeprecated();
    }

    /**
     * A tag file with the extensions the plug-in adds to TagFileInfo.
     */
    interface ITagFileInfoEx
    {
        String getPath();

        ITagInfoEx getTagInfoEx();

        String getDynamicAttributeMapName();

        void setDynamicAttributeMapName(String dynamicAttributeMapName);

        /** Whether a TLD declares the tag file. */
        boolean getIsTagFileInTLD();

        boolean isJsp2Dot1();
    }

    /** The tag library for a URI used with a prefix, or null. */
    ITagLibInfoEx getTagLibraryInfo(String uri, String prefix);

    /** The tag library for a URI of the given URI format used with a prefix, or null. */
    ITagLibInfoEx getTagLibraryInfo(String uri, String prefix, int uriFormat);

    /** The tag file info for a tag file, made when create is set and there is none yet. */
    ITagFileInfoEx getTagFileInfo(URI tagFile, boolean create);
}
