package javelin.css.info;

import com.bea.compiler.css.ICSSInfoFeature;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class and ID selectors of one style sheet, by name, in the order they were added.
 */
public class CSSInfo implements ICSSInfoFeature.ICSSInfo
{
    private final String _uri;
    /**
     * getClasses and getIDs return selectors in insertion order. Replacing a selector by name
     * keeps that name's first position.
     */
    private final Map _classes = new LinkedHashMap();
    private final Map _ids = new LinkedHashMap();

    public CSSInfo(String uri)
    {
        _uri = uri;
    }

    /**
     * The URI of the style sheet.
     */
    public String getURI()
    {
        return _uri;
    }

    public CSSClassSelector getClass(String name)
    {
        // Overloads Object.getClass(). Returns null when no class selector has this name.
        return (CSSClassSelector)_classes.get(name);
    }

    public CSSIDSelector getID(String name)
    {
        return (CSSIDSelector)_ids.get(name);
    }

    /**
     * Adds the selector, replacing one of the same name.
     */
    public void addClass(CSSClassSelector selector)
    {
        _classes.put(selector.getName(), selector);
    }

    public void addID(CSSIDSelector selector)
    {
        _ids.put(selector.getName(), selector);
    }

    public ICSSInfoFeature.ICSSClassSelector[] getClasses()
    {
        // Returns a new array on each call, in the order names were first added.
        return (ICSSInfoFeature.ICSSClassSelector[])_classes.values().toArray(
                new ICSSInfoFeature.ICSSClassSelector[_classes.size()]);
    }

    public ICSSInfoFeature.ICSSIDSelector[] getIDs()
    {
        return (ICSSInfoFeature.ICSSIDSelector[])_ids.values().toArray(
                new ICSSInfoFeature.ICSSIDSelector[_ids.size()]);
    }
}
