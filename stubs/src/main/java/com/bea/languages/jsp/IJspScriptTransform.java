// Stand-in for the host compiler framework: the transform that writes a page as scripting-language source.
package com.bea.languages.jsp;

import com.bea.compiler.ICPL;
import com.bea.compiler.IToken;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.jsptransition.ILangNode;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.TypeDeclaration;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Called by the page walker for each part of a page, in page order; writes the generated source
 * through its {@link ITransformContext}.
 */
public interface IJspScriptTransform
{
    /**
     * The walker's side: where the source goes and what the page declares.
     */
    interface ITransformContext
    {
        void append(String text);

        void appendNewline();

        void appendOpenCurlyBrace();

        void appendCloseCurlyBrace();

        /** Writes the attribute's value tokens as mapped source. */
        void addTokens(ITransformAttribute attr);

        void setEncoding(String charset);

        void setTransformedClassName(String classname);

        VariableInfo getVariable(String name);

        ITransformConversion getConversion(String type);

        void addVariableSync(int scope);

        void addElementAttributeValue(ITransformAttribute attr);

        void addTagFragment(String fragmentId, Map parentMap);

        void addAttributeFragment(ITransformAttribute attr);

        ICPL getCPL();

        IFile getFile();

        TypeDeclaration resolveType(String clazz);

        /** The bean properties of a type. */
        Iterator findProperties(TypeDeclaration outerType);

        ICompositeFileBuilder getCompositeFileBuilder();

        void setInJspService(boolean inJspService);

        boolean isInJspService();

        void setInFragmentHelper(boolean inFragmentHelper);

        boolean isInFragmentHelper();
    }

    /**
     * A custom tag as the transform writes it.
     */
    interface ITransformTag
    {
        /** The generated name of the tag handler variable. */
        String getName();

        String getTagClassName();

        boolean isBody();

        boolean isIteration();

        boolean isSimple();

        boolean isTryCatch();

        boolean isEmpty();

        boolean isReusable();

        boolean isTagfileTag();

        String getJspId();

        Map getAliasMap();

        String getAttributeValue(String attrName);
    }

    /**
     * An attribute of a tag or action as the transform writes it.
     */
    interface ITransformAttribute
    {
        IQualifiedName getParentName();

        String getName();

        String getValue();

        boolean hasRequestTimeValue();

        boolean isElementAttribute();

        Object getAttributeInstance();

        String getType();

        String getIntrospectedType();

        boolean isDynamicAttribute();

        boolean isFragment();

        boolean isELExpression();

        PropertyDescriptor getPropertyDescriptor();
    }

    /**
     * How a string converts to a type.
     */
    interface ITransformConversion
    {
        String getTypeName();

        int getTypeCode();

        boolean isPrimitive();

        boolean isArray();

        boolean isStringConvertible();
    }

    void setDirectives(IJspDirectives directives);

    void addBeforePage();

    void addAfterPage();

    void addBeforeDeclarations();

    void addAfterDeclarations();

    void addBeforeServiceElements();

    void addAfterServiceElements();

    void addFragmentHelper(Map parentMap);

    void addBeforeScriptlet();

    void addAfterScriptlet();

    void addBeforeExpression();

    void addAfterExpression();

    void addBeforeDeclaration();

    void addAfterDeclaration();

    void addTemplate(String text);

    void addTemplateDeclare(String text);

    void addELEvaluate(String expression, ILangNode node, ITransformAttribute attr);

    /** Whether the transform writes the standard action of that library itself. */
    boolean isWellKnown(URI uri);

    void addActionBefore(URI uri, String action, Map attributes);

    void addActionAfter(URI uri, String action, Map attributes);

    void addActionEmpty(URI uri, String action, Map attributes);

    boolean isStartScope(IToken token);

    boolean isEndScope(IToken token);

    boolean canReuseTagInstance(IToken token);

    void addTagDeclare(ITransformTag tag);

    void addTagInit(ITransformTag tag, ITransformTag parent, boolean inService);

    void addTagFunctionCall(ITransformTag tag, ITransformTag parent, boolean inService);

    void addTagFunctionBodyHeader(ITransformTag tag, ITransformTag parent);

    void addTagFunctionBodyTail(ITransformTag tag);

    void addTagBeforeProperty(ITransformTag tag, ITransformAttribute attr);

    void addTagProperty(ITransformTag tag, ITransformAttribute attr);

    void addTagAfterProperty(ITransformTag tag, ITransformAttribute attr);

    void addTagStartTry(ITransformTag tag);

    void addTagBefore(ITransformTag tag);

    /** Writes the tag's body as a fragment and answers the fragment's variable. */
    String addTagFragment(ITransformTag tag);

    void addTagAfter(ITransformTag tag, boolean inService);

    void addTagEndTry(ITransformTag tag);

    void addTagVariable(ITransformTag tag, String name, String className, boolean declare, boolean synchronize);
}
