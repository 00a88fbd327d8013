/*
 * Passes a PipelineConfig straight to the superclass constructor and adds nothing else.
 */
package unnamed;

public final class VisionPipelineWrapper extends com.google.android.libraries.vision.visionkit.pipeline.alt.a {
    public VisionPipelineWrapper(PipelineConfig config) {
        super(config);
    }
}
