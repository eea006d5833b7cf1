// Stand-in for mediarouter-v7's MediaRouteButton: a plain image button showing the remote indicator drawable it
// is given; CastButtonFactory sets what its click does (no route chooser, no device).
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The library's MediaRouteButton extends View, not ImageButton.
 */
public class MediaRouteButton extends ImageButton {

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
