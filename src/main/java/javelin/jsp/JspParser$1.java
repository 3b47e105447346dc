/*
 * Declares an empty package-private class with no fields or methods.
 */
package javelin.jsp;

class JspParser$1
{
}
