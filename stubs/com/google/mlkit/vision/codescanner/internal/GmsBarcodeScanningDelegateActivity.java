// Stand-in for ML Kit's code-scanner delegate activity (outside code: Google Play services UI, not
// rebuilt here). It shows nothing and finishes at once.
package com.google.mlkit.vision.codescanner.internal;

import android.app.Activity;
import android.os.Bundle;

public final class GmsBarcodeScanningDelegateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
