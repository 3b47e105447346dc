/*
 * Runs the semantic check of one JSP page and builds the Java source that is derived from it, with
 * state shared through the JspLocator passed to the constructor. check() first runs the action
 * checker and the template-language analyzer. It then turns the page into a mapped Java source
 * file and installs a script locator for it. Next it runs every extension checker, walks the AST
 * to check nested languages in EL expressions and in literal tag attributes, and finally runs each
 * checker's afterCheck. The file-reference context and the expression-context root scope are set
 * up only when not running from the command line.
 */
package javelin.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.languages.IAnalyzer;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.Language;
import com.bea.languages.jsp.FileReferences;
import com.bea.languages.jsp.IFileReferences;
import com.bea.languages.jsp.IJspCheckContext;
import com.bea.languages.jsp.IJspExtensionChecker;
import com.bea.languages.jsp.nestedlang.OuterCheckContext;
import com.bea.wlw.filesystem.IFile;

import java.net.URI;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javelin.jsp.ast.ELExpression;
import javelin.jsp.ast.IncludedFile;
import javelin.jsp.ast.TagElement;
import javelin.jsp.expressioninfo.ExpressionContextChecker;
import javelin.jsp.tag.TagNode;
import javelin.jsp.utils.JavaTransformUtils;

import workshop.util.filesystem.FS;

/**
 * Context for checking the JSP AST, and creating the derived elements (such as
 * the Java script to be checked for semantics.)
 */

public class JspCheckContext extends OuterCheckContext implements IJspCheckContext
{
   /**
    * Environment handed to the template analyzer, the nested-language checks, the extension
    * checkers and the expression-context checker.
    */
   IAnalyzer.ILanguageEnvironment _langEnv;

   JspLocator _locator;

   /**
    * Stays null in command-line mode or when FileReferences.get() returns null, so callers of
    * getFileReferenceContext must allow for null.
    */
   IFileReferences.IFileReferenceContext _fileRefContext;

   public JspCheckContext( JspLocator locator, IAnalyzer.ILanguageEnvironment langEnv )
   {
      super( null, locator.getCPL(), locator.getFile(), locator );
      // _locator must be assigned before isCommandline() is called below, because isCommandline
      // reads the language through the locator.
      _locator = locator;
      _langEnv = langEnv;
      if ( !isCommandline())
      {
         IFileReferences fileRef = FileReferences.get();
         if (fileRef != null)
         {
            _fileRefContext = FileReferences.get().createFileReferenceContext(
                  _locator.getCPL(), langEnv, null, _locator._checkResultMap, _locator.getFile());
         }      
      }
   }

   public IAst getAst()
   {
      return _locator.getAst();
   }


   public IFileReferences.IFileReferenceContext getFileReferenceContext()
   {
      return _fileRefContext;
   }


   public IAnalyzer.ILanguageEnvironment getLanguageEnvironment()
   {
      return _langEnv;
   }


   public Set getOutdatedDependencies()
   {
      //not implemented yet
      return null;
   }

   /**
    * The order is fixed. The script locator is installed before the extension checkers run, and
    * every checker's check runs before the attribute walk, which runs before any checker's
    * afterCheck.
    */
   public void check()
   {
      JspLanguageX language = (JspLanguageX) _locator.getLanguage();
      boolean fileRefSwitch = !isCommandline();
      new JspActionChecker(this).check();

      ILanguage templateLang = _locator.getPage().templateLang;

      // Only a Language can create an analyzer, so any other template language is not checked.
      if (templateLang instanceof Language)
      {
         IAnalyzer analyzerTemplate = ((Language) templateLang).createAnalyzer(
               _locator.getCPL(), _locator.getFile());
         ILocator locatorTemplate = analyzerTemplate.check(null, _langEnv, this);
         // A null result leaves whatever template locator the page already had.
         if (locatorTemplate != null)
         {
            _locator.setTemplateLocator(locatorTemplate);
         }
      }

      // map the AST to a java script file
      IFile fileJava = computeTransformFile();


      //create java script version of the file
      JspScriptTransform transform =
            new JspScriptTransform(_locator, fileJava.getDisplayPath(), _langEnv);

      // Closing the builder yields the mapped source file whose IFile and mapping back the script
      // locator built next.
      ICompositeFileBuilder.IMappedSourceFile mappedSourceFile =
            transform._cfb.close();

      _locator._locatorScript = new JspScriptLocator(
            _locator,
            mappedSourceFile.getIFile(),
            mappedSourceFile
      );

      // The root scope must exist before checkAttributeLanguages, which opens and closes a scope
      // per element through checkElement and afterCheckElement.
      if (!isCommandline())
         ExpressionContextChecker.createRootScope(this, _langEnv);

      //run extension checkers
      Iterator it = language.getExtensionCheckers().iterator();
      while (it.hasNext())
      {
         IJspExtensionChecker checker = (IJspExtensionChecker) it.next();
         checker.check(this, _langEnv);
      }

      // Runs after every extension checker's check and before any afterCheck, so each checker sees
      // the nested locators only in afterCheck.
      checkAttributeLanguages((IJspNode) _locator.getAst().getRoot());
      Iterator checkerIt = language.getExtensionCheckers().iterator();
      while (checkerIt.hasNext())
      {
         IJspExtensionChecker checker = (IJspExtensionChecker) checkerIt.next();
         checker.afterCheck(this);
      }
      if (!isCommandline())
         ExpressionContextChecker.afterCheck(this);
   }

