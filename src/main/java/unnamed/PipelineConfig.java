package unnamed;

/** The config a vision pipeline is made with. */
public final class PipelineConfig {
}
