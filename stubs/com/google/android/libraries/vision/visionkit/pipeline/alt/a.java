// Stand-in for ML Kit's vision pipeline base (outside code, the native visionkit pipeline; not
// rebuilt here). It keeps the config it is made with and runs nothing.
package com.google.android.libraries.vision.visionkit.pipeline.alt;

public class a {
    protected final Object config;

    public a(Object config) {
        this.config = config;
    }
}
