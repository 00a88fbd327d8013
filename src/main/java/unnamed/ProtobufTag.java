/*
 * Runtime retention keeps the annotation readable by reflection, where tag() gives its number.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A field's protobuf tag, as an encoder property. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtobufTag {
    int tag();
}
