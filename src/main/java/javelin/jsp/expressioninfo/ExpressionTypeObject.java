package javelin.jsp.expressioninfo;

import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IAnalyzer;
import com.bea.languages.IHelperEnvironment;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;

import java.beans.Introspector;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object known by its Java type: its properties are the bean properties
 * an expression can read, that is the public getX() and isX() methods.
 */
public class ExpressionTypeObject implements IExpressionObject
{
	TypeDeclaration _decl;

	/**
	 * A type without a declaration (a primitive or an array) has no properties.
	 */
	public ExpressionTypeObject(TypeMirror type)
	{
		// Anything other than a DeclaredType leaves _decl null, so the object has no properties.
		if (type instanceof DeclaredType)
			_decl = ((DeclaredType) type).getDeclaration();
	}

	public ExpressionTypeObject(TypeDeclaration decl)
	{
		_decl = decl;
	}

	public IExpressionObject getProperty(IAnalyzer.ILanguageEnvironment env, String name)
	{
		return getProperty(name);
	}

	/* interface IExpressionObject */
	public IExpressionObject getProperty(IHelperEnvironment env, String name)
	{
		return getProperty(name);
	}

	public Collection getPropertyNames(IHelperEnvironment env)
	{
		return getReadableProperties().keySet();
	}

	private IExpressionObject getProperty(String name)
	{
		TypeMirror type = getReadableProperties().get(name);
		// Each property comes back as a new object of its return type, so a chain such as a.b.c
		// can be followed.
		return type == null ? null : new ExpressionTypeObject(type);
	}

	/**
	 * Property names to types, from the public instance getters of the type and
	 * its super types; "get" wins over "is" for the same name.
	 */
	private Map<String, TypeMirror> getReadableProperties()
	{
		// A LinkedHashMap keeps the names in the order getAllMethods gives the methods.
		Map<String, TypeMirror> ret = new LinkedHashMap<String, TypeMirror>();
		if (_decl == null)
			return ret;
		Iterator it = MirrorUtils.Type.getAllMethods(_decl).iterator();
		while (it.hasNext())
		{
			MethodDeclaration method = (MethodDeclaration) it.next();
			Collection<Modifier> modifiers = method.getModifiers();
			// Only public instance methods without parameters can be read as properties.
			if (!modifiers.contains(Modifier.PUBLIC) || modifiers.contains(Modifier.STATIC)
					|| !method.getParameters().isEmpty())
				continue;
			TypeMirror type = method.getReturnType();
			String id = method.getSimpleName();
			// A method named just "get", or one returning void, is no property. getFooBar gives
			// fooBar; getURL stays URL, since decapitalize keeps two leading capitals.
			if (id.startsWith("get") && id.length() > 3 && !(type instanceof VoidType))
				ret.put(Introspector.decapitalize(id.substring(3)), type);
			else if (id.startsWith("is") && id.length() > 2 && type instanceof PrimitiveType
					&& ((PrimitiveType) type).getKind() == PrimitiveType.Kind.BOOLEAN)
			{
				String name = Introspector.decapitalize(id.substring(2));
				// isX counts only when it returns primitive boolean, and never replaces a getX
				// already seen; a later getX replaces it through put.
				if (!ret.containsKey(name))
					ret.put(name, type);
			}
		}
		return ret;
	}
}
