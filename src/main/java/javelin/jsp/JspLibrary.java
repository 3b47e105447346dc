/*
 * Describes the built-in jsp: actions as a tag library and checks each use of them, reporting
 * problems as error diagnostics. The constructor registers tag descriptions that name a nested
 * validator class by its class name, and each validator hands out a Grammar bound to an
 * IValidatorContext. A Grammar gets begin with the tag's first and last tokens, then recordValue
 * with attributes, then end. end reads the fields that recordValue filled, adds diagnostics to the
 * context's list and returns whether the tag is valid, so end must come after the recordValue
 * calls for the same tag. The static helpers resolve class names through the language environment
 * and find JavaBean properties by their get, is and set methods; the useBean, setProperty and
 * getProperty grammars rely on them.
 */
package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.IJspTagValidator;
import com.bea.languages.jsptransition.schema.IQualifiedName;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.DeclarationFilter;
import com.sun.mirror.util.TypeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import javelin.jsp.tag.TagAttrInfoEx;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagLibInfoEx;

/**
 * Built entirely in code: the constructor fills in the library description and its tags, and the
 * nested validator classes and static helpers below supply the checks behind them.
 */
public class JspLibrary
extends TagLibInfoEx
{    
    /**
     * Used both as the library's short name in the super call and as the prefix set right after
     * it, so the two always hold the same value.
     */
    private final static String STANDARD_LIBRARY_QUALIFIER = "jsp";
    
    
    ////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////

    protected JspLibrary()
    {
        // Passes the JSP page namespace URI as the library URI; BodyTag's parent check compares a
        // library's reliable URN with the same literal string.
        super("1.0", "1.2", STANDARD_LIBRARY_QUALIFIER, null, null, null, 
              "http://java.sun.com/JSP/Page", 
              "Library for the built-in jsp directives", 
              null, null, null, null, null);
        
        this.setPrefix(STANDARD_LIBRARY_QUALIFIER);
        
        // Only useBean, setProperty and getProperty are registered here. The other nested tag
        // classes are not registered here.
        addTag(createUseBeanTagInfo());
        addTag(createSetPropertyTagInfo());
        addTag(createGetPropertyTagInfo());
        
        //  TODO:  Do we need to create directive-plus-tag versions of 
        //  the directive tags?  
        
        // jsp:attribute
        // jsp:body
        // jsp:declaration
        // jsp:doBody
        // jsp:element
        // jsp:expression        
        // jsp:invoke
        // jsp:output (tagx?)
        // jsp:root (tagx?)
        // jsp:scriptlet
        // jsp:text (tagx?)
    }
    
    /**
     * Of the five attributes, only id is marked true in the second argument, matching the ATTLIST
     * in the grammar below where id is the one #REQUIRED attribute. The rule that class or type
     * must be present is not expressed in these descriptions; UseBeanTag's grammar checks it in
     * end.
     */
    private TagInfoEx createUseBeanTagInfo()
    {
        TagAttrInfoEx [] attrs = {
            new TagAttrInfoEx("id", true, "java.lang.String", false),
            new TagAttrInfoEx("scope", false, "java.lang.String", false),
            new TagAttrInfoEx("class", false, "java.lang.String", false),
            new TagAttrInfoEx("type", false, "java.lang.String", false),
            new TagAttrInfoEx("beanName", false, "java.lang.String", true)
        };
        
        // The validator is passed as UseBeanTag.class.getName() rather than as a literal, so
        // renaming the nested class keeps this reference in step.
        return new TagInfoEx(
            "useBean", 
            "javelin.jsp.JspLibrary.UseBean", 
            "JSP", 
            "Finds or instantiates a JavaBean.", 
            this, 
            attrs, 
            "useBean", 
            null, 
            null, 
            null,
            UseBeanTag.class.getName() );
    }
    
    /**
     * Validator for jsp:useBean; the checking is done by the Grammar returned from getTagGrammar.
     */
    public static class UseBeanTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(IValidatorContext context)
        {
            // A new Grammar on every call, so attributes recorded for one tag do not carry over
            // into another.
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        /**
         * Collects the useBean attributes in fields as recordValue sees them and checks their
         * combination in end; getVariableInfo then reports the bean variable from the same fields.
         */
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            /**
             * Supplies the diagnostic list and the language environment used for class lookup.
             */
            private IJspTagValidator.IValidatorContext context;
            
            private String varName;
            /**
             * Holds the type attribute if one was given, otherwise class; it is the type reported
             * for the bean variable and the name resolved in end.
             */
            private String className;
            /**
             * Token of whichever attribute last supplied className, used to place the
             * type-not-found error on that value.
             */
            private IToken classNameToken;
            private boolean hasBeanName;
            private boolean hasClass;
            
            /**
             * _scope keeps the raw value, which end compares with the four scope names;
             * _scopeToken places the error.
             */
            private boolean _hasScope;
            private Object _scope;
            private IToken _scopeToken;
            
            
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                // Returns a fresh Grammar that shares the context but holds none of the recorded
                // attribute state.
                return new JspLibrary.UseBeanTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                // No checks at the start tag; all validation waits for end, once every attribute
                // is known.
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                //  <!ATTLIST jsp:useBean
                //      id CDATA #REQUIRED
                //      scope CDATA #IMPLIED
                //      class CDATA #IMPLIED
                //      type CDATA #IMPLIED
                //      beanName CDATA #IMPLIED >
                
                if(name.getName().equals("id"))
                {
                    this.varName = (String) value;
                }
                else if(name.getName().equals("type"))
                {
                    // type is written unconditionally and class only when className is still null,
                    // so type wins in either order. With type="java.util.List" and
                    // class="java.util.ArrayList", className ends up as java.util.List.
                    this.className = (String) value;
                    this.classNameToken = valueToken;
                }
                else if(name.getName().equals("class"))
                {
                    if(className==null)
                    {
                        this.className = (String) value;
                        this.classNameToken = valueToken;
                    }
                    
                    // hasClass is set even when type already filled className, so the class checks
                    // in end still run, against the type name.
                    this.hasClass = true;
                }
                else if(name.getName().equals("beanName"))
                {
                    // Only the presence of beanName matters; its value is not kept.
                    this.hasBeanName = true;
                }
                else if(name.getName().equals("scope"))
                {
                    _hasScope = true;
                    _scope = value;
                    _scopeToken = valueToken;
                }
            }
            
            public boolean end(IToken first, IToken last)
            {
                // Errors accumulate: each failing check adds its own diagnostic and clears valid,
                // and the later checks still run.
                boolean valid = true;
                
                // Class resolution runs only when class was given; a useBean with type alone is
                // not resolved here.
                if(hasClass)
                {
                    // class together with beanName is rejected over the whole tag, from the first
                    // token's start to the last token's end.
                    if(this.hasBeanName)
                    {
                        context.getDiagnosticList().add(
                            first.getStartingOffset(), last.getEndingOffset(),
                            "jsp.action.jsp.useBean.beanName-with-class",
                            null,
                            Diagnostic.Severity.ERROR);
                        valid = false;
                    }
                    else if(className==null ||
                                JspLibrary.getClassInfo(
                                    className, 
                                    context.getLangEnv())==null)
                    {
                        // The error goes on the value that named the class when a token was
                        // recorded, otherwise on the whole tag; the message argument is the class
                        // name, or null when none was recorded.
                        if(classNameToken!=null)
                        {
                            context.getDiagnosticList().add(
                                classNameToken.getStartingOffset(), 
                                classNameToken.getEndingOffset(),
                                "jsp.action.jsp.useBean.type-not-found",
                                className != null ?
                                    new Object [] {className} : null,
                                Diagnostic.Severity.ERROR);
                            valid = false;
                        }
                        else
                        {
                            context.getDiagnosticList().add(
                                first.getStartingOffset(), 
                                last.getEndingOffset(),
                                "jsp.action.jsp.useBean.type-not-found",
                                className != null ?
                                    new Object [] {className} : null,
                                Diagnostic.Severity.ERROR);
                            valid = false;
                        }
                    }
                }
                
                // A missing or null scope passes. Any other value must equal page, request,
                // application or session under equals, so scope="Session" is reported on the scope
                // token.
                if(_hasScope &&
                    _scope!=null &&
                    !_scope.equals("page") &&
                    !_scope.equals("request") &&
                    !_scope.equals("application") &&
                    !_scope.equals("session"))
                {
                    context.getDiagnosticList().add(
                        this._scopeToken.getStartingOffset(), 
                        this._scopeToken.getEndingOffset(),
                        "jsp.action.invalid",
                        null,
                        Diagnostic.Severity.ERROR);
                    valid = false;
                }
                
                // With neither class nor type, className is null, and without beanName the tag
                // gives no way to know the bean's type.
                if(className == null && !hasBeanName)
                {
                    context.getDiagnosticList().add(
                        first.getStartingOffset(), last.getEndingOffset(),
                        "jsp.action.jsp.useBean.class-or-type-not-found",
                        null, Diagnostic.Severity.ERROR);
                    valid = false;
                }
                
                return valid;
            }
            
            /**
             * Declares a scripting variable named by id with the type taken from type or class,
             * marked as declared (true) and in scope from the start tag on (AT_BEGIN). If those
             * attributes were missing, the null fields are passed as they are.
             */
            public VariableInfo [] getVariableInfo()
            {
                return new VariableInfo [] {
                    new VariableInfo(
                        varName, className, true, VariableInfo.AT_BEGIN) } ;
            }
        }
    }
    
    /**
     * Builds jsp:setProperty with name and property marked required. param and value are optional;
     * their conflicts with each other and with property="*" are checked in SetPropertyTag's
     * grammar.
     */
    private TagInfoEx createSetPropertyTagInfo()
    {
//         <!ATTLIST jsp:setProperty
//             name CDATA #REQUIRED
//             property CDATA #REQUIRED
//             param CDATA #IMPLIED
//             value CDATA #IMPLIED >
        
        TagAttrInfoEx [] attrs = {
            new TagAttrInfoEx("name", true, "java.lang.String", false),
            new TagAttrInfoEx("property", true, "java.lang.String", false),
            new TagAttrInfoEx("param", false, "java.lang.String", false),
            new TagAttrInfoEx("value", false, "java.lang.String", true)
        };
        
        return new TagInfoEx(
            "setProperty",
            "javelin.jsp.JspLibrary.SetProperty",
            "empty",
            "Sets a property on a JavaBean.",
            this,
            attrs,
            "setProperty",
            null,
            null,
            null,
            SetPropertyTag.class.getName() );
    }
    
    /**
     * Validator for jsp:setProperty; its Grammar needs the named bean to be a variable already
     * known to the context.
     */
    public static class SetPropertyTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private IJspTagValidator.IValidatorContext context;
            
            private String varName;
            /**
             * Token of the name attribute, used to place name-not-introduced. It stays null if no
             * name was recorded, and then the error goes on the first token.
             */
            private IToken varNameToken;
            private String property;
            private IToken propertyToken;
            /**
             * Set for property="*". property itself then stays null, which skips the
             * single-property lookup in end.
             */
            private boolean hasStar;
            private boolean hasParam;
            private boolean hasValue;
            
            
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.SetPropertyTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                if(name.getName().equals("name"))
                {
                    this.varName = (String) value;
                    this.varNameToken = valueToken;
                }
                else if(name.getName().equals("value"))
                {
                    this.hasValue = true;
                }
                else if(name.getName().equals("param"))
                {
                    this.hasParam = true;
                }
                else if(name.getName().equals("property"))
                {
                    // The wildcard is recognised by equals on the value; any other value is kept
                    // as the property name along with its token.
                    if(value.equals("*"))
                    {
                        this.hasStar = true;
                    }
                    else
                    {
                        this.property = (String) value;
                        this.propertyToken = valueToken;
                    }
                }
            }
            
            public boolean end(IToken first, IToken last)
            {
                // As in useBean, every check runs and adds its own error, and valid records
                // whether any of them failed.
                boolean valid = true;
                
                // Example: property="*" with param="x" fails here. property="*" with both param
                // and value adds this error and the next one as well.
                if(this.hasStar && (this.hasParam || this.hasValue))
                {
                    context.getDiagnosticList().add(
                        first.getStartingOffset(), last.getEndingOffset(),
                        "jsp.action.jsp.setProperty.param-value-with-star",
                        null, Diagnostic.Severity.ERROR);
                    valid = false;
                }
                
                // param and value may not appear together, with or without the wildcard.
                if(this.hasParam && this.hasValue)
                {
                    context.getDiagnosticList().add(
                        first.getStartingOffset(), last.getEndingOffset(),
                        "jsp.action.jsp.setProperty.param-with-value",
                        null, Diagnostic.Severity.ERROR);
                    valid = false;
                }
                
                // Looks the bean name up among the context's variables; a null result means no
                // variable of that name is known there.
                VariableInfo info = context.getVariable(varName);
                if(info == null)
                {
                    if(varNameToken != null)
                    {
                        context.getDiagnosticList().add(
                            varNameToken.getStartingOffset(), 
                            varNameToken.getEndingOffset(),
                            "jsp.action.jsp.setProperty.name-not-introduced",
                            null, Diagnostic.Severity.ERROR);
                    }
                    else
                    {
                        // Without a name token the error spans only the first token rather than
                        // the whole tag.
                        context.getDiagnosticList().add(
                            first.getStartingOffset(), first.getEndingOffset(),
                            "jsp.action.jsp.setProperty.name-not-introduced",
                            null, Diagnostic.Severity.ERROR);
                    }
                    valid = false;
                }

                // Runs only for a single named property on a known bean; the wildcard leaves
                // property null, and an unknown bean has already been reported.
                if(property != null && info != null)
                {
                    // The bean's class is resolved from the class name held in its VariableInfo.
                    TypeDeclaration typeInfo = 
                        JspLibrary.getClassInfo(
                            info.getClassName(), context.getLangEnv());
                    assert (typeInfo != null);
                    
                    // findProperty returns null when neither a getter nor a setter is found. A
                    // property with only a getter is found but has no setter, so it fails the next
                    // check.
                    Property prop = 
                        JspLibrary.findProperty(typeInfo, property);
                    
                    if(prop == null)
                    {
                        context.getDiagnosticList().add(
                            this.propertyToken.getStartingOffset(), 
                            this.propertyToken.getEndingOffset(), 
                            "jsp.action.jsp.setProperty.property-not-found",
                            null, Diagnostic.Severity.ERROR);
                        valid = false;
                    }
                    else if(prop.getSetter() == null)
                    {
                        context.getDiagnosticList().add(
                            this.propertyToken.getStartingOffset(), 
                            this.propertyToken.getEndingOffset(), 
                            "jsp.action.jsp.setProperty.property-not-writable",
                            null, Diagnostic.Severity.ERROR);
                        valid = false;
                    }
                }
                
                return valid;
            }
            
            /**
             * setProperty declares no variable.
             */
            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
        }
    }
    
    /**
     * Only name and property, and both are marked required.
     */
    private TagInfoEx createGetPropertyTagInfo()
    {
//         <!ATTLIST jsp:getProperty
//             name CDATA #REQUIRED
//             property CDATA #REQUIRED >
        
        TagAttrInfoEx [] attrs = {
            new TagAttrInfoEx("name", true, "java.lang.String", false),
            new TagAttrInfoEx("property", true, "java.lang.String", false)
        };
        
        return new TagInfoEx(
            "getProperty", 
            "javelin.jsp.JspLibrary.GetProperty", 
            "empty", 
            "Gets a property on a JavaBean.", 
            this, 
            attrs, 
            "getProperty", 
            null, 
            null, 
            null, 
            GetPropertyTag.class.getName() );
    }
    
    /**
     * Validator for jsp:getProperty; its Grammar checks that the bean is known and has the named
     * property.
     */
    public static class GetPropertyTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private IJspTagValidator.IValidatorContext context;
            
            private String varName;
            private IToken varNameToken;
            private String property;
            private IToken propertyToken;
            
            
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.GetPropertyTag.Grammar(context);
            }
            
            /**
             * begin has to run before end, because end uses varNameToken and propertyToken without
             * a null check; seeding both with the first token gives every error a position.
             */
            public boolean begin(IToken first, IToken last)
            {
                // Errors go on the tag name until a name or property value is recorded.
                this.varNameToken = this.propertyToken = first;
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                if(name.getName().equals("name")){
                    this.varName = (String) value;
                    this.varNameToken = valueToken; }
                else if(name.getName().equals("property")){ 
                    this.property = (String) value;
                    this.propertyToken = valueToken; }
            }
            
            public boolean end(IToken first, IToken last)
            {
                boolean valid = true;
                
                // varName is passed as recorded, null included; a null result means the bean is
                // unknown.
                VariableInfo info = context.getVariable(varName);
                if(info == null)
                {
                    // The error is placed on the name value token, or on the tag name without one.
                    context.getDiagnosticList().add(
                        this.varNameToken.getStartingOffset(), 
                        this.varNameToken.getEndingOffset(), 
                        "jsp.action.jsp.getProperty.name-not-introduced",
                        null, Diagnostic.Severity.ERROR);
                    valid = false;
                }
                
                // The property is checked only for a known bean, whose class name comes from its
                // VariableInfo.
                if(info != null)
                {
                    TypeDeclaration typeInfo = 
                        JspLibrary.getClassInfo(
                            info.getClassName(), context.getLangEnv());
                    // A bean whose class cannot be resolved is reported with the same
                    // name-not-introduced key, on the name token.
                    if(typeInfo == null)
                    {
                        context.getDiagnosticList().add(
                            this.varNameToken.getStartingOffset(), 
                            this.varNameToken.getEndingOffset(), 
                            "jsp.action.jsp.getProperty.name-not-introduced",
                            null, Diagnostic.Severity.ERROR);
                        valid = false;
                    }
                    else
                    {
                        // Readability is not checked: any property findProperty finds passes, even
                        // one with only a setter. A missing property attribute leaves property
                        // null, findProperty returns null, and the error lands on the tag-name
                        // token set in begin.
                        Property prop = 
                            JspLibrary.findProperty(typeInfo, property);
                        if(prop == null)
                        {
                            context.getDiagnosticList().add(
                                this.propertyToken.getStartingOffset(), 
                                this.propertyToken.getEndingOffset(), 
                                "jsp.action.jsp.getProperty.property-not-found",
                                null, Diagnostic.Severity.ERROR);
                            valid = false;
                        }
                    }
                }
                
                return valid;
            }
            
            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    // Helper Classes
    ////////////////////////////////////////////////////////////////////////
    
    public static class AttributeTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        /**
         * Returns a Grammar for jsp:attribute whose only check is where the tag sits.
         */
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.AttributeTag.Grammar(context);
            }
            
            /**
             * A false return from begin carries no message of its own; hasValidParent has already
             * added the diagnostic.
             */
            public boolean begin(IToken first, IToken last)
            {
                if(!hasValidParent(first, last))
                    return false;
                
                return true;
            }
            
            /**
             * Fails in three cases, and each adds an error over the whole tag: there are no
             * enclosing tags at all, the parent's prefix maps to no tag library, or the parent is
             * itself jsp:attribute.
             */
            private boolean hasValidParent(
                IToken first, IToken last)
            {
                //  TODO:  Add handler mechanism for third party integration.
                
                List tags = context.getOuterTags();
                
                if(tags.size() == 0)
                {
                    this.context.getDiagnosticList().add(
                        first.getStartingOffset(), 
                        last.getEndingOffset(), 
                        "jsp.action.attribute.illegal-parent",
                        null, Diagnostic.Severity.ERROR);
                    return false;
                }
                
                // The last entry of the outer-tag list is taken as the parent.
                IQualifiedName nameParent = 
                    (IQualifiedName)tags.get(tags.size() - 1);
                ITagLibraryFeature.ITagLibInfoEx taglib = context.getTagLibraryFromPrefix(
                    nameParent.getQualifier());
                if(taglib == null)
                {
                    this.context.getDiagnosticList().add(
                        first.getStartingOffset(), 
                        last.getEndingOffset(), 
                        "jsp.action.attribute.illegal-parent",
                        null, Diagnostic.Severity.ERROR);
                    return false;
                }
                
                // Compares the literal prefix "jsp" and the local name, not the library URN as
                // BodyTag does.
                if("jsp".equals( nameParent.getQualifier() ) &&
                    "attribute".equals( nameParent.getName() ))
                {
                    this.context.getDiagnosticList().add(
                        first.getStartingOffset(), 
                        last.getEndingOffset(), 
                        "jsp.action.attribute.illegal-attribute-parent",
                        null, Diagnostic.Severity.ERROR);
                    return false;
                }
                
                return true;
            }
            
            /**
             * Nothing is recorded or checked, whatever attributes appear, including those in the
             * ATTLIST below.
             */
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                //  <!ATTLIST jsp:attribute
                //      name CDATA #REQUIRED
                //      trim (true | false) #IMPLIED
                //      scope (page | request | session | application) #IMPLIED >
            }
            
            public boolean end(IToken first, IToken last)
            {
                // No checks at the end tag; the parent check in begin is the whole validation.
                return true;
            }

            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext context;
        }
    }

    /**
     * Validator for jsp:body; like AttributeTag, it checks only the parent tag.
     */
    public static class BodyTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.BodyTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                if(!hasValidParent(first, last))
                    return false;
                
                return true;
            }
            
            /**
             * Unlike AttributeTag, a parent whose prefix maps to no library is allowed: info is
             * null, urn is null and the name check is skipped. Only parents from the JSP page
             * namespace are restricted.
             */
            private boolean hasValidParent(
                IToken first, IToken last)
            {
                List tags = context.getOuterTags();
                
                if(tags.size() == 0)
                {
                    this.context.getDiagnosticList().add(
                        first.getStartingOffset(), 
                        last.getEndingOffset(), 
                        "jsp.action.attribute.illegal-parent",
                        null, Diagnostic.Severity.ERROR);
                    return false;
                }
                
                IQualifiedName nameParent = 
                    (IQualifiedName)tags.get(tags.size() - 1);
                
                ITagLibraryFeature.ITagLibInfoEx info = 
                    context.getTagLibraryFromPrefix(
                        nameParent.getQualifier());
                // The parent is identified by its library's URN rather than its prefix, so the
                // check holds whatever prefix the page uses for that library.
                String urn = info != null ? info.getReliableURN() : null;
                
                if(urn != null && urn.equals("http://java.sun.com/JSP/Page"))
                {
                    // jsp:body may not sit directly in body, attribute, scriptlet, expression or
                    // declaration, while other JSP actions and tags from other libraries are
                    // accepted. The error reuses the attribute illegal-parent key.
                    if("body".equals(nameParent.getName()) ||
                        "attribute".equals(nameParent.getName()) ||
                        "scriptlet".equals(nameParent.getName()) ||
                        "expression".equals(nameParent.getName()) ||
                        "declaration".equals(nameParent.getName()))
                    {
                        this.context.getDiagnosticList().add(
                            first.getStartingOffset(), 
                            last.getEndingOffset(), 
                            "jsp.action.attribute.illegal-parent",
                            null, Diagnostic.Severity.ERROR);
                        return false;
                    }
                }
                
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                //  No attributes.
            }
            
            public boolean end(IToken first, IToken last)
            {
                return true;
            }

            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext context;
        }
    }

    /**
     * Validator for jsp:doBody; it requires a tag file and checks var, varReader and scope
     * together.
     */
    public static class DoBodyTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo[] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            /**
             * The scope value and token are kept for the range check in end; the other flags
             * record only that var or varReader was present.
             */
            private IToken _scopeToken = null;
            private Object _scope = null;
            private boolean _hasScope = false;
            private boolean _hasVarReader = false;
            private boolean _hasVar = false;

            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.DoBodyTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                // jsp:doBody outside a tag file, as the context's directives report, is rejected
                // over the whole tag, and begin returns false.
                if (!context.getDirectives().isTagFile())
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(), 
                         last.getEndingOffset(), 
                         "jsp.action.tag.not-tag-file",
                         null, Diagnostic.Severity.ERROR);
                    return false;
                }
                
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                if(name.getName().equals("var"))
                {
                    this._hasVar = true;
                }
                else if(name.getName().equals("varReader"))
                {
                    this._hasVarReader = true;
                }
                else if(name.getName().equals("scope"))
                {
                    this._hasScope = true;
                    this._scope = value;
                    this._scopeToken = valueToken;
                }
            }
            
            public boolean end(IToken first, IToken last)
            {
                // The checks below form one else-if chain, so at most one error is reported: var,
                // varReader and scope="bogus" together yield only var-both-specified.
                boolean valid = true;
                
                if (_hasVar && _hasVarReader)
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(),
                         last.getEndingOffset(),
                         "jsp.action.dobody.var-both-specified",
                         null, Diagnostic.Severity.ERROR);
                         valid = false;
                }
                else if (_hasScope && !_hasVar && !_hasVarReader)
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(),
                         last.getEndingOffset(),
                         "jsp.action.dobody.scope-no-var-specified",
                         null, Diagnostic.Severity.ERROR);
                    valid = false;
                }
                else if (_hasScope && _scope != null &&
                        !_scope.equals("page") &&
                        !_scope.equals("request") &&
                        !_scope.equals("application") &&
                        !_scope.equals("session"))
                {
                    context.getDiagnosticList().add(
                         this._scopeToken.getStartingOffset(), 
                         this._scopeToken.getEndingOffset(),
                         "jsp.action.invalid",
                         null, Diagnostic.Severity.ERROR);
                    valid = false;
                }

                return valid;
            }

            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext context;
        }
    }

	/**
	 * Validator for jsp:invoke with the same rules as DoBodyTag, down to its diagnostic keys,
	 * which use the jsp.action.dobody prefix.
	 */
	public static class InvokeTag 
	extends TagExtraInfo
	implements IJspTagValidator
	{
		public ITagGrammar getTagGrammar( IValidatorContext context )
		{
	        return new Grammar( context );
	    }
	    
	    public boolean isValid( TagData data )
	    {
			assert false;
	        return false;
	    }

	    public VariableInfo [] getVariableInfo( TagData data )
	    {
			assert false;
	        return null;
	    }

	    private static class Grammar 
	    implements IJspTagValidator.ITagGrammar
	    {
	    	//  /////////////////////////////////////////////////////////////
	    	//  Members
	    	//  /////////////////////////////////////////////////////////////

	        private IJspTagValidator.IValidatorContext _context;
	        /**
	         * Same meaning as in DoBodyTag's grammar: presence flags, plus the scope value and
	         * token for the range check.
	         */
	        private Object                _scope;
	        private IToken                _scopeToken;
	        private boolean               _hasScope = false;
	        private boolean               _hasVarReader = false;
	        private boolean               _hasVar = false;

	    	//  /////////////////////////////////////////////////////////////
	    	//  Construction
	    	//  /////////////////////////////////////////////////////////////

	        private Grammar( IJspTagValidator.IValidatorContext context )
			{
				_context = context;
			}
			
	    	//  /////////////////////////////////////////////////////////////
	    	//  Overrides
	    	//  /////////////////////////////////////////////////////////////

			public Object clone()
			{
	            return new JspLibrary.InvokeTag.Grammar( _context );
			}

	        public boolean begin( IToken first,
	                              IToken last )
			{
	            // Same tag-file requirement as jsp:doBody, reported over the whole tag.
	            if ( ! _context.getDirectives().isTagFile() )
	            	{
	                _context.getDiagnosticList().add
	                ( first.getStartingOffset(), last.getEndingOffset(),
	                  "jsp.action.tag.not-tag-file",
	                  null, Diagnostic.Severity.ERROR );
	                return false;
	            	}
				return true;
	        }

	        public void   recordValue( IQualifiedName name,
	                                   Object         value,
	                                   IToken         valueToken )
	        {
	            if ( name.getName().equals( "var" ) )
	            	{
	                _hasVar = true;
	            	}
	            else if ( name.getName().equals( "varReader" ) )
	            	{
	                _hasVarReader = true;
	            	}
	            else if ( name.getName().equals( "scope" ) )
	            	{
	                _hasScope    = true;
	                _scope       = value;
	                _scopeToken  = valueToken;
	            	}
	        }

	        public boolean end( IToken first,
	                            IToken last )
	        {
	            boolean valid = true;
	            
	            // The same else-if chain as DoBodyTag, so only the first failing rule is reported.
	            if ( _hasVar && _hasVarReader )
	            	{
	                _context.getDiagnosticList().add
	                ( first.getStartingOffset(),
	                  last.getEndingOffset(),
	                  "jsp.action.dobody.var-both-specified",
	                  null,
	                  Diagnostic.Severity.ERROR );
	                valid = false;
	            	}
	            else if ( _hasScope && !_hasVar && !_hasVarReader )
	            	{
	                _context.getDiagnosticList().add
	                ( first.getStartingOffset(),
	                  last.getEndingOffset(),
	                  "jsp.action.dobody.scope-no-var-specified",
	                  null,
	                  Diagnostic.Severity.ERROR );
	                valid = false;
	            	}
	            else if ( _hasScope &&
	                      ! ( _scope.equals( "page"        ) ||
	                          _scope.equals( "request"     ) ||
	                          _scope.equals( "application" ) ||
	                          _scope.equals( "session"     ) ) )
	            	{
	                _context.getDiagnosticList().add
	                ( _scopeToken.getStartingOffset(), 
	                  _scopeToken.getEndingOffset(),
	                  "jsp.action.invalid",
	                  null,
	                  Diagnostic.Severity.ERROR );
	                valid = false;
	            	}

	            return valid;
	        }

	        public VariableInfo [] getVariableInfo()
	        {
	            return null;
	        }
	    }
	}

    /**
     * Validator for jsp:output; besides checking the doctype attributes, it writes the
     * omit-xml-declaration setting into the page directives.
     */
    public static class OutputTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.OutputTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                if(name.getName().equals("omit-xml-declaration"))
                {
                    // The setting is applied as soon as the attribute is recorded, before end
                    // runs, so it stays in effect even if end later rejects the tag. true/yes and
                    // false/no are accepted, and any other value leaves the directive setting
                    // unchanged.
                    if(value.equals("true") || value.equals("yes"))
                    {
                        context.getDirectives().setOmitXmlDeclaration(true);
                    }
                    else if(value.equals("false") || value.equals("no"))
                    {
                        context.getDirectives().setOmitXmlDeclaration(false);
                    }
                }
                else if(name.getName().equals("doctype-root-element"))
                {
                    // The doctype attributes are only noted as present; their values are not kept.
                    this._doctypeRootElementSpecified = true;
                }
                else if(name.getName().equals("doctype-system"))
                {
                    this._doctypeSystemSpecified = true;
                }
                else if(name.getName().equals("doctype-public"))
                {
                    this._doctypePublicSpecified = true;
                }
            }
            
            public boolean end(IToken first, IToken last)
            {
                // The XOR fails when exactly one of doctype-system and doctype-root-element is
                // given: either one alone is an error, while both or neither pass.
                if(this._doctypeSystemSpecified ^ this._doctypeRootElementSpecified)
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(), 
                         last.getEndingOffset(), 
                         "jsp.action.output.doctype-root-element-notspecified",
                         null, Diagnostic.Severity.ERROR);
                         
                    return false;
                }
                
                // doctype-public requires doctype-system. Each check returns at once, so at most
                // one diagnostic is added: root element alone plus public alone reports only the
                // first error.
                if(this._doctypePublicSpecified && !this._doctypeSystemSpecified)
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(), 
                         last.getEndingOffset(), 
                         "jsp.action.output.doctype-system-notspecified",
                         null, Diagnostic.Severity.ERROR);
                         
                    return false;
                }

                return true;
            }
            
            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext context;

            /**
             * Presence flags filled by recordValue and read only in end.
             */
            private boolean _doctypeSystemSpecified     = false;
            private boolean _doctypeRootElementSpecified = false;
            private boolean _doctypePublicSpecified = false;
        }
    }

    /**
     * Validator for jsp:element; its one rule is that name must be given.
     */
    public static class ElementTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.ElementTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
                // Only presence is recorded; the value is not examined.
                if(name.getName().equals("name"))
                {
                    _hasName = true;
                }
            }
            
            public boolean end(IToken first, IToken last)
            {
                // Reports the generic missing-attribute key with "name" as its argument, over the
                // whole tag.
                if(!_hasName)
                {
                    context.getDiagnosticList().add(
                         first.getStartingOffset(), 
                         last.getEndingOffset(), 
                         "jsp.directive.attr.missing",
                         new Object [] { "name" },
                         Diagnostic.Severity.ERROR);
                    return false;
                }
                
                return true;
            }
            
            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext  context;
            
            private boolean               _hasName;
        }
    }
    
    /**
     * Validator for jsp:root that accepts any attributes in any placement: begin and end return
     * true and nothing is recorded.
     */
    public static class RootTag
    extends TagExtraInfo
    implements IJspTagValidator
    {
        public ITagGrammar getTagGrammar(
                IValidatorContext context)
        {
            return new Grammar(context);
        }
        
        public boolean isValid(TagData data)
        {
            assert false;
            return false;
        }
        
        public VariableInfo [] getVariableInfo(TagData data)
        {
            assert false;
            return null;
        }
        
        
        private static class Grammar implements IJspTagValidator.ITagGrammar
        {
            private Grammar(IJspTagValidator.IValidatorContext context)
            {
                this.context = context;
            }
            
            public Object clone()
            {
                return new JspLibrary.RootTag.Grammar(context);
            }
            
            public boolean begin(IToken first, IToken last)
            {
                return true;
            }
            
            public void recordValue(
                IQualifiedName name, Object value, IToken valueToken)
            {
            }
            
            public boolean end(IToken first, IToken last)
            {
                return true;
            }
            
            public VariableInfo [] getVariableInfo()
            {
                return null;
            }
            
            
            //  /////////////////////////////////////////////////////////////
            //  Members
            //  /////////////////////////////////////////////////////////////
            
            private IJspTagValidator.IValidatorContext  context;
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    // Static Helpers
    ////////////////////////////////////////////////////////////////////////

    public static class Property
    {
        /**
         * The type that declares the accessors; it takes part in equality.
         */
        private TypeDeclaration _outerType;
        private String                _name;
        /**
         * The property type: the getter's return type, or the setter's parameter type when there
         * is no getter.
         */
        private TypeMirror            _type;
        //  Note:  Either the getter or the setter could be null.
        private MethodDeclaration _getter;
        private MethodDeclaration _setter;
        
        
        /**
         * Built by findProperty, which returns a Property only when at least one of getter and
         * setter is non-null.
         */
        protected Property(
            TypeDeclaration outerType, String name, TypeMirror type, 
            MethodDeclaration getter, MethodDeclaration setter)
        {
            _outerType = outerType;
            _name = name;
            _type = type;
            _getter = getter;
            _setter = setter;
        }
        
        public TypeDeclaration getOuterType()
        {
            return _outerType;
        }
        
        public String getName()
        {
            return _name;
        }
        
        public TypeMirror getType()
        {
            return _type;
        }
        
        public MethodDeclaration getGetter()
        {
            return _getter;
        }
        
        public MethodDeclaration getSetter()
        {
            return _setter;
        }
        
        /**
         * Equality uses the declaring type, the name and the type but not the accessors, so
         * findProperties treats the property reached through getFoo and again through setFoo as
         * one entry.
         */
        public boolean equals(Object obj)
        {
            if(obj instanceof Property)
            {
                return _outerType.equals(((Property)obj)._outerType) &&
                       _name.equals(((Property)obj)._name) &&
                       _type.equals(((Property)obj)._type);
            }
            
            // For any other object this falls back to Object identity, which is false for a
            // non-Property.
            return super.equals(obj);
        }
        
        public int hashCode()
        {
            // XOR of the same three fields that equals compares, which keeps hashCode consistent
            // with it.
            return _outerType.hashCode() ^ 
                   _name.hashCode() ^
                   _type.hashCode(); 
        }
    }
    
    /**
     * Finds a JavaBean property on outerType by trying get<Name> case-sensitively, then ignoring
     * case, then is<Name> in the same two ways. A getter must be public and take no parameters.
     * Example: name "url" builds getUrl, and a class with only getURL is matched by the
     * case-insensitive pass.
     */
    static Property findProperty(TypeDeclaration outerType, String name)
    {
        // A null type, a null name or an empty name gives null, which also keeps getAccessorName
        // from calling charAt(0) on an empty string.
        if(outerType == null || name == null || name.length() == 0)
            return null;
        
        // Both names capitalise the first letter: "count" gives getCount and setCount.
        String gname = getAccessorName(name, false, false);
        String sname = getAccessorName(name, true, false);

        // Each lookup widens the search only when the previous one found nothing.
        Collection getters = findBeanMethod(outerType, gname, null, true);
        if(getters.isEmpty())
        {
            getters = findBeanMethod(outerType, gname, null, false);
            if(getters.isEmpty())
            {
                gname = getAccessorName(name, false, true);
                getters = findBeanMethod(outerType, gname, null, true);
                if(getters.isEmpty())
                    getters = findBeanMethod(outerType, gname, null, false);
            }
        }
        
        MethodDeclaration getter = null;
        MethodDeclaration setter = null;
        
        // When several methods match, the first in the filter's result is used.
        if(!getters.isEmpty())
            getter = (MethodDeclaration)getters.iterator().next();

        Object propertyType = null;
        
        if(getter != null)
        {
            propertyType = getter.getReturnType();
            // A getter returning void is not a property, and the search stops with null without
            // trying a setter.
            if(propertyType instanceof VoidType)
                return null;
        }
            
        // Without a getter the setter's type is unknown, so AnyType, a WildcardType, makes
        // findBeanMethod accept any single-parameter set<Name>.
        if(propertyType == null)
            propertyType = new AnyType();
        // With a getter, the setter must take exactly the getter's return type, compared by fully
        // qualified display name: getCount returning int matches setCount(int) but not
        // setCount(long).
        Collection setters = findBeanMethod(outerType, sname, (TypeMirror)propertyType, true);
        if(setters.isEmpty())
            setters = findBeanMethod(outerType, sname, (TypeMirror)propertyType, false);
        
        if(!setters.isEmpty())
            setter = (MethodDeclaration)setters.iterator().next();
        
        // When the type came from AnyType, the setter's single parameter supplies the real type,
        // so AnyType never ends up in a returned Property.
        if(setter != null && (propertyType instanceof AnyType))
            propertyType = setter.getParameters().iterator().next().getType();
        
        // A name with neither accessor is not a property.
        if(propertyType==null || (getter==null && setter==null))
            return null;
        
        return new Property(outerType, name, (TypeMirror)propertyType, getter, setter);
    }
    
    /**
     * Lists a type's bean properties by walking all its methods, turning each get or set name into
     * a property name and resolving it with findProperty. getFoo and setFoo both lead to the same
     * Property, and the contains check keeps one copy, relying on Property.equals. The list keeps
     * the order in which properties were first seen.
     */
    static Iterator findProperties(TypeDeclaration outerType)
    {
        ArrayList props = new ArrayList();
        
        Collection methods = MirrorUtils.Type.getAllMethods(outerType);
        
        Iterator m = methods.iterator();
        while(m.hasNext())
        {
            MethodDeclaration method = (MethodDeclaration)m.next();
            // Methods named is... are not examined here, although findProperty may still find them
            // as getters for a property reached through its setter.
            if(!isGetter(method) && !isSetter(method))
                continue;
            
            // getPropertyName turns getFooBar into fooBar.
            String name = getPropertyName(method);
            
            Property prop = findProperty(outerType, name);
            if(prop != null && !props.contains(prop))
                props.add(prop);
        }
        
        return props.iterator();
    }
    
    /**
     * Returns the public methods of decl with the given name, compared in the requested case,
     * whose parameters fit param: null means none, a WildcardType means exactly one of any type,
     * and any other type means exactly one of that type.
     */
    private static Collection findBeanMethod(
        TypeDeclaration decl, final String name, final TypeMirror param, final boolean caseSensitive)
    {
        Collection methods = MirrorUtils.Type.getAllMethods(decl);
        
        DeclarationFilter filter = new DeclarationFilter() {
            public boolean matches(Declaration d)
            {
                // The name is compared with the method's simple name, case-sensitively or not as
                // the caller asks.
                boolean nameMatch = caseSensitive ? 
                    d.getSimpleName().equals(name) : 
                    d.getSimpleName().equalsIgnoreCase(name);
                
                if(nameMatch)
                {
                    // match the parameter count
                    if(param == null)
                    {
                        if(!((MethodDeclaration)d).getParameters().isEmpty())
                            return false;
                    }                        
                    else if(param instanceof WildcardType)
                    {
                        if(((MethodDeclaration)d).getParameters().size() != 1)
                            return false;
                    }
                    // match the parameter type
                    else
                    {
                        Collection params = ((MethodDeclaration)d).getParameters();
                        if(params.size() != 1)
                            return false;
                            
                        // Types are compared as strings of their fully qualified display names
                        // rather than through TypeMirror equality.
                        String paramTypeName = 
                            MirrorUtils.Type.getFullyQualifiedDisplayName(
                                    ((ParameterDeclaration)params.iterator().next()).getType());
                        String expectedTypeName = MirrorUtils.Type.getFullyQualifiedDisplayName(param);
                        if(!paramTypeName.equals(expectedTypeName))
                            return false;
                    }
                    
                    // finally, they must be public   
                    return d.getModifiers().contains(Modifier.PUBLIC);
                }
                
                return false;
            }
        };
        
        // filter returns the declarations from methods that match.
        return filter.filter(methods);
    }
    
    private static boolean isGetter(MethodDeclaration method)
    {
        return isAccessor(method, false);
    }
    
    private static boolean isSetter(MethodDeclaration method)
    {
        return isAccessor(method, true);
    }
    
    /**
     * A name counts when it starts with get or set and has at least one character after the
     * prefix: getX passes, get does not. A getter must not return void. Parameter counts are not
     * checked here; findProperty applies them later.
     */
    private static boolean isAccessor(MethodDeclaration method, boolean write)
    {
        String prefix = write ? "set" : "get";
        
        if(!write && method.getReturnType() instanceof VoidType)
            return false;
            
        String id = method.getSimpleName();
        if(!id.startsWith(prefix) || id.length() < 4)
            return false;
        
        return true;
    }
    
    private static String getPropertyName(MethodDeclaration method)
    {
        // Lowercases the character after the three-letter prefix: setURL gives uRL, which
        // findProperty turns back into getURL and setURL.
        return Character.toLowerCase(method.getSimpleName().charAt(3)) + 
            method.getSimpleName().substring(4);
    }
    
    /**
     * write selects set and takes precedence over is, which selects is instead of get for reads.
     * prop must not be empty.
     */
    private static String getAccessorName(String prop, boolean write, boolean is)
    {
        return 
            (write ? "set" : (is ? "is" : "get")) + 
            Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
    }
    
    /**
     * A WildcardType with null bounds and a visitor method that does nothing; findProperty and
     * findBeanMethod use it only through instanceof checks.
     */
    private static class AnyType implements WildcardType
    {                
        public void accept(TypeVisitor visitor) {
            
        }
        
        public Collection<ReferenceType> getLowerBounds() {
            return null;
        }
        
        public Collection<ReferenceType> getUpperBounds() {
            return null;
        }
    }
    
    /**
     * Resolves a class name to its declaration by passing it through
     * JspJavaTransform.convertClassName and then the language environment. A null input or any
     * Throwable gives null (the Throwable's stack trace is printed first), so callers see a failed
     * lookup the same as an unknown class.
     */
    public static TypeDeclaration getClassInfo(String clazz, IAnalyzer.ILanguageEnvironment langEnv)
    {
        if(clazz == null || langEnv == null)
            return null;
        
        try
        {
            clazz = JspJavaTransform.convertClassName(clazz);
            return langEnv.getTypeDeclaration(clazz);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            
            return null;
        }
    }
}
