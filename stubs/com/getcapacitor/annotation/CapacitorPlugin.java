/*
 * Stand-in for Capacitor's CapacitorPlugin (com.capacitorjs:core is not served by the registries
 * here): the name under which the web layer reaches a plug-in.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
