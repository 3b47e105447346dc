package javelin.css;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.css.ICSSInfoFeature;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import javelin.css.info.CSSInfoFeature;

/**
 * The style sheet language; its analyzer parses a sheet and records its selectors in the
 * project's ICSSInfoFeature. It gives no token classes.
 */
public class CSSLanguageX extends Language
{
    public CSSLanguageX(String langId, IJavelin jvlnEngine)
    {
        super(langId, jvlnEngine);
        // Registered with the engine when the language is created, so a project can hold the
        // CSSInfoFeature that addCSSInfo fills.
        jvlnEngine.registerFeature(ICSSInfoFeature.class, CSSInfoFeature.class);
    }

    public ILanguage.LanguageType getLanguageType()
    {
        return ILanguage.LanguageType.ROOT_ONLY;
    }

    public String getTokenClass(int token)
    {
        // No token type has a class, and getTokenClasses lists none.
        return null;
    }

    public String[] getTokenClasses()
    {
        return new String[0];
    }

    public IAnalyzer createAnalyzer(ICPL cpl, IFile file)
    {
        return new CSSAnalyzer(cpl, file);
    }
}
