package javelin.html;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.Iterator;
import java.util.Set;

import javelin.html.ast.HtmlAttribute;
import javelin.html.ast.HtmlAttributeList;
import javelin.html.ast.HtmlElement;
import javelin.html.ast.HtmlTextNode;

import workshop.util.ArraySet;

/**
 * HTML checker
 */
public class HtmlChecker
{
	/** associated locator */
	HtmlLocator   _locator;

	/** HTML taglibinfo */
	ITagLibraryFeature.ITagLibInfoEx    _tliHtml;
	
	/** language environment */
	private IAnalyzer.ILanguageEnvironment _langEnv;

    /** filereference context (may be <code>null</code>) */
    private IFileReferences.IFileReferenceContext         _fileRefContext;

    /** tag attributes seen so far */
	private Set                  _attributes = new ArraySet();


	//=======================================================
	// Constructors
	//=======================================================
	/**
	 * Create a new <code>HtmlChecker</code>
	 * @param locator associated locator
	 * @param langEnv language environment to use (may be <code>null</code>)
	 * @param fileRefContext filereference context to use (may be <code>null</code>)
	 */
    public HtmlChecker(
		HtmlLocator locator,
		IAnalyzer.ILanguageEnvironment langEnv,
		IFileReferences.IFileReferenceContext fileRefContext)
    {
		_locator = locator;
		_langEnv = langEnv;
        _tliHtml = ((ITagLibraryFeature)_locator._analyzer._cpl.getFeature(ITagLibraryFeature.class)).getTagLibraryInfo("http://www.bea.com/workshop/jsp-tags-html-1.0", "");

		_fileRefContext = fileRefContext;
    }

	
	//========================================================
	// Check methods
	//========================================================
    /**
     * Checking phase entry point.
     */
    public void check()
	{
	    // if no fileRefContext was passed in and we need a
        // fileReferenceContext, get one from the
        // FileReferenceContext factory
        if (_fileRefContext == null && FileReferences.get() != null)
        {
            // The context is created only once per checker and then reused. If
            // FileReferences.get() returns null, the context stays null and file reference checks
            // are skipped.
            _fileRefContext =
                FileReferences.get().createFileReferenceContext(
                    this._locator._analyzer._cpl,
                    this._langEnv,
                    null,
                    this._locator._checkResultMap,
                    this._locator._analyzer._file);
        }
        
       	checkNode(_locator.getAst().getRoot(), null, false);
    }

	
	/**
	 * Checks a single Html AST node and all it's children.
	 */
    private void checkNode(IAstNode astNode, ITagLibraryFeature.ITagInfoEx parentTag, boolean inJsp)
	{
		// Only structure nodes are walked. Attribute lists and text nodes end the descent because
		// checkElement handles attributes itself.
		if (! (astNode instanceof IStructureAstNode))
			return;

		IStructureAstNode node = (IStructureAstNode) astNode;

		if (node instanceof HtmlElement)
			parentTag = checkElement((HtmlElement)node, parentTag, inJsp);
		else
		if (node instanceof HtmlAttributeList ||
			node instanceof HtmlTextNode)
			return;
		else
			parentTag = null;

		// ACHTUNG: be careful here -- an TCL/JSP tag can lie inside
		// an HTML element!
		inJsp = inJsp || node.getStructureCode() == JspStructureX.Action;

		// Children inherit inJsp once any ancestor is a JSP action. This suppresses unterminated
		// warnings for HTML nested inside JSP tags.
		for (Iterator it = node.getStructureChildren().iterator() ; it.hasNext() ; )
			checkNode((IAstNode)it.next(), parentTag, inJsp);
    }

	
	/**
	 * Checks a single HTML element.
	 */
	private ITagLibraryFeature.ITagInfoEx checkElement(HtmlElement element, ITagLibraryFeature.ITagInfoEx parentTagInfo, boolean inJsp)
	{
		// check name of the element
		ITagLibraryFeature.ITagInfoEx tagInfo = null;
		String     nodeName;

		nodeName = element.getTagName();

		if (nodeName != null)
			tagInfo = _tliHtml.getTagEx(nodeName.toLowerCase());

		if (tagInfo == null)
		{
			// unable to match tag name
			addDiagnostic("html.tag.unknown", element.getFirstToken(), null);

			// With an unknown tag, null becomes the parent for the children, so their parent
			// checks are skipped.
			return null;
		}

		String tagName = tagInfo.getTagName();

		// check if element is terminated by the end of document
		if (!inJsp && element.isUnterminated() &&
			! HtmlLanguage.isOptionalEnd(tagName))
		{
			IToken tokenError = element.getFirstToken();
			addDiagnostic("html.tag.unterminated", tokenError,
						new Object[] {tagName});
		}

		// validate tags parent
		if (parentTagInfo != null &&
			! hasValidParent(tagInfo, parentTagInfo))
		{
			addDiagnostic("html.tag.invalid-parent", element.getFirstToken(),
						new Object[] {tagName, parentTagInfo.getTagName()});
		}

		// validate element grammar
		HtmlTagExtraInfo extra;
		extra = ((HtmlTagExtraInfo)tagInfo.getTagExtraInfo());
		assert extra != null;
		HtmlTagExtraInfo.HtmlTagGrammar grammar;
		grammar = extra.getGrammar();
		assert grammar != null;
		// begin and end bracket every recordValue call for this element. The unknown-tag return
		// happens before begin, so no grammar is opened in that case.
		grammar.begin(element.getFirstToken(), element.getLastToken());

		// The set is shared by all elements, so it must be cleared here. Otherwise
		// duplicate-attribute detection would carry over from the previous element.
		_attributes.clear();

		HtmlAttribute   attr;
		HtmlAttributeList attrsCurrent;
		IAstNode        child;
		Iterator        it;

		attrsCurrent = element.getAttributeList();

		it = attrsCurrent.getChildren().iterator();
		while (it.hasNext())
		{
			child = (IAstNode)it.next();

			// other nodes (e.g. JSP commands) may appear among the attributes;
			// only process attributes directly
			if (! (child instanceof HtmlAttribute))
				continue;

			attr = (HtmlAttribute)child;

			String      name;
			IToken      tokenAttrName;
			IToken      tokenValueBegin;
			IToken      tokenValueEnd;

			name            = attr.getName();
			tokenAttrName   = attr.getFirstToken();
			// Both value tokens default to the attribute name, so a valueless attribute reports
			// its position at the name.
			tokenValueBegin = tokenAttrName;
			tokenValueEnd   = tokenValueBegin;

			// skip unnamed attributes and JSP pre-parsed commands (they can
			// have no name)
			if (name == null || name.length() == 0)
				continue;

			// Attribute and tag names are compared in lower case, so matching against the tag
			// library is case-insensitive.
			name = name.toLowerCase();

			// validate attribute
            ITagLibraryFeature.ITagAttrInfoEx attrInfo;
            attrInfo = tagInfo.getAttributeEx(name);

			if (attrInfo == null)
			{
                // unable to match attribute name
                addDiagnostic("html.tag-attribute.invalid", tokenAttrName,
                    new Object[]
                    {
                        name,
					    tagInfo.getTagName()
                    });
                continue;
			}

			// A duplicate is still recorded in the grammar below, so the grammar sees every
			// occurrence.
			if (_attributes.contains(name))
			{
                // attribute already seen on the element
				addDiagnostic("html.tag-attribute.already-seen", tokenAttrName,
                    new Object[] {name});
            }
			else
				_attributes.add(name);

			IAstNode valueNode   = null;
			String   value       = null;
			int      childCount  = attr.getChildren().size();

			// Values with more than one child node, or whose child is not a text node, are neither
			// recorded in the grammar nor checked for file references.
			if (childCount > 1)
			{
				// SHOULD NOT HAPPEN!
				continue;
			}

			if (childCount == 0)
			{
				// attribute has no value
				grammar.recordValue(name, null, tokenAttrName, tokenValueBegin);
				continue;
			}

			// lets see if it's a text node
			valueNode = (IAstNode) attr.getChildren().get(0);

			if (! (valueNode instanceof HtmlTextNode))
			{
				// we don't know how to proceed...
				continue;
			}

			// we've got text node -- pick it's value up
			value           = ((HtmlTextNode)valueNode).getValue(_locator.getAst());
			tokenValueBegin = valueNode.getFirstToken();
			tokenValueEnd   = valueNode.getLastToken();

			// strip value (and remember it!) unto which we'll compare
			int  len = value.length();
			if (len > 0)
			{
				char ch = value.charAt(0);

				// Only a leading quote is stripped. The trailing character is dropped only when it
				// is the same quote, so "'abc" becomes "abc", "'abc'" becomes "abc", and a lone
				// quote becomes "".
				if (ch == '\'' || ch == '\"')
				{
					if (len == 1)
						value = "";
					else
					if (value.charAt(len-1) == ch)
						value = value.substring(1, len-1);
					else
						value = value.substring(1);
				}
			}

			grammar.recordValue(name, value, tokenValueBegin, tokenValueEnd);

            // file references can only be processed with a context
            if (_fileRefContext == null)
                continue;

            // value may point to a filename; process attributes having
            // the property "reftype"
            String refType = attrInfo.getPropertyEx("reftype");

            if (null != refType && refType.length() > 0)
            {
                // value attr has a reftype so process it as if it contained
                // a filename
                IFileReferences.IFileReferenceTransform frt =
                    FileReferences.get().getTransform(refType);

                if (null != frt)
                {
                    // The token range is set before the transform runs, so any diagnostic the
                    // transform raises points at the attribute value.
                    _fileRefContext.setTokenRange(_locator._diagnosticList,
                                                  tokenValueBegin,
                                                  tokenValueEnd);
                    frt.stringToReference(_fileRefContext, value);
                }
            }
		}

		// finalize element grammar checking
		grammar.end(element.getFirstToken(), element.getLastToken());

		return tagInfo;
	}


