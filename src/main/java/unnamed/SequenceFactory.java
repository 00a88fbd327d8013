package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence builders of the Kotlin standard library, under the names the decompiled callers use. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class SequenceFactory {
    private SequenceFactory() {
    }

    /** mapNotNull: each element through the transform, nulls dropped, lazily. */
    public static Sequence generate(Sequence source, Function1 transform) {
        return SequencesKt.mapNotNull(source, transform);
    }

    /** Iterator.asSequence(): a sequence that can be iterated once. */
    public static <T> Sequence<T> fromIterator(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence((Iterator<T>) iterator);
    }
}
