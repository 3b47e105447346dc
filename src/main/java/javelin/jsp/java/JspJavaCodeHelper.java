package javelin.jsp.java;

import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.IdentifierInfoBase;
import com.bea.wlw.filesystem.IFile;

import java.util.List;

import javelin.jsp.JspScriptLocator;

/**
 * This is the JSP/Java IDE information provider. It forwards to the Generated Java IDE information provider. It
 * provides a means for translating from JSP Files and JSP offsets to their Generated Java counterparts and back. In
 * this manner, it can and does reuse all the existing Java IDE code and features
 *
 */
public class JspJavaCodeHelper extends CodeHelper {
    /**
     * The superclass gets the JSP locator, so offsets passed in by callers are JSP offsets.
     * Without a mirror locator there is no generated Java, and every query below returns null.
     */
    public JspJavaCodeHelper(JspScriptLocator scriptLocator, IHelperEnvironment env) {
        super(scriptLocator.getJspLocator(), env);
        _fileJsp = scriptLocator.getJspLocator().getFile();
        _jspScriptLocator = scriptLocator;

        if (scriptLocator.getMirrorLocator() != null) {
            _javaCodeHelper = scriptLocator.getMirrorLocator().createCodeHelper(env);
        }
    }

    /**
     * This method takes an offset of a location inside the *.jsp file of the jsp page for which the Java IDE
     * information should be retrieved, and converts it to an offset inside of the generated *.java file.
     *
     * @param offset of the location inside the *.jsp to convert
     * @return offset of the location inside the generated *.java file
     */
    private int unconvertCompletionOffset(int offset) {
        return _jspScriptLocator.getMappedSourceFile().mapOffset(offset);
    }

    /**
     * This method takes a StructureHelper.Range inside the *.java file of the jsp page for which the Java IDE
     * information should be retrieved, and converts it to a StructureHelper.Range inside of the actual *.jsp file.
     *
     * @param r StructureHelper.Range inside the generated *.java file
     * @return StructureHelper.Range inside the original *.jsp file
     */
    private StructureHelper.Range convertCompletionRange(StructureHelper.Range r) {
        // Both ends are mapped back separately. If either end has no JSP counterpart (-1), the
        // whole range is dropped rather than clipped.
        int ichStart = _jspScriptLocator.getMappedSourceFile().inverseMapOffset(r.start);
        int ichEnd = _jspScriptLocator.getMappedSourceFile().inverseMapOffset(r.end);
        if (ichStart == -1 || ichEnd == -1) {
            return null;
        }
        return new StructureHelper.Range(ichStart, ichEnd);
    }

    /**
     * Code Editor IDE feature. This Java IDE information provider's implementation.
     *
     * @param offset  the offset position of the desired completion range
     * @return the range inside the JSP file where the completion is relevant
     */
    public StructureHelper.Range getCompletionRange(int offset) {
        if (_javaCodeHelper == null) {
            return null;
        }

        // A negative result means the JSP offset does not fall inside mapped script code, so Java
        // completion has nothing to say there.
        int javaOffset = unconvertCompletionOffset(offset);
        if (javaOffset  < 0) {
            return null;
        }

        StructureHelper.Range rRet = _javaCodeHelper.getCompletionRange(javaOffset);
        if (rRet == null) {
            return null;
        }

        return convertCompletionRange(rRet);
    }

    /**
     * Code Editor IDE feature. This Java IDE information provider's implementation.
     *
     * @param offset  the offset position of the desired completions
     * @param ch  the character to append for the desired completions
     * @return appropriate completions
     */
    public List getCompletions(int offset, char ch) {
        if (_javaCodeHelper == null) {
            return null;
        }

        int javaOffset = unconvertCompletionOffset(offset);
        if (javaOffset < 0) {
            return null;
        }
        return _javaCodeHelper.getCompletions(javaOffset, ch);
    }

    /**
     * Code Editor IDE feature. This Java IDE information provider's implementation.
     *
     *@param offset offset inside the JSP file for which the identifier should be retrieved
     *@return IdentifierInfo for given position
     */
    public CodeHelper.IdentifierInfo getIdentifierInfo(int offset) {
        if (_javaCodeHelper == null) {
            return null;
        }

        // Returns -1 for positions outside any mapped script region. Only -1 is checked here,
        // unlike the < 0 checks above.
        int offsetJava = _jspScriptLocator.getMappedSourceFile().mapOffset(offset);
        if (offsetJava == -1) {
            return null;
        }

        CodeHelper.IdentifierInfo info = _javaCodeHelper.getIdentifierInfo(offsetJava);
        if (info == null) {
            return null;
        }

        // An identifier declared in some other file keeps its own file and offset. One that
        // resolves into this page's generated code is rebuilt against the JSP file, with its
        // offset mapped back.
        if (info.getFile() != null && !info.getFile().equals(	_jspScriptLocator.getMappedSourceFile().getIFile())) {
            return info;
        }
        return new IdentifierInfoBase(_fileJsp,
                info.getIDObject(),
                info.getIDObjects(),
                _jspScriptLocator.getMappedSourceFile().inverseMapOffset(info.getOffset()),
                info.getInfoType(),
                info.isDefinite());
    }

    /**
     * Code Editor IDE feature. This Java IDE information provider's implementation.
     *
     * @param identifierInfo the identifier whose uses the caller wishes to obtain
     * @return the uses of the given identifier
     */
    public CodeHelper.UseInfo getUses(CodeHelper.IdentifierInfo identifierInfo) {
        if (_javaCodeHelper == null) {
            return null;
        }

        // Each use range is replaced in place with its JSP counterpart. The remove/add pair keeps
        // the list order and index aligned. A range that cannot be mapped back becomes a null
        // entry.
        CodeHelper.UseInfo info = _javaCodeHelper.getUses(identifierInfo);
        List ranges = info.getRanges();
        for (int i = 0; i < ranges.size(); i++) {
            StructureHelper.Range newRange = convertCompletionRange((StructureHelper.Range)ranges.get(i));
            ranges.remove(i);
            ranges.add(i, newRange);
        }
        // Line info comes from this helper's own JSP locator, because the ranges are now JSP
        // offsets.
        return new CodeHelper.UseInfo(_locator.getAst().getTokenStream().getAbsoluteLineInfo(), ranges);
    }

    JspScriptLocator _jspScriptLocator;
    CodeHelper _javaCodeHelper;
    IFile _fileJsp;
}
