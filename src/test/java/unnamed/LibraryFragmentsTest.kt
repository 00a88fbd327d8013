/*
 * Two JUnit checks: a MapViewSet over an IndexedMap holding "a" → 1 contains an entry only when
 * its value matches too, so value 2 and a null value both fail; and instantiateAdapter, given
 * ObserverAdapter's one-Observer constructor, returns an adapter holding the very observer passed
 * in.
 */
package unnamed

import java.util.AbstractMap.SimpleEntry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryFragmentsTest {
    class Observer : LifecycleObserver

    class ObserverAdapter(val observer: Observer)

    @Test
    fun indexedMapEntriesMatchOnTheirValue() {
        val entries = MapViewSet(IndexedMap().apply { put("a", 1) }, 1)
        assertFalse(entries.contains(SimpleEntry("a", 2)))
        assertFalse(entries.contains(SimpleEntry("a", null)))
        assertTrue(entries.contains(SimpleEntry("a", 1)))
    }

    @Test
    fun generatedAdapterIsCreatedForItsObserver() {
        val observer = Observer()
        val adapter = ObserverInfoCache.instantiateAdapter(ObserverAdapter::class.java.getDeclaredConstructor(Observer::class.java), observer)
        assertSame(observer, (adapter as ObserverAdapter).observer)
    }
}
