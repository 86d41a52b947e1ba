package com.garnotec.android.sdk.lang;

import com.garnotec.android.sdk.util.CollectionsUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Helper class for language specific stuff.
 * 
 *
 */
public final class LangUtils {

	private LangUtils(){}
	
	/**
	 * Returns list of fields of type Field annotated with some annotation
	 * 
	 * @param clazz Reflectable class.
	 * @param annotation Annotation class that target fields must be annotated with.
	 * 
	 * @return List of fields annotated with specified annotation.
	 */
	public static Field[] getAllAnnotatedFields(Class<?> clazz, final Class<? extends Annotation> annotation) {
		ArrayList<Field> result = new ArrayList<Field>();
		
		// Walks from the class up through every superclass until getSuperclass returns null.
		// Private inherited fields are included, and a subclass's fields come before its parents'.
		// A null class gives an empty array.
		while (clazz != null) {
			result.addAll(
				CollectionsUtils.filterElements(
					clazz.getDeclaredFields(), 
					new CollectionsUtils.Filter<Field>() {
						@Override
						public boolean accept(Field element) {
							return element.isAnnotationPresent(annotation);
						}
					}
				)
			);
			clazz = clazz.getSuperclass();
		}
		
		return result.toArray(new Field[result.size()]);			
	}
	
}
