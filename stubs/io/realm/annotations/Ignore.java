/*
 * Stands in for Realm Java's @Ignore, which can't run on this host (see io/realm/Realm.java): marks
 * a field that is not stored. Kept at run time for the reflection of the in-memory store.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
