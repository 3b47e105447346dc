package javelin.jsp.el;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.el.ELException;

/**
 * Evaluates and updates array, list, map and bean property references,
 * looking bean properties up through their BeanInfo.
 */
class ArrayRefEvaluator extends Evaluator {
    
    /**
     * For this class, the Expression should be a ArrayRefExpression object.
     *
     * @param expr an Expression
     * @return the evaluated ArrayRefExpression given to the constructor of this class.
     */
    @Override
    public Object evaluate(ELNode.Expression expr, IResolver resolver)
        throws ELException {
            
        // Both sides are evaluated first. A null container, or a null index or key, gives null
        // rather than an error.
        Object left = expr.left.evaluate(resolver);
        Object right = expr.right.evaluate(resolver);

        if (left == null || right == null)
            return null;
            
        // The order of these tests matters: an object that is both a Map and a List is treated as
        // a Map.
        if (left instanceof Map)
            return evaluateMapType((Map) left, right);
        else if (left.getClass().isArray())
            return evaluateArrayType(left, right);
        else if (left instanceof List)
            return evaluateListType((List) left, right);
        else
            return evaluateBeanType(left, right);

    }

    /**
     * Update the expression to the given value.  This method will evaluate the
     * left hand side of the expression and if the left is an array or list,
     * or if the resulting object a Map, then use
     * java.lang.reflect.Array.set() or java.util.List.set() to update the array
     * or list.  If left is any other object type, attempt to use Method to set
     * the property.
     * @param expr
     * @param value
     */
    public void update(ELNode.Expression expr, IResolver resolver, Object value)
        throws ELException {
            
        Object left = expr.left.evaluate(resolver);
        Object right = expr.right.evaluate(resolver);
        
        
        if (left instanceof java.util.Map)
            updateMapType((Map)left, right, value);
        else if (left != null && left.getClass().isArray())
            updateArrayType(left, right, value);
        else if (left instanceof List)
            updateListType((List)left, right, value);
        else
            updateBeanType(left,right,value);

    }

     private Object evaluateMapType(Map left, Object right)
         throws ELException {
         if (left.containsKey(right)) {
             return left.get(right);
         } else {
             return null;
         }
    }
    
    private void updateMapType(Map left, Object right, Object value)
        throws ELException {

        if (left == null)
            throw new ELException("Can not update a null Map.");
            
        // The new value is converted to the class of the value already stored. When the key is
        // absent or maps to null, the value is stored as given.
        Object o = left.get(right);
        if ( o != null){
            Class type = o.getClass();
            value = UpdateConversionUtils.convertType(value, type);
        }
        left.put(right, value);
    }

    private Object evaluateArrayType(Object left, Object right)
            throws ELException {
        try {
            // An index outside the array yields null instead of an exception, matching the list
            // case.
            int type = ConversionUtils.getObjectType(right);
            int index = ConversionUtils.coerceToInt(right, type);
            return Array.get(left, index);
        } catch (ArrayIndexOutOfBoundsException ex) {
        return null;
    } catch (IndexOutOfBoundsException iob){
        return null;
        }
    }

      private void updateArrayType(Object left, Object right, Object value)
          throws ELException {

          int type = ConversionUtils.getObjectType(right);
          int index = ConversionUtils.coerceToInt(right, type);

          if (left == null){
              throw new ELException("Can not update a null array named");
          }

          try {
              Object converted = value;
              // Conversion runs only when a non-null value is not assignable to the component type.
              // For primitive arrays such as int[] it therefore always runs.
              Class elementType = left.getClass().getComponentType();
              if (value != null && !elementType.isAssignableFrom(value.getClass()))
                  converted = UpdateConversionUtils.convertType(value,elementType);
              java.lang.reflect.Array.set(left, index, converted);
              return;

          } catch (Exception e){
              throw new ELException("Caught exception updating an array of type \""
                                    + left.getClass().getName() + "\".  Cause: " + e, e);
          }
    }


    private Object evaluateListType(List left, Object right)
            throws ELException {
        int type = ConversionUtils.getObjectType(right);
        int index = ConversionUtils.coerceToInt(right, type);

        // Negative or past-the-end indexes read as null.
        if (index < 0 || left.size() <= index)
            return null;

        return left.get(index);
    }

