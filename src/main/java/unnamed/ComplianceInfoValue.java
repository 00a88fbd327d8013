/*
 * The one concrete ComplianceInfo, holding an untyped privacy context fixed at construction.
 */
package unnamed;

/** The compliance data of an event: its privacy context. */
public final class ComplianceInfoValue extends ComplianceInfo {
    public final Object privacyContext;

    public ComplianceInfoValue(Object privacyContext) {
        this.privacyContext = privacyContext;
    }
}
