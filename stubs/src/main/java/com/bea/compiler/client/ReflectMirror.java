// Stand-in for the host compiler framework: declarations and types backed by Java reflection.
package com.bea.compiler.client;

import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.TypeVisitor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Classes, interfaces, their methods, parameters and fields, and the types they name, read from
 * loaded classes. Only what the plug-in asks of them answers for real; the rest is empty.
 */
final class ReflectMirror
{
    private ReflectMirror()
    {
    }

    static TypeDeclaration declaration(Class<?> c)
    {
        return c.isInterface() ? new InterfaceDecl(c) : new ClassDecl(c);
    }

    static TypeMirror type(Class<?> c)
    {
        if (c == void.class)
            return new VoidT();
        if (c.isPrimitive())
            return new PrimitiveT(PrimitiveType.Kind.valueOf(c.getName().toUpperCase()));
        if (c.isArray())
            return new ArrayT(type(c.getComponentType()));
        return c.isInterface() ? new InterfaceT(c) : new ClassT(c);
    }

    static Collection<Modifier> modifiers(int m)
    {
        // Only six modifiers are mapped, so native, synchronized, transient, volatile and strictfp
        // never appear in this stub, whereas the Mirror API's getModifiers reports every modifier
        // of a declaration.
        Collection<Modifier> ret = EnumSet.noneOf(Modifier.class);
        if (java.lang.reflect.Modifier.isPublic(m)) ret.add(Modifier.PUBLIC);
        if (java.lang.reflect.Modifier.isProtected(m)) ret.add(Modifier.PROTECTED);
        if (java.lang.reflect.Modifier.isPrivate(m)) ret.add(Modifier.PRIVATE);
        if (java.lang.reflect.Modifier.isAbstract(m)) ret.add(Modifier.ABSTRACT);
        if (java.lang.reflect.Modifier.isStatic(m)) ret.add(Modifier.STATIC);
        if (java.lang.reflect.Modifier.isFinal(m)) ret.add(Modifier.FINAL);
        return ret;
    }

    static abstract class Decl implements Declaration
    {
        /**
         * In this stub doc comments, annotations and positions always come back null or empty, and
         * accept calls no visitor method; in the Mirror API, getAnnotation returns an annotation
         * that is present and accept dispatches to the visitor.
         */
        public String getDocComment() { return null; }
        public Collection<AnnotationMirror> getAnnotationMirrors() { return Collections.emptyList(); }
        public <A extends Annotation> A getAnnotation(Class<A> type) { return null; }
        public SourcePosition getPosition() { return null; }
        public void accept(DeclarationVisitor visitor) { }
    }

    static class TypeDecl extends Decl implements TypeDeclaration
    {
        final Class<?> _class;

        TypeDecl(Class<?> c) { _class = c; }

        public Collection<Modifier> getModifiers() { return modifiers(_class.getModifiers()); }
        public String getSimpleName() { return _class.getSimpleName(); }
        public TypeDeclaration getDeclaringType()
        {
            return _class.getDeclaringClass() == null ? null : declaration(_class.getDeclaringClass());
        }
        /**
         * Always null in this stub, unlike the Mirror API, whose getPackage returns the package
         * the type is declared in.
         */
        public PackageDeclaration getPackage() { return null; }
        public String getQualifiedName()
        {
            return _class.getCanonicalName() != null ? _class.getCanonicalName() : _class.getName();
        }
        /**
         * Type parameters and nested types are always empty here, whereas the Mirror API lists a
         * generic type's parameters and its member types.
         */
        public Collection<TypeParameterDeclaration> getFormalTypeParameters() { return Collections.emptyList(); }
        public Collection<InterfaceType> getSuperinterfaces() { return superinterfaces(_class); }
        public Collection<FieldDeclaration> getFields()
        {
            List<FieldDeclaration> ret = new ArrayList<FieldDeclaration>();
            for (Field f : _class.getDeclaredFields())
            {
                if (!f.isSynthetic())
                    ret.add(new FieldDecl(f));
            }
            return ret;
        }
        public Collection<MethodDeclaration> getMethods()
        {
            List<MethodDeclaration> ret = new ArrayList<MethodDeclaration>();
            for (Method m : _class.getDeclaredMethods())
            {
                if (!m.isSynthetic() && !m.isBridge())
                    ret.add(new MethodDecl(m));
            }
            return ret;
        }
        public Collection<TypeDeclaration> getNestedTypes() { return Collections.emptyList(); }

        public boolean equals(Object o) { return o instanceof TypeDecl && ((TypeDecl)o)._class == _class; }
        public int hashCode() { return _class.hashCode(); }
        public String toString() { return getQualifiedName(); }
    }

    static class ClassDecl extends TypeDecl implements ClassDeclaration
    {
        ClassDecl(Class<?> c) { super(c); }

        public ClassType getSuperclass()
        {
            return _class.getSuperclass() == null ? null : new ClassT(_class.getSuperclass());
        }
        /**
         * Always empty in this stub, unlike the Mirror API, which lists the class's constructors.
         */
        public Collection<ConstructorDeclaration> getConstructors() { return Collections.emptyList(); }
    }

    static class InterfaceDecl extends TypeDecl implements InterfaceDeclaration
    {
        InterfaceDecl(Class<?> c) { super(c); }
    }

    static class MethodDecl extends Decl implements MethodDeclaration
    {
        final Method _method;

        MethodDecl(Method m) { _method = m; }

