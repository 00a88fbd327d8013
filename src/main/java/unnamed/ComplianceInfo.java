package unnamed;

/** An event's compliance data. */
public abstract class ComplianceInfo {
}
