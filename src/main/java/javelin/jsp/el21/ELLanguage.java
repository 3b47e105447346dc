/*
 * Registers the expression language as a nested-only language and gives each file a new
 * ELAnalyzer. Every token type maps to the single token class "jsp.attributevalue", and diagnostic
 * messages come from the named resource bundle.
 */
package javelin.jsp.el21;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

/**
 * ELLanguage is the language implementation object for the Expression
 * Language. It creates the required ELAnalyzer.
 */
public class ELLanguage extends Language {

    public ELLanguage(String name, IJavelin javelin) {
        super(name,  javelin);
    }

    public IAnalyzer createAnalyzer(ICPL cpl, IFile sourceFile) {
        return new ELAnalyzer();
    }

    public String getTokenClass(int tokenType) {
        return "jsp.attributevalue";
    }

    public String[] getTokenClasses() {
        return new String[] {"jsp.attributevalue"};
    }

    public ILanguage.LanguageType getLanguageType() {
        return ILanguage.LanguageType.NESTED_ONLY;
    }

    protected String getDiagnosticResourceBaseName() {
        return "com.bea.languages.jsp.el21.DiagnosticMessages";
    }
}
