package javelin.css.info;

import com.bea.compiler.ICPL;
import com.bea.compiler.css.ICSSInfoFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project's class and ID selectors, by the URI of the style sheet they come from. Each parse of
 * a sheet replaces what was known of it.
 */
public class CSSInfoFeature implements ICSSInfoFeature
{
    private final Map _infos = new HashMap();

    /**
     * Records the sheet's info in the project's feature, if the project has one.
     */
    public static void addCSSInfo(ICPL cpl, CSSInfo info)
    {
        // The feature registered for ICSSInfoFeature must be this class, as CSSLanguageX registers
        // it, or the cast fails.
        CSSInfoFeature feature = (CSSInfoFeature)cpl.getFeature(ICSSInfoFeature.class);
        if (feature != null) {
            feature._infos.put(info.getURI(), info);
        }
    }

    /**
     * The info of the one known sheet, or, for several, one info with the selectors of all of them;
     * a later sheet's selector wins over an earlier one of the same name.
     */
    public ICSSInfo getCSSInfo(String[] uris)
    {
        // URIs with no recorded info are skipped; uris itself must not be null.
        List found = new ArrayList();
        for (int i = 0; i < uris.length; i++) {
            Object info = _infos.get(uris[i]);
            if (info != null) {
                found.add(info);
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        if (found.size() == 1) {
            // Returns the stored info itself, not a merged copy.
            return (ICSSInfo)found.get(0);
        }
        // The merged info has no URI and shares the selector objects. For ".x" in a.css and then
        // in b.css, it holds b.css's selector at the position a.css's had.
        CSSInfo all = new CSSInfo(null);
        for (int i = 0; i < found.size(); i++) {
            CSSInfo info = (CSSInfo)found.get(i);
            ICSSClassSelector[] classes = info.getClasses();
            for (int j = 0; j < classes.length; j++) {
                all.addClass((CSSClassSelector)classes[j]);
            }
            ICSSIDSelector[] ids = info.getIDs();
            for (int j = 0; j < ids.length; j++) {
                all.addID((CSSIDSelector)ids[j]);
            }
        }
        return all;
    }
}
