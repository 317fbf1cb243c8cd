package com.dravivo.modelstorage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a model class as a property of the model data file: the key it is read from (name), the class of
 * the elements of a list property (elementType), and whether the value names another element by its id (isPointer).
 * A Java annotation because the model reader finds it at run time (see AnnotatedModelClass).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ModelProperty {
	String name();

	Class<?> elementType() default Object.class;

	boolean isPointer() default false;
}