	/**
	 * Checks whether tagInfo is allowed as a child of parentTagInfo
	 */
	private boolean hasValidParent(ITagLibraryFeature.ITagInfoEx tagInfo, ITagLibraryFeature.ITagInfoEx parentTagInfo)
	{
		String tagName       = tagInfo.getTagName();
		String parentTagName = parentTagInfo.getTagName();

		// A form or script child is always accepted, and so is any child of a form or script. The
		// requiredchild and requiredparent rules are never applied in those cases.
		if ("form".equalsIgnoreCase(tagName) ||
			"script".equalsIgnoreCase(tagName))
			return true;

		if ("form".equalsIgnoreCase(parentTagName) ||
			"script".equalsIgnoreCase(parentTagName))
		{
			// full breakdown -- no checking for anything inside the forms
			// and scripts
			return true;
		}

		String children = parentTagInfo.getPropertyEx("requiredchild");
		// When the name does not match, the class name is tried, but only if the set holds a dot.
		// That keeps bare class names from matching lists of plain tag names. A null set is
		// accepted before indexOf is reached, so children is never dereferenced while null.
		if (!isRequiredSetMember(tagInfo.getTagName(), children))
			if (children.indexOf('.')==-1 ||
				!isRequiredSetMember(tagInfo.getTagClassName(), children))
				return false;

		// Both directions must pass: the parent must list this tag as an allowed child, and this
		// tag must list the parent as an allowed parent.
		String parents = tagInfo.getPropertyEx("requiredparent");
		if (!isRequiredSetMember(parentTagInfo.getTagName(), parents))
			if (parents.indexOf('.')==-1 ||
				!isRequiredSetMember(parentTagInfo.getTagClassName(), parents))
				return false;

		return true;
	}


