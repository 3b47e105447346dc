package javelin.jsp.expressioninfo;

import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IHelperEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An object whose properties are declared while a page is checked, such as the
 * root scope or pageScope. Each property is visible over a range of
 * {@link ExpressionContext} indexes; the object answers for the index it holds.
 */
public class ExpressionObject implements IExpressionObject
{
	/**
	 * A named property, visible from startIndex up to (not including) endIndex.
	 */
	public static class Property
	{
		String _name;
		int _startIndex;
		int _endIndex;
		IExpressionObject _value;

		Property(String name, int startIndex, int endIndex, IExpressionObject value)
		{
			_name = name;
			_startIndex = startIndex;
			_endIndex = endIndex;
			_value = value;
		}

		boolean isVisible(int index)
		{
			return index >= _startIndex && index < _endIndex;
		}
	}

	/**
	 * A view made by ensureIndex shares this list, so a property added through any view is seen by
	 * all of them, each filtered at its own index.
	 */
	List<Property> _properties;
	/**
	 * The position this object answers for; properties are visible only where their range holds
	 * it.
	 */
	int _index;

	/**
	 * Objects whose properties are also found through this one, in this order; the
	 * root scope looks through the four attribute scopes as EL does.
	 */
	List<ExpressionObject> _lookThrough;

	/**
	 * With an object, the new one is a view of it at another index (the properties
	 * are shared); with null, it is a new object without properties.
	 */
	ExpressionObject(ExpressionObject object, int index)
	{
		if (object == null)
		{
			_properties = new ArrayList<Property>();
			_lookThrough = new ArrayList<ExpressionObject>();
		}
		else
		{
			_properties = object._properties;
			_lookThrough = object._lookThrough;
		}
		_index = index;
	}

	/**
	 * Returns the object as seen at index: an ExpressionObject at another index
	 * gives a view at that index, anything else comes back as it is.
	 */
	public static IExpressionObject ensureIndex(IExpressionObject object, int index)
	{
		if (object instanceof ExpressionObject && ((ExpressionObject) object)._index != index)
			return new ExpressionObject((ExpressionObject) object, index);
		return object;
	}

	void addProperty(String name, int startIndex, int endIndex, IExpressionObject value)
	{
		_properties.add(new Property(name, startIndex, endIndex, value));
	}

	/**
	 * The latest declaration of name visible at index, then the objects looked
	 * through; null when there is none.
	 */
	Property findProperty(String name, int index)
	{
		// Searching from the end lets the latest declaration win when several of the same name are
		// visible at the index.
		for (int i = _properties.size() - 1; i >= 0; i--)
		{
			Property property = _properties.get(i);
			if (property._name.equals(name) && property.isVisible(index))
				return property;
		}
		// An object's own properties come before those it looks through, and each looked-through
		// object searches its own list first.
		for (ExpressionObject object : _lookThrough)
		{
			Property property = object.findProperty(name, index);
			if (property != null)
				return property;
		}
		return null;
	}

	/* interface IExpressionObject */
	public IExpressionObject getProperty(IHelperEnvironment env, String name)
	{
		Property property = findProperty(name, _index);
		if (property == null)
			return null;
		// The value is handed back at this object's index, so an object reached through a property
		// answers for the same position.
		return ensureIndex(property._value, _index);
	}

	public Collection getPropertyNames(IHelperEnvironment env)
	{
		// The set drops names declared more than once and keeps first-seen order, own names before
		// looked-through ones.
		Collection<String> names = new LinkedHashSet<String>();
		addPropertyNames(names);
		return names;
	}

	private void addPropertyNames(Collection<String> names)
	{
		for (Property property : _properties)
		{
			if (property.isVisible(_index))
				names.add(property._name);
		}
		for (ExpressionObject object : _lookThrough)
			((ExpressionObject) ensureIndex(object, _index)).addPropertyNames(names);
	}
}
