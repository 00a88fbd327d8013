package unnamed;

import java.util.List;

/** Protobuf-lite's repeated field. */
public interface ProtoList extends List {
}
