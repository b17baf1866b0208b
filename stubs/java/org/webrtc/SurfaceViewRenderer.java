// Stand-in for org.webrtc.SurfaceViewRenderer (the WebRTC video view; no WebRTC build is served here, and
// camera, codecs and the peer connection are a device and a renderer). It draws no video: it shows a solid
// placeholder with the label given as its text.
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SurfaceViewRenderer extends TextView {

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }
}
