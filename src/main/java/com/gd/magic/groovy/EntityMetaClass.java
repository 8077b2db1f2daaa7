/*
 * Turns dynamic calls on an entity class into EjbService calls, choosing the operation by method
 * name prefix (find, load, lock, remove, create) and suffix (none, "By" with field names, or
 * "All"). The number of arguments and an optional leading Boolean flag pick the overload, and
 * arity mismatches raise MagicException naming Entity_method. Names matching no branch fall
 * through to ServiceMetaClass. Field names come from the method name through splitFieldNames.
 */
package com.gd.magic.groovy;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ejb3.EjbService;

import java.io.Serializable;

public class EntityMetaClass extends ServiceMetaClass {

    public EntityMetaClass(Class theClass) {
	super(theClass);
    }

    /**
     * Used only to name the method in error messages, as in Order_findBy.
     */
    private String entityMethodName(Class entityClass, String name) {
	return entityClass.getSimpleName() + "_" + name;
    }

    /**
     * A null argument never counts as a flag.
     */
    private boolean isBooleanArgument(Object argument) {
	if (argument == null) {
	    return false;
	}
	if (argument.getClass() == Boolean.class || argument.getClass() == boolean.class) {
	    return true;
	}
	return false;
    }

    @Override
    protected Object internalInvoke(Object instance, String methodName, Object[] arguments) {
	Class entityClass = this.getTheClass();
	EjbService ejbService = getEjbService();

	if (methodName.startsWith("find")) {
	    String name = methodName.substring(4);
	    if (name.equals("")) {
		// One argument is a query string with no parameters.
		if (arguments.length == 1) { // String sql
		    return ejbService.find((String) arguments[0], null);
		} else if (arguments.length == 2) { // String sql Object[] list
		    // With two arguments a leading Boolean means flag plus query; otherwise it is a query
		    // plus a parameter array.
		    if (this.isBooleanArgument(arguments[0])) { // boolean flag + sql
			return ejbService.find(((Boolean) arguments[0]).booleanValue(), (String) arguments[1], null);
		    } else { // String sql + list
			return ejbService.find((String) arguments[0], (Object[]) arguments[1]);
		    }
		} else if (arguments.length == 3) { // boolean String Object[]
		    if (isBooleanArgument(arguments[0])) {
			return ejbService.find(((Boolean) arguments[0]).booleanValue(), (String) arguments[1],
				(Object[]) arguments[2]);
		    }
		    throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	    if (name.startsWith("By")) {
		String[] fieldNames = splitFieldNames(name.substring(2));// 1
		// or
		// more
		// findBy field1 And field2
		if (arguments.length == fieldNames.length + 1) {
		    if (isBooleanArgument(arguments[0])) {
			Object values[] = new Object[fieldNames.length];
			System.arraycopy(arguments, 1, values, 0, fieldNames.length);
			return ejbService.findByFields(((Boolean) arguments[0]).booleanValue(), entityClass,
				fieldNames, values);
		    }
		    throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
		} else if (arguments.length == fieldNames.length){
		    return ejbService.findByFields(entityClass, fieldNames, arguments);
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	    // findAll takes no argument or one Boolean flag.
	    if (name.equals("All")) {// findAll(boolean)
		if (arguments.length == 0) {
		    return ejbService.findAll(entityClass);
		} else if (arguments.length == 1) {// boolean arguments
		    if (isBooleanArgument(arguments[0])) {
			return ejbService.findAll(((Boolean) arguments[0]).booleanValue(), entityClass);
		    }
		    throw new MagicException("argument can only be boolean value in "
			    + entityMethodName(entityClass, methodName));
		} else {
		    throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
		}
	    }
	} else if (methodName.startsWith("load")) {
	    String name = methodName.substring(4);
	    if (name.equals("")) {
		if (arguments.length == 1) {
		    return ejbService.load(entityClass, (Serializable) arguments[0]);
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	    // loadBy takes exactly one value per field and has no flag form.
	    if (name.startsWith("By")) {
		String[] fieldNames = splitFieldNames(name.substring(2));// 1
		// or
		// more
		// loadBy[fieldName] value//ignore readonlyFlag
		if (arguments.length == fieldNames.length) {
		    return ejbService.loadByFields(entityClass, fieldNames, arguments);
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	} else if (methodName.startsWith("lock")) {
	    String name = methodName.substring(4);
	    if (name.equals("")) {
		// With an id the lock call's result is returned; with none the receiving instance, which
		// must be an Entity, is locked and null is returned.
		if (arguments.length == 1) {
		    return ejbService.lock(entityClass, (Serializable) arguments[0]);
		} else if (arguments.length == 0) {
		    ejbService.lock((Entity) instance);
		    return null;
		} else {
		    throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
		}
	    }
	} else if (methodName.startsWith("remove")) {
	    // "remove" is six letters long, so the suffix starts at index 6.
	    String name = methodName.substring(6);
	    if (name.equals("")) {
		// One or two arguments mean a query string with an optional parameter array; no arguments
		// removes the receiving instance; every form returns null.
		if (arguments.length == 1 || arguments.length == 2) { // String sql, optional Object[] list
		    Object[] list = null;
		    if (arguments.length == 2) {
			list = (Object[]) arguments[1];
		    }
		    ejbService.remove((String) arguments[0], list);
		} else if (arguments.length == 0) {
		    ejbService.remove((Entity) instance);
		} else {
		    throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
		}
		return null;
	    }
	    if (name.startsWith("By")) {
		String[] fieldNames = splitFieldNames(name.substring(2));// 1
		// or
		// more
		// removeBy[fieldName] value
		if (arguments.length == fieldNames.length) {
		    ejbService.removeByFields(entityClass, fieldNames, arguments);
		    return null;
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	} else if (methodName.startsWith("create")) {
	    String name = methodName.substring(6);
	    if (name.equals("")) {
		// Plain create ignores any arguments.
		return ejbService.create(entityClass);
	    }
	    if (name.startsWith("By")) {
		String[] fieldNames = splitFieldNames(name.substring(2));// 1 or
									 // more
									 // createBy[fieldName]
									 // value
		if (arguments.length == fieldNames.length) {
		    return ejbService.createByFields(entityClass, fieldNames, arguments);
		}
		throw new MagicException("wrong arguments size in " + entityMethodName(entityClass, methodName));
	    }
	}
	// Anything not handled above, including unknown suffixes, goes to the service handling.
	return super.internalInvoke(instance, methodName, arguments);
    }

    /**
     * Underscores become dots for nested paths, the name is split on "And", and only the first
     * letter of each part is lowered. Example: "Owner_NameAndAge" becomes "Owner.NameAndAge", then
     * ["owner.Name", "age"].
     */
    private String[] splitFieldNames(String name) {
	String splitName = name.replace('_', '.');

	String[] fieldNames = splitName.split("And");
	if (fieldNames.length == 0) {
	    throw new MagicException("no field provided");
	}

	for (int i = 0; i < fieldNames.length; i++) {
	    fieldNames[i] = Character.toLowerCase(fieldNames[i].charAt(0)) + fieldNames[i].substring(1);
	}
	return fieldNames;
    }
}
