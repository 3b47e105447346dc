// Stand-in for the host compiler framework: the declaration of a class a generated source declares.
package javelin;

import com.bea.compiler.client.MirrorUtils;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class of a generated source file (such as a tag file's handler), as its header declares it:
 * its name, superclass and interfaces, which are looked up through the project's class loader.
 * The stand-in has no Java language to read the class body, so it has no members of its own.
 */
class GeneratedType implements InvocationHandler
{
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w\\s.]+?)\\s*;", Pattern.MULTILINE);
    private static final Pattern CLASS =
        Pattern.compile("\\bclass\\s+(\\w+)\\s+extends\\s+([\\w.]+)\\s*(?:implements\\s+([\\w.,\\s]+?))?\\s*\\{");

    /** The declaration of the first class the source declares, or null. */
    static TypeDeclaration declare(String source, ClassLoader loader)
    {
        Matcher cls = CLASS.matcher(source);
        if (!cls.find())
            return null;
        Matcher pkg = PACKAGE.matcher(source);
        String name = (pkg.find() ? pkg.group(1).replaceAll("\\s", "") + "." : "") + cls.group(1);
        String[] interfaces = cls.group(3) == null ? new String[0] : cls.group(3).trim().split("\\s*,\\s*");
        return (TypeDeclaration) Proxy.newProxyInstance(GeneratedType.class.getClassLoader(),
            new Class[] { ClassDeclaration.class }, new GeneratedType(name, cls.group(2), interfaces, loader));
    }

    private GeneratedType(String name, String superclass, String[] interfaces, ClassLoader loader)
    {
        _name = name;
        _superclass = superclass;
        _interfaces = interfaces;
        _loader = loader;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        if (name.equals("getQualifiedName") || name.equals("toString"))
            return _name;
        if (name.equals("getSimpleName"))
            return _name.substring(_name.lastIndexOf('.') + 1);
        if (name.equals("getModifiers"))
            return EnumSet.of(Modifier.PUBLIC);
        if (name.equals("getSuperclass"))
            return type(ClassType.class, _superclass);
        if (name.equals("getSuperinterfaces"))
        {
            List<Object> ret = new ArrayList<Object>();
            for (String type : _interfaces)
                ret.add(type(InterfaceType.class, type));
            return ret;
        }
        if (name.equals("equals"))
            return proxy == args[0];
        if (name.equals("hashCode"))
            return _name.hashCode();
        return Collection.class.isAssignableFrom(method.getReturnType()) ? Collections.emptyList() : null;
    }

    /** A supertype; its declaration is the loaded class's. */
    private Object type(Class typeInterface, final String typeName)
    {
        return Proxy.newProxyInstance(GeneratedType.class.getClassLoader(), new Class[] { typeInterface },
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("getDeclaration"))
                        return MirrorUtils.Type.getTypeDeclaration(typeName, _loader);
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return typeName.hashCode();
                    return method.getName().equals("toString") ? typeName : null;
                }
            });
    }

    private final String _name;
    private final String _superclass;
    private final String[] _interfaces;
    private final ClassLoader _loader;
}
