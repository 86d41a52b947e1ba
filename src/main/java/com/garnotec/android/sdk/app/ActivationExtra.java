/*
 * Runtime-visible field annotation that pairs a field with the name of an extra through extraName.
 */
package com.garnotec.android.sdk.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface ActivationExtra {
    String extraName();
}
