// Stand-in for AndroidX RenderScript's RenderScript: the compute context. The stand-in's
// scripts run in plain Java on the calling thread, so the context holds nothing.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
