package com.garnotec.android.sdk.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation is used to simplify the finding of views with
 * {@link android.view.View#findViewById(int)}. Whenever you add an
 * annotated field to class a call to {@link ViewGetter#initAutoViews} or
 * {@link ViewGetter#tagAutoViews} will initialize the AutoView field. The id
 * is taken from resourceId if set, otherwise it is looked up by
 * resourceIdName, or by the field name when no resourceIdName is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoView {
    /**
     * Values of zero or below mean "not set"; the id is then resolved from resourceIdName or from
     * the field name.
     */
    int resourceId() default -1;

    /**
     * An empty name means the field name is used as the id name.
     */
    String resourceIdName() default "";

    /**
     * Only takes effect when no id resolves. A resolved id whose view is absent still leaves the
     * field null.
     */
    boolean optional() default false;
}
