/*
 * Collects tag-library diagnostics as a message id, arguments and a severity, with no source
 * position. The list can be persisted with write and restored with read, then reported later
 * against a token through copyDiagnostics. The write and read methods must stay in step: the
 * stream holds a count, then for each diagnostic its id, argument count, arguments and severity.
 */
package javelin.jsp.tag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javelin.jsp.JspTagLibraryFeature;

public class TagLibDiagnosticList
{
  private List<Diagnostic>       _diagnostics = new ArrayList<Diagnostic>();

  public void add(String messageId, Object[] messageArgs, com.bea.compiler.Diagnostic.Severity severity) {
    // The arguments array is stored by reference, not copied.
    _diagnostics.add(new Diagnostic(messageId, messageArgs, severity));  
  }
  
  
  public void copyDiagnostics(JspTagLibraryFeature.TagLibraryContext ctx) {  
    
    // Nothing is reported without a context or a diagnostic sink; otherwise every stored
    // diagnostic is placed on the span of ctx.tokenError.
    if (ctx != null && ctx.diags != null) {     
       for (Diagnostic diag : _diagnostics) {        
          ctx.diags.add(ctx.tokenError.getStartingOffset(), 
        		        ctx.tokenError.getEndingOffset(),
                        diag._messageId, 
                        diag._messageArgs,  
                        diag._severity);
       }
    };
  }
  
  
  public void write(ObjectOutputStream out) throws IOException
  {
	out.writeInt(_diagnostics.size());
	for (Diagnostic diag : _diagnostics) {
		out.writeObject(diag._messageId);
		// Null arguments are written as a count of 0, and read turns a count of 0 back into null,
		// so an empty array also comes back as null.
		if (diag._messageArgs == null) {
			out.writeInt(0);
		} else {
			out.writeInt(diag._messageArgs.length);
			for (Object o : diag._messageArgs) {
				out.writeObject(o);
			}
		}
		out.writeObject(diag._severity);
	}
  }

  public static TagLibDiagnosticList read(ObjectInputStream in, TagLibInfoEx tli)
    throws IOException, ClassNotFoundException
  {
	
	// Entries are rebuilt through add, so they keep the order in which they were written.
	TagLibDiagnosticList diagnostics = new TagLibDiagnosticList();
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      String messageId = (String)in.readObject();
      Object[] messageArgs = null;
      int argLen = in.readInt();
      if (argLen > 0) {
    	messageArgs = new Object [argLen];
    	for(int count = 0; count < argLen; count++)
    		messageArgs[count] = in.readObject();
      }
      // Severity is read back as a serialized object, matching the writeObject call in write.
      com.bea.compiler.Diagnostic.Severity severity = (com.bea.compiler.Diagnostic.Severity)in.readObject();
      diagnostics.add(messageId, messageArgs, severity);
    }

    return diagnostics;
  }

  /**
   * Holds one deferred diagnostic; its position is supplied by the context only when it is copied.
   */
  private static class Diagnostic
  {
    private String _messageId;
    private Object[] _messageArgs;
    private com.bea.compiler.Diagnostic.Severity _severity;
    
    public Diagnostic(String messageId, Object[] messageArgs, com.bea.compiler.Diagnostic.Severity severity) {
      _messageId = messageId;
      _messageArgs = messageArgs;
      _severity = severity;
    }
  }
}