    private void updateListType(List left, Object right, Object value)
                throws ELException {

        int type = ConversionUtils.getObjectType(right);
        int index = ConversionUtils.coerceToInt(right, type);

        if (left == null)
            throw new ELException("Can not update a null list");

        // Unlike reads, an out-of-range index on update fails. The list is never grown, and the
        // value is stored without conversion.
        if (index < 0 || left.size() <= index)
            throw new ELException("The index \"" + index + "\" used to update the list is out of range.");
        left.set(index, value);
    }

    
    private Object evaluateBeanType(Object bean, Object right)
            throws ELException {
        
        int type = ConversionUtils.getObjectType(right);
        // The key is coerced to a string, so any key type is looked up as a property name.
        String property = ConversionUtils.coerceToString(type, right);

        // A missing property throws from findPropertyDescriptor outside the try block, so it is
        // not wrapped a second time.
        PropertyDescriptor pd = findPropertyDescriptor(bean, property);
        try {
            Method method = pd.getReadMethod();
            if (method == null) {
                return null;
            }
            // A public getter declared in a non-public class cannot be invoked reflectively from
            // here. The same signature is looked up through a public interface or superclass
            // instead, and null is returned when none exists.
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method = findPublicMethod(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
            }
            if (method == null) {
                return null;
            }

            return method.invoke(bean);

        } catch (Exception ex) {
            throw new ELException(ex);
        }
    }

    private void updateBeanType(Object bean, Object right, Object value)
        throws ELException {
        int type = ConversionUtils.getObjectType(right);
        String property = ConversionUtils.coerceToString(type, right);

        if (bean == null) {
            throw new ELException("Can not update the property named \""
            + property + "\" on an null object.");
        }
        try {

            PropertyDescriptor pd = findPropertyDescriptor(bean, property);

            // A List-typed property is appended to through its getter and never replaced through a
            // setter. A String[] value is added one element at a time.
            if (List.class.isAssignableFrom(pd.getPropertyType())) {
                Method read = pd.getReadMethod();

                // without a read method the list can not be reached, so nothing is added
                if (read != null) {
                    List list = (List)read.invoke(bean,(Object[])null);
                    if (list == null)
                        throw new ELException("Can not add a value to a null java.util.List");
                    if (value instanceof String[]) {
                        String[] ary = (String[])value;
                        for (int i=0; i < ary.length; i++)
                            list.add(ary[i]);
                    } else if (value instanceof String) {
                        list.add(value);
                    } else {
                        list.add(value);
                    }

                }
            } else {

                Method method = pd.getWriteMethod();

                if (method == null) {
                    throw new ELException("Can not find a JavaBean setter for property \""
                                           + property + "\" on class \"" + bean.getClass().getName() + "\".");
                }

                Class [] params = method.getParameterTypes();

                // A setter must take exactly one parameter for the value to be converted and
                // passed.
                if (params.length != 1) {
                    throw new ELException("Invalid method descriptor for property; the : "
                                          + method);
                }

                method.invoke(bean, UpdateConversionUtils.convertType(value, params[0]));
            }

        } catch (Exception ex) {

            // Every failure in the try block is wrapped again with the property name, including
            // the ELExceptions thrown inside it.
            throw new ELException("An error occurred updating a bean property \""
                                    + property + "\" on an object of type \""
                                    + bean.getClass().getName() + ".  Cause: " + ex, ex);
        }

    }

    /**
     * Find and return the <CODE>PropertyDescriptor</CODE> for the given
     * property name on the given bean.
     *
     * @param bean     The bean to reflect upon
     * @param property The property name
     * @throws ELException if the specified property cannot be found
     *                     on the specified bean
     */
    private PropertyDescriptor findPropertyDescriptor(Object bean, String property)
            throws ELException {

        PropertyDescriptor pd = null;
        try {
            // With no stop class, properties inherited from every superclass are included.
            BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), null);
            PropertyDescriptor pds[] = bi.getPropertyDescriptors();

            for (int i = 0; i < pds.length; i++) {
                // The first descriptor whose name matches exactly, case included, is used.
                if (property.equals(pds[i].getName())) {
                    pd = pds[i];
                    break;
                }
            }
        } catch (IntrospectionException ie) {
            throw new ELException(ie);
        }
        if (pd == null) {
            throw new ELException("Cannot find PropertyDescriptor for '" +
                                   property + "' for bean '" +
                                   bean.getClass() + "' ");
        }
        return pd;

    }

    /**
     * Used to ensure that methods declared in non public classes
     * but defined in public interfaces or superclasses may be invoked
     * in a generic way.
     */
    @SuppressWarnings({"unchecked"})
    static Method findPublicMethod(Class c, String methodName, Class[] parameters) {
        //Look for the method in the current classes public
        //methods.  If it is in this class, return it.
        try {

            // getMethod also returns inherited public methods, but the result is used only when c
            // itself is public. Otherwise interfaces are searched before the superclass. The
            // recursion stops because Object and interfaces have no superclass.
            Method m = c.getMethod(methodName, parameters);
            if (m != null && Modifier.isPublic(c.getModifiers()))
                return m;

        } catch (NoSuchMethodException ne) {
            //we'll continue looking
        }

        //search any implemented interfaces
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Method m = findPublicMethod(interfaces[i], methodName, parameters);
            if (m != null) {
                return m;
            }
        }
        
        Class _superClazz = c.getSuperclass();
        if (_superClazz != null){
            Method m = findPublicMethod(_superClazz, methodName, parameters);
            if (m != null) {
                return m;
            }
        }

        return null;
    }

}
