package unnamed;

/** Where a suspended update resumes. */
public interface ResumeHandle {
}
