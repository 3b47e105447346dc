// Stand-in for the host compiler framework: helpers over declarations and types.
package com.bea.compiler.client;

import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.TypeMirror;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MirrorUtils
{
    public static class Type
    {
        /**
         * Finds a class or interface by its qualified name through the class loader; a nested
         * type may be named with dots ("java.util.Map.Entry"). Returns null when there is none.
         */
        public static TypeDeclaration getTypeDeclaration(String name, ClassLoader loader)
        {
            String binary = name;
            while (true)
            {
                try
                {
                    return ReflectMirror.declaration(Class.forName(binary, false, loader));
                }
                catch (ClassNotFoundException e)
                {
                    // try the last dot as a nested class
                }
                catch (LinkageError e)
                {
                    return null;
                }
                int dot = binary.lastIndexOf('.');
                if (dot < 0)
                    return null;
                binary = binary.substring(0, dot) + '$' + binary.substring(dot + 1);
            }
        }

        /**
         * Whether the type, one of its superclasses or one of their interfaces has the given
         * qualified name.
         */
        public static boolean isImplementorOf(TypeDeclaration decl, String qualifiedName)
        {
            if (decl == null)
                return false;
            if (decl.getQualifiedName().equals(qualifiedName))
                return true;
            if (decl instanceof ClassDeclaration)
            {
                ClassType sup = ((ClassDeclaration)decl).getSuperclass();
                if (sup != null && isImplementorOf(sup.getDeclaration(), qualifiedName))
                    return true;
            }
            for (InterfaceType it : decl.getSuperinterfaces())
            {
                if (isImplementorOf(it.getDeclaration(), qualifiedName))
                    return true;
            }
            return false;
        }

        /**
         * The methods of the type and of all its supertypes, nearest first; a method overridden
         * lower down is listed once.
         */
        public static Collection<MethodDeclaration> getAllMethods(TypeDeclaration decl)
        {
            List<MethodDeclaration> ret = new ArrayList<MethodDeclaration>();
            Set<String> signatures = new HashSet<String>();
            Set<String> visited = new HashSet<String>();
            LinkedList<TypeDeclaration> queue = new LinkedList<TypeDeclaration>();
            queue.add(decl);
            while (!queue.isEmpty())
            {
                TypeDeclaration type = queue.removeFirst();
                if (type == null || !visited.add(type.getQualifiedName()))
                    continue;
                for (MethodDeclaration method : type.getMethods())
                {
                    if (signatures.add(signature(method)))
                        ret.add(method);
                }
                if (type instanceof ClassDeclaration && ((ClassDeclaration)type).getSuperclass() != null)
                    queue.add(((ClassDeclaration)type).getSuperclass().getDeclaration());
                for (InterfaceType it : type.getSuperinterfaces())
                    queue.add(it.getDeclaration());
            }
            return ret;
        }

        /**
         * The fields of the given name in the type and its superclasses, nearest first.
         */
        public static List<FieldDeclaration> getField(TypeDeclaration decl, String name)
        {
            List<FieldDeclaration> ret = new ArrayList<FieldDeclaration>();
            while (decl != null)
            {
                for (FieldDeclaration field : decl.getFields())
                {
                    if (field.getSimpleName().equals(name))
                        ret.add(field);
                }
                ClassType sup = decl instanceof ClassDeclaration ? ((ClassDeclaration)decl).getSuperclass() : null;
                decl = sup == null ? null : sup.getDeclaration();
            }
            return ret;
        }

        /**
         * The type as written in source with qualified names: "int", "java.lang.String[]".
         */
        public static String getFullyQualifiedDisplayName(TypeMirror type)
        {
            if (type instanceof ArrayType)
                return getFullyQualifiedDisplayName(((ArrayType)type).getComponentType()) + "[]";
            if (type instanceof DeclaredType)
                return ((DeclaredType)type).getDeclaration().getQualifiedName();
            return type.toString();
        }

        private static String signature(MethodDeclaration method)
        {
            StringBuilder buf = new StringBuilder(method.getSimpleName()).append('(');
            for (ParameterDeclaration param : method.getParameters())
                buf.append(getFullyQualifiedDisplayName(param.getType())).append(',');
            return buf.append(')').toString();
        }
    }
}
