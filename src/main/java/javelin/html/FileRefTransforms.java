/*
 * Registers, once per class load, file-reference transforms under the names "base", "url",
 * "img-url" and "form-action-url" with the shared FileReferences registry, all at priority 3.
 * UrlTransform resolves attribute values to application references and offers completions.
 * ImgUrlTransform and FormActionUrlTransform wrap the transform the registry returns for "url" and
 * forward to it, each overriding one method. BaseTagTransform only sets a "disable-url" property
 * on the reference context.
 */
package javelin.html;

import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.List;

/**
 * Description of file reference transforms for HTML. These are used to find file references inside of html attributes.
 */
public class FileRefTransforms {

    /**
     * Set before the registry lookup, so if FileReferences.get() returns null on the first call,
     * later calls do not retry.
     */
    private static boolean _fRegistered = false;

    public static void registerTransforms(){
        if (_fRegistered)
            return;
        _fRegistered = true;
        
        int pri = 3;
        IFileReferences fileRefs = FileReferences.get();
        if (fileRefs != null){
            // used for 'base' attribute and tag. Just enough to tell the system to not touch 'url' beneath it.
            fileRefs.addTransform("base", pri, new BaseTagTransform());

            // The instance the registry returns, not the UrlTransform passed in, becomes the base
            // for both filters.
            IFileReferences.IFileReferenceTransform urlTransform = fileRefs.addTransform("url", pri, new UrlTransform());
            fileRefs.addTransform("img-url", pri, new ImgUrlTransform(urlTransform));
            fileRefs.addTransform("form-action-url", pri, new FormActionUrlTransform(urlTransform));
        }
    }

    /**
     * Both directions set the same flag and yield no reference and no replacement text.
     */
    public static class BaseTagTransform implements IFileReferences.IFileReferenceTransform{
        public URI stringToReference(IFileReferences.IFileReferenceContext context, String value){
            // tell system to disable url context below it.
            context.setProperty("disable-url", new Boolean(true));
            return null;
        }

        public String referenceToString( IFileReferences.IFileReferenceContext context, URI newFile, String oldValue){
            // tell system to disable url context below it.
            context.setProperty("disable-url", new Boolean(true));
            return null;
        }

        public void addCompletions(IFileReferences.IFileReferenceContext context, String value, List completions){
        }

        public Object getIdentifierInfo(IFileReferences.IFileReferenceContext context, String value){
            return null;
        }
    }

    public static class UrlTransform implements IFileReferences.IFileReferenceTransform{
        /**
         * Empty values, fragment-only values such as "#top" and query-only values such as "?a=1"
         * are not file references. Any other value, for example "images/a.gif", is resolved
         * against the application, and a non-null result is recorded with the context and
         * returned.
         */
        public URI stringToReference(IFileReferences.IFileReferenceContext context, String value){
            if (value.length() != 0 && value.charAt(0) != '#' && value.charAt(0) != '?'){
                URI uriNew = context.urlToReferenceApplication(value);
                if (uriNew != null){
                    context.addReference(uriNew, false);
                    return uriNew;
                }
            }
            return null;
        }

        /**
         * Gives no replacement text when a referenced file changes.
         */
        public String referenceToString( IFileReferences.IFileReferenceContext context, URI newFile, String oldValue){
            return null;
        }

        public void addCompletions(IFileReferences.IFileReferenceContext context, String value, List completions){
            // Completions skip any file or directory whose name starts with '.'.
            context.addCompletionsApplication(value, completions, new FileFilter(){
                public boolean accept(File f){
                    return !f.getName().startsWith(".");
                }
            });
        }

        public Object getIdentifierInfo(IFileReferences.IFileReferenceContext context, String value){
            return context.getIdentifierInfoApplication(value);
        }
    }

    /**
     * Forwards every method to the wrapped transform, so subclasses override only what differs.
     */
    static class UrlTransformFilter implements IFileReferences.IFileReferenceTransform{
        protected IFileReferences.IFileReferenceTransform _baseTransform;
        
        public UrlTransformFilter( IFileReferences.IFileReferenceTransform baseTransform){
            _baseTransform = baseTransform;
        }

        public void addCompletions(IFileReferences.IFileReferenceContext context, String value, List completions){
            _baseTransform.addCompletions(context, value, completions);
        }

        public Object getIdentifierInfo(IFileReferences.IFileReferenceContext context, String value){
            return _baseTransform.getIdentifierInfo(context, value);
        }

        public String referenceToString( IFileReferences.IFileReferenceContext context, URI newFile, String oldValue){
            return _baseTransform.referenceToString(context, newFile, oldValue);
        }

        public URI stringToReference(IFileReferences.IFileReferenceContext context, String value){
            return _baseTransform.stringToReference(context, value);
        }
    };

    public static class ImgUrlTransform extends UrlTransformFilter{
        public ImgUrlTransform(IFileReferences.IFileReferenceTransform urlTransform){
            super(urlTransform);
        }

        /**
         * Directories stay in the list so the user can descend into them, and files pass only with
         * a .gif, .jpg or .jpeg extension in all-lower or all-upper case; "x.Gif" is left out.
         */
        public void addCompletions(IFileReferences.IFileReferenceContext context, String value, List completions){
            context.addCompletionsApplication(value, completions, new FileFilter(){
                        public boolean accept(File f){
                            if (f.isDirectory()) return true;
                            String name = f.getName();
                            return name.endsWith(".gif") || name.endsWith(".GIF")
                                    || name.endsWith(".jpg") || name.endsWith(".JPG")
                                    || name.endsWith(".jpeg") || name.endsWith(".JPEG");
                        }
                    });
        }
    }

    public static class FormActionUrlTransform extends UrlTransformFilter{
        public FormActionUrlTransform(IFileReferences.IFileReferenceTransform urlTransform){
            super(urlTransform);
        }

        /**
         * The value is trimmed, and j_security_check in any case maps to the context's own file
         * path instead of a URL lookup: " J_Security_Check " gives getFilePath(). Other values go
         * to the url transform trimmed, and null passes through unchanged.
         */
        public URI stringToReference(IFileReferences.IFileReferenceContext context, String value){
            if (value != null)
                value = value.trim();

            if ("j_security_check".equalsIgnoreCase(value)){
                return context.getFilePath();
            }
            return super.stringToReference(context, value);
        }
    }
}
