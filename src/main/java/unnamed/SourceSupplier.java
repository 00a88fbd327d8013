/*
 * Holds the IndexedFunction that produces the storage file and does no work itself.
 */
package unnamed;

/** A data store's file storage, which asks its function for the file. */
public final class SourceSupplier {
    public final IndexedFunction produceFile;

    public SourceSupplier(IndexedFunction produceFile) {
        this.produceFile = produceFile;
    }
}
