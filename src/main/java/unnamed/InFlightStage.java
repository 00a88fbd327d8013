/*
 * A StageResult variant that carries only the InstallToken of the stage just started.
 */
package unnamed;

/** A new stage, started under its token. */
public final class InFlightStage implements StageResult {
    public final InstallToken token;

    public InFlightStage(InstallToken token) {
        this.token = token;
    }
}
