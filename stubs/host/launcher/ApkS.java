/*
 * Part of the launcher, the host's side of a run: names the official app that the run's apk.s
 * asset gives the plug-in, in place of the one the project ships.
 */
package launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApkS {
    /** The official app's package name. */
    String value();
}
