/*
 * Stand-in for Capacitor's PluginMethod (com.capacitorjs:core is not served by the registries
 * here): marks the methods of a plug-in that the web layer may call.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
