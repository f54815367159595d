package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Utilities for inspecting and resolving Java generic type
 * descriptors.
 */
public class JavaTyping {

	/** Indicates the "most specific" class that is assignable to values
	 *  with the given Type, or null if this cannot be determined
	 *  (e.g. if a TypeVariable isn't precise enough).
	 * 
	 * @param t
	 * @return The most specific class that is assignable to values with
	 *         type t.
	 */
	public static Class<?> classForType(Type t) {
     // Type variables, wildcards and generic arrays yield null.
     if (t instanceof Class<?>) {
     	return (Class<?>)t;
     } else if (t instanceof ParameterizedType) {
     	return classForType(((ParameterizedType)t).getRawType());
     } else {
    	return null;
     }
	}

	/** Returns true if the given Type, including its parameters if applicable,
	 *  is entirely resolved (recursively) into classes (i.e. contains no
	 *  TypeVariable).
	 *  
	 * @param t
	 * @return Returns true if the type is composed of a raw class together with potential
	 *         (recursively) actual type parameters.
	 */
	public static boolean isPreciseType(Type t) {
		if (t instanceof Class<?>) {
			return true;
		} else if (t instanceof ParameterizedType) {
			// A wildcard argument makes the type imprecise, since only classes, parameterized
			// types and generic arrays are accepted.
			for (Type type: ((ParameterizedType)t).getActualTypeArguments()) {
				if (!isPreciseType(type)) {
					return false;
				}
			}
			return true;
		} else if (t instanceof GenericArrayType) {
			return isPreciseType(((GenericArrayType)t).getGenericComponentType());
		} else {
			return false;
		}
	}

	/** Recursively resolves type parameters for the given type usage, when
	 *  it is possible, using as a scope the type variables inherited by the
	 *  given class. For example if a class C1 inherits from C2<Boolean> and
	 *  C2 inherits from C3<T> then {@code resolveType(C2.class.getGenericSuperclass(), C1.class)}
	 *  returns the ParamaterizedType C3<Boolean>.
	 * 
	 * @param t
	 * @param resolutionScope
	 * @return The given type t where type variables have been replaced by the actual
	 *         types it is bound too. The result may still contain TypeVariable though
	 *         if t had been built with out-of-scope variables. 
	 */
	public static Type resolveType(Type t, Class<?> resolutionScope) {
        // Precise types are returned unchanged, with no copy made.
        if (isPreciseType(t)) {
        	return t;
        } else if (t instanceof TypeVariable<?>) {
        	// Only the variable's name is used, not its declaring class, so a same-named variable
        	// of an unrelated generic class can also resolve.
        	return resolveTypeVariable(((TypeVariable<?>)t).getName(), resolutionScope);
        } else if (t instanceof ParameterizedType) {
        	ParameterizedType pt = (ParameterizedType)t;
        	// Cloned so the result does not share an argument array with the original type.
        	final Type actualParameters[] = pt.getActualTypeArguments().clone();
        	for (int i = 0; i < actualParameters.length; i++) {
        		actualParameters[i] = resolveType(actualParameters[i], resolutionScope);
        	}
        	final Type rawType = pt.getRawType();
        	final Type ownerType = pt.getOwnerType();
        	// This anonymous ParameterizedType overrides neither equals nor hashCode, so it
        	// compares by identity, never equal to the JDK's own instances.
        	return new ParameterizedType() {
				@Override
				public Type getRawType() {
					return rawType;
				}
				@Override
				public Type getOwnerType() {
					return ownerType;
				}
				@Override
				public Type[] getActualTypeArguments() {
					return actualParameters;
				}
        	};
        } else if (t instanceof GenericArrayType) {
        	final Type componentType = resolveType(((GenericArrayType)t).getGenericComponentType(), resolutionScope);
        	return new GenericArrayType() {
				@Override
				public Type getGenericComponentType() {
					return componentType;
				}
        	};
        } else {
        	// Wildcards and other Type kinds give null.
        	return null;
        }
	}

	private static Type resolveTypeVariable(String name, Class<?> resolutionScope) {
		// Walks up superclasses until one declares the named variable, then returns the argument
		// bound to it, which may itself still be a TypeVariable.
		Type superType = resolutionScope.getGenericSuperclass();
		if (!(superType instanceof ParameterizedType)) {
			// A raw or non-generic superclass ends the search with null, as does reaching Object.
			return null;
		} else {
			ParameterizedType pt = (ParameterizedType)superType;
			Class<?> superClass = classForType(pt);
			TypeVariable<?>[] tvs = superClass.getTypeParameters();
			int idx = -1;
			for (int i = 0; i < tvs.length; i++) {
				if (tvs[i].getName().equals(name)) {
					idx = i;
					break;
				}
			}
			if (idx == -1) {
				return resolveTypeVariable(name, superClass);
			} else {
				return pt.getActualTypeArguments()[idx];
			}
	    }
	}
}
