// Stand-in for the API gateway's type: marks a callout that the gateway may run off its request threads.
package com.quavifen.flow.execution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IOIntensive {
}