   /**
    * Depth-first walk of the JSP AST. An IncludedFile returns before any checks, so neither it nor
    * its children reach ExpressionContextChecker.
    */
   private void checkAttributeLanguages(IJspNode n)
   {
      if (n instanceof IncludedFile)
      {
         return; // included files are not parsed recursively
      }

      if (n instanceof ELExpression)
      {
         setAstNode(n); // caching purposes
         ILocator nestedLocator =
               checkNestedLanguage(getLanguageEnvironment(), n.getNestedAst());

         if (nestedLocator != null)
         {
            // The nested locator is recorded against the nested AST only when the check produced
            // one, so a null result leaves no mapping.
            _locator.setLocator(n.getNestedAst(), nestedLocator);
         }
      }

      if (n instanceof TagElement)
      {
         TagNode.Attribute attr = ((TagElement) n).getTag().attrs;

         for (; attr != null; attr = attr.next)
         {
            // Request-time expression attributes are skipped; only literal attributes that carry a
            // nested AST are checked as another language.
            if (!attr.isExpr)
            {
               if (attr.getNestedAst() != null)
               {
                  setAstNode(attr); // caching purposes
                  ILocator nestedLocator = checkNestedLanguage(
                        getLanguageEnvironment(),
                        attr.getNestedAst()
                  );

                  if (nestedLocator != null)
                  {
                     _locator.setLocator(attr.getNestedAst(), nestedLocator);
                  }
               }
            }
         }
      }

      ExpressionContextChecker.checkElement(this, n, _langEnv.getCPL());

      try
      {
         Iterator it = n.getChildren().iterator();
         while (it.hasNext())
         {
            IJspNode child = (IJspNode) it.next();
            checkAttributeLanguages(child);
         }
      }
      finally
      {
         // Placed in finally so every checkElement call gets its matching afterCheckElement even
         // when a child's check throws.
         ExpressionContextChecker.afterCheckElement(this, n);
      }
   }


   /**
    * Names the generated Java file after a class name derived from the page URI. The URI is
    * relative to the CPL when JspLanguageX can resolve it, and is the file's own URI otherwise.
    * The result is a "file"-scheme IFile named clazz + ".java".
    */
   protected IFile computeTransformFile()
   {
      URI uri = JspLanguageX.getRelativePath(_locator.getFile().getURI(), _locator.getCPL());
      if (uri == null)
         uri = _locator.getFile().getURI();

      String clazz = null;
      if (_locator.getPage().directives.isTagFile())
      {
         clazz = JavaTransformUtils.getClassName(uri.toString());
      }
      else
      {
         clazz = JavaTransformUtils.getClassName(uri.toString());
      }
      return FS.getIFile("file", clazz + ".java");
   }

   /**
    * Cookies are stored on the locator, so values set through this context persist with the
    * locator's check results.
    */
   public java.lang.Object getCheckResultCookie(java.lang.Object key)
   {
      return _locator.getCheckResultCookie(key);
   }


   public void setCheckResultCookie(java.lang.Object key, java.lang.Object value)
   {
      _locator.setCheckResultCookie(key, value);
   }

   public void addDiagnostic(IAstNode node, java.lang.String messageId, java.lang.Object[] messageArgs, int severity, ResourceBundle resourceOverride)
   {
      
   }


   /**
    * Read on each call through the locator's language, so it depends on _locator being set.
    */
   public boolean isCommandline()
   {
      return _locator.getLanguage().getJavelin().isCommandline();
   }

}
