/*
 * Extends TagAttributeInfo with extension properties from the TLD, the type of the matching tag
 * handler setter, and the parts of a deferred-method signature, and it supplies the completion
 * data that IAttribute asks for. The signature is split once, in the constructor. The setter type
 * is filled in later by TagInfoEx.initAttributeTypes through setIntrospectedTypeName. equals and
 * hashCode make attributes with the same description interchangeable, which TagInfoEx.minimize
 * relies on to share them, and write and read keep one field order.
 */
package javelin.jsp.tag;

import com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx;
import com.bea.compiler.jsp.taginfo.IAttribute;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagAttributeInfo;

/**
 * A tag attribute with its deferred-method signature taken apart, extension properties from the
 * TLD and the type found on the tag handler's setter.
 */
public class TagAttrInfoEx extends TagAttributeInfo
    implements ITagAttrInfoEx, IAttribute
{
    /**
     * Extension properties by name. Their values are read as Strings, and null means there are
     * none.
     */
    private Map      _properties;
    /**
     * Null until a setter of that name is found on the handler class.
     */
    private String   _introspectedTypeName;
    /**
     * These two stay null unless the attribute is a deferred method that has a signature.
     */
    private String   _expectedReturnType;
    private String[] _expectedParamTypes;

    public TagAttrInfoEx(String name, boolean required, String type, boolean reqTime)
    {
        // Defaults are no properties, not a fragment, no description, neither deferred kind, no
        // expected type and no signature.
        this(name, required, type, null, reqTime, false, null, false, false, null, null);
    } // ctor

    public TagAttrInfoEx(String name, boolean required, String type, Map properties,
            boolean reqTime, boolean fragment, String description, boolean deferredValue,
            boolean deferredMethod, String expectedTypeName, String methodSignature)
    {
        super(name, required, type, reqTime, fragment, description, deferredValue, deferredMethod,
            expectedTypeName, methodSignature);
        _properties = properties;
        if (deferredMethod && methodSignature != null) {
            parseMethodSignature(methodSignature);
        }
    } // ctor

    /**
     * Splits "ReturnType name(ParamType, ...)" into its return and parameter types.
     */
    private void parseMethodSignature(String signature)
    {
        // For "java.lang.String run(int, java.lang.Object)" the head is "java.lang.String run",
        // the text before its last space, "java.lang.String", becomes the return type, and the
        // parameters are "int" and "java.lang.Object". A head without a space, as in "run()", is
        // taken whole as the return type.
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        String head = (open == -1 ? signature : signature.substring(0, open)).trim();
        int space = head.lastIndexOf(' ');
        _expectedReturnType = space == -1 ? head : head.substring(0, space).trim();

        List params = new ArrayList();
        // With no "(", or with the last ")" before it, no parameters are read. Blank entries are
        // dropped, so "()" gives an empty array.
        if (open != -1 && close > open) {
            StringTokenizer tok = new StringTokenizer(signature.substring(open + 1, close), ",");
            while (tok.hasMoreTokens()) {
                String param = tok.nextToken().trim();
                if (param.length() > 0) {
                    params.add(param);
                }
            }
        }
        _expectedParamTypes = (String[])params.toArray(new String[params.size()]);
    } // parseMethodSignature

    public String getIntrospectedTypeName()
    {
        return _introspectedTypeName;
    } // getIntrospectedTypeName

    public void setIntrospectedTypeName(String typeName)
    {
        _introspectedTypeName = typeName;
    } // setIntrospectedTypeName

    public String getExpectedReturnType()
    {
        return _expectedReturnType;
    } // getExpectedReturnType

    public String[] getExpectedParamTypes()
    {
        return _expectedParamTypes;
    } // getExpectedParamTypes

    /**
     * 0: both deferred-value and deferred-method, 1: static, 2: rtexprvalue, 3: deferred value,
     * 4: deferred method, 5: rtexprvalue that may also be a deferred value or method.
     */
    public int getAttributeType()
    {
        // Both deferred flags are tested first, so 0 is returned whatever rtexprvalue says. A
        // deferred value with rtexprvalue true gives 5; without rtexprvalue it gives 3.
        if (isDeferredValue() && isDeferredMethod()) {
            return 0;
        }
        if (isDeferredValue() || isDeferredMethod()) {
            if (canBeRequestTime()) {
                return 5;
            }
            return isDeferredValue() ? 3 : 4;
        }
        return canBeRequestTime() ? 2 : 1;
    } // getAttributeType

    /**
     * TLD attributes carry no bean descriptor.
     */
    public PropertyDescriptor getPropertyDescriptor()
    {
        return null;
    } // getPropertyDescriptor

    public String getPropertyEx(String prop)
    {
        // Values are cast to String, so a property stored as another type fails here.
        return (String)(_properties == null ? null : _properties.get(prop));
    } // getPropertyEx

    public boolean isDeprecated()
    {
        // Case does not matter, so "TRUE" also marks the attribute deprecated.
        return "true".equalsIgnoreCase(getPropertyEx("deprecated"));
    } // isDeprecated

    public String getAssignmentText()
    {
        // Completion inserts =""; position 2 is the offset just after =", between the two quotes.
        return "=\"\"";
    } // getAssignmentText

    public int getAssignmentValuePosition()
    {
        return 2;
    } // getAssignmentValuePosition

    public boolean equals(Object obj)
    {
        if (!(obj instanceof TagAttrInfoEx)) {
            return false;
        }
        TagAttrInfoEx attr = (TagAttrInfoEx)obj;
        // The expected parameter and return types are not compared, because they follow from the
        // method signature, which is compared.
        return same(getName(), attr.getName()) && same(getTypeName(), attr.getTypeName())
            && isRequired() == attr.isRequired() && canBeRequestTime() == attr.canBeRequestTime()
            && isFragment() == attr.isFragment() && same(getDescription(), attr.getDescription())
            && isDeferredValue() == attr.isDeferredValue()
            && isDeferredMethod() == attr.isDeferredMethod()
            && same(getExpectedTypeName(), attr.getExpectedTypeName())
            && same(getMethodSignature(), attr.getMethodSignature())
            && same(_properties, attr._properties)
            && same(_introspectedTypeName, attr._introspectedTypeName);
    } // equals

    public int hashCode()
    {
        // Only the name and type are used, and equals compares both, so equal attributes hash
        // alike; the name must not be null.
        return getName().hashCode() ^ (getTypeName() == null ? 0 : getTypeName().hashCode());
    } // hashCode

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    } // same

    public void write(ObjectOutputStream out) throws IOException
    {
        out.writeObject(getName());
        out.writeBoolean(isRequired());
        out.writeObject(getTypeName());
        // The properties go out as a new HashMap, whatever map class this object holds.
        out.writeObject(_properties == null ? null : new HashMap(_properties));
        out.writeBoolean(canBeRequestTime());
        out.writeBoolean(isFragment());
        out.writeObject(getDescription());
        out.writeBoolean(isDeferredValue());
        out.writeBoolean(isDeferredMethod());
        out.writeObject(getExpectedTypeName());
        out.writeObject(getMethodSignature());
        out.writeObject(_introspectedTypeName);
    } // write

    public static TagAttrInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String name = (String)in.readObject();
        boolean required = in.readBoolean();
        String type = (String)in.readObject();
        Map properties = (Map)in.readObject();
        boolean reqTime = in.readBoolean();
        boolean fragment = in.readBoolean();
        String description = (String)in.readObject();
        boolean deferredValue = in.readBoolean();
        boolean deferredMethod = in.readBoolean();
        String expectedTypeName = (String)in.readObject();
        String methodSignature = (String)in.readObject();
        TagAttrInfoEx attr = new TagAttrInfoEx(name, required, type, properties, reqTime, fragment,
            description, deferredValue, deferredMethod, expectedTypeName, methodSignature);
        // The constructor takes no introspected type and parses the signature again, so only this
        // last field is set afterwards, at the position where write put it.
        attr._introspectedTypeName = (String)in.readObject();
        return attr;
    } // read
} // class TagAttrInfoEx
