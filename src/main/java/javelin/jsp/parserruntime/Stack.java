package javelin.jsp.parserruntime;

/**
 * This class implements a stack of symbols.  It grows
 * when it is full.
 * 
 */
public final class Stack 
{

	/**
	 * Invariant: top == size - 1 and topElem == elems[top], or null when the stack is empty. Slots
	 * at size and above may still hold old references.
	 */
	private Symbol[] elems;

	private int size;

	private int top;

	private Symbol topElem;

	private static final int INITIAL_SIZE = 512;

    /***********************************
     * allocate the stack
     ***********************************/
    public Stack () {
		super();
		elems = new Symbol[INITIAL_SIZE];
		clear();
    }

    /***********************************
     * reset stack to be empty
     ***********************************/
    public final void clear ()
	{
		size = 0;
		top = -1;
		topElem = null;
	}

	private void expand() {
		Symbol[] oldElems = this.elems;
		int oldLength = oldElems.length;
		// Doubles the capacity, for example 512 to 1024. Only the live elements [0, size) are
		// copied.
		int newLength = oldLength << 1;
		this.elems = new Symbol[newLength];
		System.arraycopy(oldElems, 0, this.elems , 0, this.size );
	}

    /***********************************
     * size of the stack
     ***********************************/
    public final int size ()
  {  return size;  }
  
    public final int top ()
 { return top; }
    /***********************************
     * returns whether the stack is empty
     ***********************************/
    public final boolean isEmpty ()
  {  return ( size==0 );  }

    /***********************************
     * return value on top without removal
     ***********************************/
    public final Symbol peek ()
  {  
	    return topElem;
  }

    /***********************************
     * return a particular element from the stack
     * position 0 is the top of the stack
     ***********************************/
    public final Symbol peek ( int indx )
  {  
	    // Index 0 is the top and larger indexes go deeper. indx must be less than size, or the
	    // array access fails.
	    return elems[ top - indx ];
  }

    /**
     * Unlike peek(int), the index here counts from the bottom (0 is the first element pushed).
     */
    public final Symbol get ( int indx )
  {  
	    return elems[ indx ];
  }

    /***********************************
     * pop the stack
     ***********************************/
    public final Symbol pop ()
  { 
  	  Symbol item = topElem;
  	  // There is no underflow check. Popping an empty stack drives size and top negative.
  	  size--;
  	  top--;
  	  topElem = ( top >=0 ) ? elems[top] : null;
      return item;      
  }

    /***********************************
     * pop elements off the stack
     ***********************************/
    public final Symbol pop (int num)
  { 
  	  // Returns only the old top of the popped group. num must not exceed size.
  	  Symbol item = topElem; 
  	  size -=num;
  	  top  -=num;
      
      topElem = ( top >= 0 ) ? elems[top] : null;
      return item;
  }

    /***********************************
     * push an item on the stack
     ***********************************/
    public final void push ( Symbol item )
  {  
  	if (size == this.elems.length) {
		expand();
	}
  	elems[size] =item;
  	++size;
  	++top;
 	topElem = item;
  }
	public Object elementAt(int i)
	{
	    return elems[i];
	}

}
