/*
 * Describes one tag of a tag library. The tag is built either from TLD data through the full
 * constructor, or empty for a tag file and then filled in through setters, addAttribute and
 * addVariable. Attributes and variables are each kept as an array that is handed out, plus, after
 * an addition, a list from which the array is rebuilt on the next read; the synchronized methods
 * guard each such pair. createTagExtraInfo and initAttributeTypes complete the description against
 * a class loader and a language environment, and minimize shares equal attributes between tags.
 * write and read store the tag, with its attributes either written inline or as indexes into a
 * shared list.
 */
package javelin.jsp.tag;

import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;
import com.bea.compiler.jsp.taginfo.IAttribute;
import com.bea.languages.IAnalyzer;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * A tag of a tag library. Unlike TagInfo it can be filled in after construction (tag files are
 * described by their directives) and carries extension properties from the TLD.
 */
public class TagInfoEx extends javax.servlet.jsp.tagext.TagInfo
    implements ITagInfoEx, Cloneable
{
    protected List              _attributes;      // attributes added since the array was built
    protected List              _variables;       // variables added since the array was built
    /**
     * Null after addVariable until getTagVariableInfos rebuilds it from _variables; at any time
     * one of the two holds the current variables.
     */
    protected TagVariableInfo[] _tagVariables;
    protected String            _bodyContent;
    protected String            _displayName;
    protected String            _smallIcon;
    protected String            _largeIcon;
    protected boolean           _hasDynamicAttributes;
    protected TagAttrInfoEx[]   _attrs;           // the attributes that are not hidden
    /**
     * Follows the same scheme with _attributes as _tagVariables does with _variables; minimize and
     * copy change the entries or the array directly.
     */
    protected TagAttrInfoEx[]   _allAttrs;
    protected Map               _introspectedTypeMap; // setter name without "set" -> parameter type
    protected String            _tagClassName;
    private String              _infoString;
    /**
     * Read by createTagExtraInfo and copy. Null means the variables declared on the tag serve as
     * its extra info.
     */
    private String              _teiClassName;
    /**
     * Created by the first setPropertyEx call, or taken over from another tag by copy.
     */
    private Map                 _properties;

    public TagInfoEx(String tagName)
    {
        // The superclass gets no class, body content or attributes, and this class answers for
        // them from its own fields. A tag-file tag starts with no attributes or variables and with
        // "scriptless" body content.
        super(tagName, null, null, null, null, null, null);
        _tagVariables = new TagVariableInfo[0];
        _allAttrs = new TagAttrInfoEx[0];
        _bodyContent = "scriptless";
    } // ctor

    public TagInfoEx(String tagName, String tagClassName, String bodyContent, String infoString,
            TagLibraryInfo taglib, TagAttrInfoEx[] attrs, String displayName, String smallIcon,
            String largeIcon, TagVariableInfo[] variables, String teiClassName)
    {
        // The library goes to the superclass and the rest into the fields below; null arrays
        // become empty ones.
        super(tagName, null, null, null, taglib, null, null);
        _tagClassName = tagClassName;
        _bodyContent = bodyContent;
        _infoString = infoString;
        _allAttrs = attrs != null ? attrs : new TagAttrInfoEx[0];
        _displayName = displayName;
        _smallIcon = smallIcon;
        _largeIcon = largeIcon;
        _tagVariables = variables != null ? variables : new TagVariableInfo[0];
        _teiClassName = teiClassName;
    } // ctor

    public String getTagClassName()
    {
        return _tagClassName;
    } // getTagClassName

    public void setTagClassName(String tagClassName)
    {
        _tagClassName = tagClassName;
    } // setTagClassName

    public String getBodyContent()
    {
        return _bodyContent;
    } // getBodyContent

    public void setBodyContent(String bodyContent)
    {
        _bodyContent = bodyContent;
    } // setBodyContent

    public String getInfoString()
    {
        return _infoString;
    } // getInfoString

    public void setInfoString(String infoString)
    {
        _infoString = infoString;
    } // setInfoString

    public String getDisplayName()
    {
        return _displayName;
    } // getDisplayName

    public void setDisplayName(String displayName)
    {
        _displayName = displayName;
    } // setDisplayName

    public String getSmallIcon()
    {
        return _smallIcon;
    } // getSmallIcon

    public void setSmallIcon(String smallIcon)
    {
        _smallIcon = smallIcon;
    } // setSmallIcon

    public String getLargeIcon()
    {
        return _largeIcon;
    } // getLargeIcon

    public void setLargeIcon(String largeIcon)
    {
        _largeIcon = largeIcon;
    } // setLargeIcon

    public boolean hasDynamicAttributes()
    {
        return _hasDynamicAttributes;
    } // hasDynamicAttributes

    public void setHasDynamicAttributes(boolean dynamic)
    {
        _hasDynamicAttributes = dynamic;
    } // setHasDynamicAttributes

    /**
     * The TEI class the TLD names, or null.
     */
    public String getTeiRealClassName()
    {
        return _teiClassName;
    } // getTeiRealClassName

    public synchronized void addAttribute(ITagAttrInfoEx attr)
    {
        if (_attributes == null) {
            // The first addition moves the current array into a list. Every added attribute must
            // be a TagAttrInfoEx, since the list is turned back into a TagAttrInfoEx array.
            _attributes = new ArrayList(Arrays.asList(_allAttrs));
        }
        _attributes.add(attr);
        // Clearing both caches makes getAttributes and getIAttributes rebuild them with the new
        // attribute included.
        _allAttrs = null;
        _attrs = null;
    } // addAttribute

    public synchronized TagAttributeInfo[] getAttributes()
    {
        if (_allAttrs == null) {
            _allAttrs = (TagAttrInfoEx[])_attributes.toArray(new TagAttrInfoEx[_attributes.size()]);
        }
        // Returns the cached array itself, not a copy, and minimize writes into it.
        return _allAttrs;
    } // getAttributes

    public ITagAttrInfoEx[] getAttributesEx()
    {
        return (ITagAttrInfoEx[])getAttributes();
    } // getAttributesEx

    /**
     * An exact match wins; otherwise an attribute whose name differs only in case.
     */
    public ITagAttrInfoEx getAttributeEx(String name)
    {
        TagAttributeInfo[] attrs = getAttributes();
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i].getName().equals(name)) {
                return (ITagAttrInfoEx)attrs[i];
            }
        }
        // Reached only when no exact match exists, for example "maxrows" finding "maxRows". When
        // two names differ only in case, the first in order wins.
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i].getName().equalsIgnoreCase(name)) {
                return (ITagAttrInfoEx)attrs[i];
            }
        }
        return null;
    } // getAttributeEx

    /**
     * The attributes offered for completion: those not marked hidden.
     */
    public synchronized IAttribute[] getIAttributes()
    {
        if (_attrs == null) {
            TagAttributeInfo[] all = getAttributes();
            List visible = new ArrayList();
            for (int i = 0; i < all.length; i++) {
                // Reads the attribute's own "hidden" property, case-insensitively, so "True" also
                // hides it.
                if (!"true".equalsIgnoreCase(((TagAttrInfoEx)all[i]).getPropertyEx("hidden"))) {
                    visible.add(all[i]);
                }
            }
            _attrs = (TagAttrInfoEx[])visible.toArray(new TagAttrInfoEx[visible.size()]);
        }
        return _attrs;
    } // getIAttributes

    public synchronized void addVariable(TagVariableInfo variable)
    {
        if (_variables == null) {
            // Uses the same scheme as addAttribute: the array becomes a list and is rebuilt on the
            // next getTagVariableInfos.
            _variables = new ArrayList(Arrays.asList(_tagVariables));
        }
        _variables.add(variable);
        _tagVariables = null;
    } // addVariable

    public synchronized TagVariableInfo[] getTagVariableInfos()
    {
        if (_tagVariables == null) {
            _tagVariables = (TagVariableInfo[])_variables.toArray(new TagVariableInfo[_variables.size()]);
        }
        return _tagVariables;
    } // getTagVariableInfos

    public ITagLibInfoEx getTagLibraryEx()
    {
        TagLibraryInfo tli = getTagLibrary();
        // Null when the library is unset or is not an ITagLibInfoEx, as for a tag built by read;
        // isJsp2Dot1 then answers false.
        return tli instanceof ITagLibInfoEx ? (ITagLibInfoEx)tli : null;
    } // getTagLibraryEx

    public boolean isJsp2Dot1()
    {
        ITagLibInfoEx tli = getTagLibraryEx();
        return tli != null && tli.isJsp2Dot1();
    } // isJsp2Dot1

    public String getPropertyEx(String prop)
    {
        return (String)(_properties == null ? null : _properties.get(prop));
    } // getPropertyEx

    public void setPropertyEx(String prop, String value)
    {
        // The map is made on first use, so getPropertyEx returns null until some property is set.
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put(prop, value);
    } // setPropertyEx

    public boolean isDeprecated()
    {
        return "true".equalsIgnoreCase(getPropertyEx("deprecated"));
    } // isDeprecated

    public boolean isHidden()
    {
        return "true".equalsIgnoreCase(getPropertyEx("hidden"));
    } // isHidden

    /**
     * Instantiates the TEI class the TLD names, through the project's class loader and then the
     * plug-in's own (the built-in validators live there). Without one, or when it cannot be
     * made, the tag's variable declarations serve as its extra info.
     */
    public void createTagExtraInfo(ClassLoader loader)
    {
        TagExtraInfo tei = null;
        if (_teiClassName != null) {
            ClassLoader[] loaders = { loader, TagInfoEx.class.getClassLoader() };
            // The loop stops at the first loader that yields an instance, and a null loader is
            // skipped.
            for (int i = 0; i < loaders.length && tei == null; i++) {
                if (loaders[i] == null) {
                    continue;
                }
                try {
                    // Any failure, such as a missing class, a failing constructor or a class that
                    // is not a TagExtraInfo, is caught, and the next loader is tried.
                    tei = (TagExtraInfo)Class.forName(_teiClassName, true, loaders[i]).newInstance();
                }
                catch (Throwable e) {
                    // try the next loader
                }
            }
        }
        if (tei == null) {
            tei = new TagExtraInfoEx(getTagVariableInfos());
        }
        // The extra info is bound to this tag before it is installed.
        tei.setTagInfo(this);
        setTagExtraInfo(tei);
    } // createTagExtraInfo

    /**
     * Finds the attribute types from the public one-argument setters of the tag handler class.
     */
    public synchronized void initAttributeTypes(IAnalyzer.ILanguageEnvironment langEnv)
    {
        // The work runs only once: after the map exists, later calls return at once, so attributes
        // added afterwards get no type until copy clears the map. Without an environment or a
        // class name nothing is built, and a later call can still try.
        if (_introspectedTypeMap != null || langEnv == null || _tagClassName == null) {
            return;
        }
        _introspectedTypeMap = new HashMap();
        TypeDeclaration decl = langEnv.getTypeDeclaration(_tagClassName);
        if (decl != null) {
            for (Iterator it = MirrorUtils.Type.getAllMethods(decl).iterator(); it.hasNext();) {
                MethodDeclaration method = (MethodDeclaration)it.next();
                String name = method.getSimpleName();
                if (name.startsWith("set") && name.length() > 3
                    && method.getParameters().size() == 1
                    && method.getModifiers().contains(Modifier.PUBLIC)) {
                    ParameterDeclaration param =
                        method.getParameters().iterator().next();
                    // The key keeps the setter's capital letter, so setMaxRows(int) is stored as
                    // "MaxRows" with the type "int".
                    _introspectedTypeMap.put(name.substring(3),
                        MirrorUtils.Type.getFullyQualifiedDisplayName(param.getType()));
                }
            }
        }
        TagAttributeInfo[] attrs = getAttributes();
        for (int i = 0; i < attrs.length; i++) {
            String name = attrs[i].getName();
            // The attribute "maxRows" becomes "MaxRows" to match that key, and an attribute
            // without a setter gets null.
            String setter = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            ((TagAttrInfoEx)attrs[i]).setIntrospectedTypeName((String)_introspectedTypeMap.get(setter));
        }
    } // initAttributeTypes

    /**
     * Takes over the description of another instance for the same tag: attributes, variables,
     * body content, icons and properties. Name, class and library stay.
     */
    public synchronized void copy(TagInfoEx other)
    {
        _attributes = null;
        // The arrays are cloned, so later changes to either tag's cached arrays stay apart. With
        // the lists cleared, the next addition starts from these copies.
        _allAttrs = (TagAttrInfoEx[])other.getAttributes().clone();
        _attrs = null;
        _variables = null;
        _tagVariables = other.getTagVariableInfos().clone();
        _bodyContent = other._bodyContent;
        _displayName = other._displayName;
        _smallIcon = other._smallIcon;
        _largeIcon = other._largeIcon;
        _infoString = other._infoString;
        _hasDynamicAttributes = other._hasDynamicAttributes;
        // The properties map itself is taken, not copied, so setPropertyEx on either tag changes
        // both while they share it.
        _properties = other._properties;
        _teiClassName = other._teiClassName;
        // Cleared so that initAttributeTypes runs again for the new attributes.
        _introspectedTypeMap = null;
        // Without a TEI class the variables become the extra info at once. With one, the extra
        // info is set to null here and createTagExtraInfo has to build it.
        setTagExtraInfo(_teiClassName == null ? new TagExtraInfoEx(_tagVariables) : null);
    } // copy

    public Object clone()
    {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException ex) { // shouldn't happen
            return null;
        }
    } // clone

    /**
     * Replaces each attribute by an equal one already in attributeMap, or adds it there, so that
     * tags share equal attributes.
     */
    public synchronized void minimize(Map attributeMap)
    {
        TagAttrInfoEx[] attrs = (TagAttrInfoEx[])getAttributes();
        for (int i = 0; i < attrs.length; i++) {
            // The lookup uses TagAttrInfoEx.equals and hashCode, and the first tag to bring an
            // attribute supplies the shared instance.
            TagAttrInfoEx shared = (TagAttrInfoEx)attributeMap.get(attrs[i]);
            if (shared == null) {
                attributeMap.put(attrs[i], attrs[i]);
            }
            else {
                // This writes into the cached array from getAttributes, so the replacement takes
                // effect directly.
                attrs[i] = shared;
            }
        }
        // The list and the visible-attribute cache are cleared so both are rebuilt from the
        // updated array.
        _attributes = null;
        _attrs = null;
    } // minimize

    /**
     * Writes the tag. With an attribute index map the attributes are written as their indexes
     * in the library's shared attribute list, otherwise in full.
     */
    public void write(ObjectOutputStream out, Map attributeIndexMap) throws IOException
    {
        out.writeObject(getTagName());
        out.writeObject(_tagClassName);
        out.writeObject(_bodyContent);
        out.writeObject(_infoString);
        out.writeObject(_displayName);
        out.writeObject(_smallIcon);
        out.writeObject(_largeIcon);
        out.writeObject(_teiClassName);
        out.writeBoolean(_hasDynamicAttributes);
        // These writes must stay in the order that read takes them back; changing one needs the
        // same change in read.
        out.writeObject(_properties == null ? null : new HashMap(_properties));

        TagAttributeInfo[] attrs = getAttributes();
        out.writeInt(attrs.length);
        for (int i = 0; i < attrs.length; i++) {
            if (attributeIndexMap == null) {
                ((TagAttrInfoEx)attrs[i]).write(out);
            }
            else {
                // Every attribute must be a key of the map, which holds the attribute's position
                // in the library's shared list; a missing one fails here.
                out.writeInt(((Integer)attributeIndexMap.get(attrs[i])).intValue());
            }
        }

        TagVariableInfo[] vars = getTagVariableInfos();
        out.writeInt(vars.length);
        for (int i = 0; i < vars.length; i++) {
            out.writeObject(vars[i].getNameGiven());
            out.writeObject(vars[i].getNameFromAttribute());
            out.writeObject(vars[i].getClassName());
            out.writeBoolean(vars[i].getDeclare());
            // Each variable is stored as its five fields, and read builds a TagVariableInfo again
            // from them.
            out.writeInt(vars[i].getScope());
        }
    } // write

    /**
     * Reads a tag written by write; attributeList is the library's shared attribute list, or
     * null when the attributes were written in full.
     */
    public static TagInfoEx read(ObjectInputStream in, List attributeList)
        throws IOException, ClassNotFoundException
    {
        String tagName = (String)in.readObject();
        String tagClassName = (String)in.readObject();
        String bodyContent = (String)in.readObject();
        String infoString = (String)in.readObject();
        String displayName = (String)in.readObject();
        String smallIcon = (String)in.readObject();
        String largeIcon = (String)in.readObject();
        String teiClassName = (String)in.readObject();
        boolean dynamic = in.readBoolean();
        Map properties = (Map)in.readObject();

        TagAttrInfoEx[] attrs = new TagAttrInfoEx[in.readInt()];
        for (int i = 0; i < attrs.length; i++) {
            // The attribute list must be the one whose indexes write used, and it must be null
            // exactly when the attributes were written in full.
            attrs[i] = attributeList == null
                ? TagAttrInfoEx.read(in) : (TagAttrInfoEx)attributeList.get(in.readInt());
        }

        TagVariableInfo[] vars = new TagVariableInfo[in.readInt()];
        for (int i = 0; i < vars.length; i++) {
            String nameGiven = (String)in.readObject();
            String nameFromAttribute = (String)in.readObject();
            String className = (String)in.readObject();
            boolean declare = in.readBoolean();
            int scope = in.readInt();
            vars[i] = new TagVariableInfo(nameGiven, nameFromAttribute, className, declare, scope);
        }

        // The library is not stored, so it is null here. The introspected type map is not stored
        // either, and initAttributeTypes builds it again.
        TagInfoEx tag = new TagInfoEx(tagName, tagClassName, bodyContent, infoString, null, attrs,
            displayName, smallIcon, largeIcon, vars, teiClassName);
        // Set after construction because the constructor takes neither value.
        tag._hasDynamicAttributes = dynamic;
        tag._properties = properties;
        return tag;
    } // read
} // class TagInfoEx
