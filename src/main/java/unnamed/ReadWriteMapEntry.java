package unnamed;

import java.util.Map;

/** A map entry whose value can be set. */
public interface ReadWriteMapEntry extends Map.Entry {
}
