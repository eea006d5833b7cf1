// Stand-in for Google Cast's CastButtonFactory: the button's click starts a stand-in cast session on the shared
// CastContext's SessionManager, or ends the running one (no route chooser, no device).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

public final class CastButtonFactory {

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        mediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionManager.getCurrentCastSession() == null) {
                    sessionManager.startSession();
                } else {
                    sessionManager.endSession();
                }
            }
        });
    }
}
