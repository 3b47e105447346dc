/*
 * Tracks which expression properties are visible at each point of a JSP tree by giving every node
 * a numbered range and keeping a current index. setRootScope numbers the tree depth first. Its
 * assertions expect the caller to walk the tree in document order, calling pushScope on entering a
 * node and popScope on leaving it, so the index only moves forward. Properties are stored on
 * ExpressionObject instances with a start and end index and are read back at the current index,
 * while ExpressionTypeObject values are answered through the language environment.
 */
package javelin.jsp.expressioninfo;

import com.bea.compiler.IAst;
import com.bea.compiler.jsp.ast.IJspElement;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.compiler.jsp.expressioninfo.IExpressionContext;
import com.bea.compiler.jsp.expressioninfo.IExpressionObject;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.IJspLocator;
import com.sun.mirror.type.TypeMirror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javelin.jsp.ast.TagElement;
import javelin.jsp.el.ELAttributeLanguage;
import javelin.jsp.el.ELNode;
import javelin.jsp.tag.TagNode;

public class ExpressionContext implements IExpressionContext
{
	
	/**
	 * Current position in the numbering. Only pushScope and popScope change it, and their
	 * assertions expect it never to move backward.
	 */
	int _index;
	ExpressionObject _rootScope;
	IAnalyzer.ILanguageEnvironment _langEnv;
	IJspLocator _locator;
	
	/**
	 * Filled by setRootScope, so every method that looks a node up here needs setRootScope to have
	 * run first on a tree containing that node.
	 */
	HashMap<IJspNode,ScopeData> _mapScopes;
	
	List<ScopeData> _stackScopes;
	
	class ScopeData
	{
		int startIndex;
		int endIndex;
	}
	
	
	public ExpressionContext(IJspLocator locator, IAnalyzer.ILanguageEnvironment langEnv)
	{
		_locator = locator;
		_langEnv = langEnv;
	}
	
	/* interface IExpressionContext */
	public IExpressionObject createObject()
	{
		return new ExpressionObject(null, _index);
	}

	public IExpressionObject getCurrentScope()
	{
		return getRootScope();
	}

	public IExpressionObject getRootScope()
	{
		return _rootScope;
	}

	public IExpressionObject resolveClass(String strClassName)
	{
		if (strClassName == null || strClassName.length() == 0)
			return null;
		if (_langEnv == null)
			return null;
		return new ExpressionTypeObject(_langEnv.getTypeDeclaration(strClassName));
	}

	public int getIndex() {
		return _index;
	}

	/**
	 * The node must be one numbered by setRootScope and not lie behind the current index. The
	 * index jumps to the node's start number, and the node is pushed for the matching popScope.
	 */
	public void pushScope(IJspNode astNode) {
		
		ScopeData sd = _mapScopes.get(astNode);
		assert (sd != null);
		assert (sd.startIndex >= _index);
		
		_index = sd.startIndex;
		_stackScopes.add(sd);
	}

	public void addProperty(IExpressionObject object, String propertyName, IExpressionObject propertyValue) {
		if (!(object instanceof ExpressionObject))
			return;
		
		((ExpressionObject)object).addProperty(propertyName, _index, Integer.MAX_VALUE, propertyValue);
	}
	
	/**
	 * Unlike addProperty, which passes Integer.MAX_VALUE as the end, this ends the property at the
	 * node's endIndex. The node must be one registered by setRootScope.
	 */
	public void addNestedProperty(IJspNode node, IExpressionObject object, String propertyName, IExpressionObject propertyValue) {
		
		ScopeData sd = _mapScopes.get(node);
		
		if (!(object instanceof ExpressionObject))
			return;
		
		((ExpressionObject)object).addProperty(propertyName, _index, sd.endIndex, propertyValue);
	}

	public void popScope() {
		ScopeData sd = _stackScopes.remove(_stackScopes.size() - 1);
		
		assert (sd.endIndex > _index);
		_index = sd.endIndex;
	}

	/**
	 * Numbers the subtree depth first and returns the next free number. For example, a root with
	 * two childless children gets 0..5, the first child 1..2 and the second 3..4, and the call
	 * returns 6. Each node's range therefore encloses the ranges of all its descendants.
	 */
	private int createScopes(IJspNode root, int index){
		
		ScopeData sd = new ScopeData();
		
		sd.startIndex = index++;
		_mapScopes.put(root, sd);
		
		Iterator it = root.getChildren().iterator();
		
		while (it.hasNext()){
			IJspNode child = (IJspNode) it.next();
			index = createScopes(child, index);
		}
		
		sd.endIndex = index++;
		
		return index;
	}
	
	public void setRootScope(ExpressionObject scope, IJspNode root) {
		_rootScope = scope;
		_mapScopes = new HashMap();
		
		createScopes(root, 0);
		
		// stack of the scopes currently pushed
		_stackScopes = new ArrayList();
	}

	public IExpressionObject getGlobals() {
		return ExpressionObject.ensureIndex(_rootScope, _index);
	}

	public IExpressionObject getScope(IJspNode node) {
		return this.getGlobals();
	}

	public IExpressionObject getGlobals(IJspNode node) {
		return ExpressionObject.ensureIndex(_rootScope, _mapScopes.get(node).startIndex);
	}

	
	/**
	 * Only tag elements are handled, since el is cast to TagElement. A scriptlet expression
	 * attribute is answered with its type from the locator, and every other path through the
	 * method returns null.
	 */
	public IExpressionObject getAttributeValue(IJspElement el, String attributeName) {
		// TODO: handle other element types besides tags
		TagElement tag = (TagElement) el;
		TagNode.Attribute attr = (TagNode.Attribute) tag.getAttribute(attributeName);
		
		if (attr == null)
			// can't do anything with this
			return null;
		
		if (attr.isExpr) {
			TypeMirror entity = attr.getType(_locator);
			if (entity == null)
				return null;
			return new ExpressionTypeObject(entity);
		}
		else if (attr.isELExpr) {
			
			IAst nestedAst = attr.getNestedAst();
			assert (nestedAst.getLanguage() instanceof ELAttributeLanguage);
			
		    ELNode.AttributeExpression attrExpr = (ELNode.AttributeExpression) nestedAst.getRoot();
		    List children = attrExpr.getChildren();
		    if (children.size() != 1) {
		    	return null;
		    }
		    ELNode node = (ELNode) children.get(0);
		    
		    getGlobals(el);
			
		}
		
		return null;
	}

	/**
	 * ExpressionObject properties are looked up at the current index, type objects ask the
	 * language environment, and any other object yields null.
	 */
	public IExpressionObject getProperty(IExpressionObject object, String propertyName) {
		if (object instanceof ExpressionObject) {
			ExpressionObject.Property property = ((ExpressionObject) object).findProperty(propertyName, _index);
			if (property == null)
				return null;
			return property._value;
		}
		else if (object instanceof ExpressionTypeObject) {
			return ((ExpressionTypeObject) object).getProperty(_langEnv, propertyName);
		}
		
		return null;
	}
}