        public Collection<Modifier> getModifiers() { return modifiers(_method.getModifiers()); }
        public String getSimpleName() { return _method.getName(); }
        public TypeDeclaration getDeclaringType() { return declaration(_method.getDeclaringClass()); }
        public boolean isVarArgs() { return _method.isVarArgs(); }
        public Collection<TypeParameterDeclaration> getFormalTypeParameters() { return Collections.emptyList(); }
        public Collection<ParameterDeclaration> getParameters()
        {
            List<ParameterDeclaration> ret = new ArrayList<ParameterDeclaration>();
            Class<?>[] types = _method.getParameterTypes();
            for (int i = 0; i < types.length; i++)
                ret.add(new ParamDecl("arg" + i, type(types[i])));
            return ret;
        }
        /**
         * Always empty here, whereas the Mirror API lists the exceptions a method declares in its
         * throws clause.
         */
        public Collection<ReferenceType> getThrownTypes() { return Collections.emptyList(); }
        public TypeMirror getReturnType() { return type(_method.getReturnType()); }

        public boolean equals(Object o) { return o instanceof MethodDecl && ((MethodDecl)o)._method.equals(_method); }
        public int hashCode() { return _method.hashCode(); }
        public String toString() { return _method.toString(); }
    }

    static class ParamDecl extends Decl implements ParameterDeclaration
    {
        final String _name;
        final TypeMirror _type;

        ParamDecl(String name, TypeMirror type)
        {
            _name = name;
            _type = type;
        }

        public Collection<Modifier> getModifiers() { return Collections.emptySet(); }
        public String getSimpleName() { return _name; }
        public TypeMirror getType() { return _type; }
    }

    static class FieldDecl extends Decl implements FieldDeclaration
    {
        final Field _field;

        FieldDecl(Field f) { _field = f; }

        public Collection<Modifier> getModifiers() { return modifiers(_field.getModifiers()); }
        public String getSimpleName() { return _field.getName(); }
        public TypeDeclaration getDeclaringType() { return declaration(_field.getDeclaringClass()); }
        public TypeMirror getType() { return type(_field.getType()); }

        /**
         * The value of a static final field of a primitive or String type, otherwise null.
         */
        public Object getConstantValue()
        {
            int m = _field.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(m) || !java.lang.reflect.Modifier.isFinal(m)
                || !(_field.getType().isPrimitive() || _field.getType() == String.class))
                return null;
            try
            {
                _field.setAccessible(true);
                return _field.get(null);
            }
            catch (IllegalAccessException e)
            {
                return null;
            }
        }
        /**
         * Always null in this stub, even for a constant field, whereas the Mirror API returns the
         * constant's value as source text.
         */
        public String getConstantExpression() { return null; }

        public boolean equals(Object o) { return o instanceof FieldDecl && ((FieldDecl)o)._field.equals(_field); }
        public int hashCode() { return _field.hashCode(); }
    }

    static Collection<InterfaceType> superinterfaces(Class<?> c)
    {
        List<InterfaceType> ret = new ArrayList<InterfaceType>();
        for (Class<?> i : c.getInterfaces())
            ret.add(new InterfaceT(i));
        return ret;
    }

    static class PrimitiveT implements PrimitiveType
    {
        final Kind _kind;

        PrimitiveT(Kind kind) { _kind = kind; }

        public Kind getKind() { return _kind; }
        public void accept(TypeVisitor visitor) { }
        public boolean equals(Object o) { return o instanceof PrimitiveT && ((PrimitiveT)o)._kind == _kind; }
        public int hashCode() { return _kind.hashCode(); }
        public String toString() { return _kind.name().toLowerCase(); }
    }

    static class VoidT implements VoidType
    {
        public void accept(TypeVisitor visitor) { }
        public boolean equals(Object o) { return o instanceof VoidT; }
        public int hashCode() { return 0; }
        public String toString() { return "void"; }
    }

    static class ArrayT implements ArrayType
    {
        final TypeMirror _component;

        ArrayT(TypeMirror component) { _component = component; }

        public TypeMirror getComponentType() { return _component; }
        public void accept(TypeVisitor visitor) { }
        public boolean equals(Object o) { return o instanceof ArrayT && ((ArrayT)o)._component.equals(_component); }
        public int hashCode() { return _component.hashCode() + 1; }
        public String toString() { return _component + "[]"; }
    }

    static abstract class DeclT implements DeclaredType
    {
        final Class<?> _class;

        DeclT(Class<?> c) { _class = c; }

        public DeclaredType getContainingType() { return null; }
        /**
         * Type arguments are always empty and the containing type is always null here, so a
         * generic type such as List<String> reads as raw List, unlike the Mirror API.
         */
        public Collection<TypeMirror> getActualTypeArguments() { return Collections.emptyList(); }
        public Collection<InterfaceType> getSuperinterfaces() { return superinterfaces(_class); }
        public void accept(TypeVisitor visitor) { }
        public boolean equals(Object o) { return o instanceof DeclT && ((DeclT)o)._class == _class; }
        public int hashCode() { return _class.hashCode(); }
        public String toString() { return getDeclaration().getQualifiedName(); }
    }

    static class ClassT extends DeclT implements ClassType
    {
        ClassT(Class<?> c) { super(c); }

        public ClassDeclaration getDeclaration() { return new ClassDecl(_class); }
        public ClassType getSuperclass()
        {
            return _class.getSuperclass() == null ? null : new ClassT(_class.getSuperclass());
        }
    }

    static class InterfaceT extends DeclT implements InterfaceType
    {
        InterfaceT(Class<?> c) { super(c); }

        public InterfaceDeclaration getDeclaration() { return new InterfaceDecl(_class); }
    }
}
