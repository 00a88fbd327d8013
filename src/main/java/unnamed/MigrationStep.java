/*
 * Holds the migrations to run, a continuation and an int label, all fixed at construction and
 * exposed as public finals.
 */
package unnamed;

import java.util.List;

/** Runs a data store's migrations before its first read. */
public final class MigrationStep {
    public final List migrations;
    public final Object continuation;
    public final int label;

    public MigrationStep(List migrations, Object continuation, int label) {
        this.migrations = migrations;
        this.continuation = continuation;
        this.label = label;
    }
}