	/**
	 * Checks whether name occurs as a whitespace-separated member of set;
	 * a <code>null</code> set accepts any name.
	 */
	private boolean isRequiredSetMember(String name, String set)
	{
		if (set == null)
			return true;

		int     index = -1;
		boolean leftOK, rightOK;

		while (true)
		{
			// Each search starts one character past the previous hit, so a name found inside a
			// longer word, for example "td" inside "tdx", is skipped and the search continues; the
			// loop ends once indexOf returns -1.
			index   = set.indexOf(name, index+1);
			if (index == -1)
				return false;

			// A hit counts only when whitespace or the string edge lies on both sides. With set
			// "tr tbody" and name "tr", index 0 has no left neighbour and a space on its right, so
			// it matches.
			leftOK  = true;
			if (index != 0)
				leftOK = Character.isSpace(set.charAt(index - 1));

			rightOK = true;
			if (index + name.length() < set.length())
				rightOK = Character.isSpace(set.charAt(index + name.length()));

			if (leftOK && rightOK)
				break;
		}

		return true;
	}

	private void addDiagnostic(String code, IToken token, Object[] args)
	{
		// Every diagnostic from this checker is reported as a warning, spanning the given token's
		// offsets.
		_locator._diagnosticList.add(token.getStartingOffset(), token.getEndingOffset(),
							        code, args,
							        Diagnostic.Severity.WARNING);
	}
}
