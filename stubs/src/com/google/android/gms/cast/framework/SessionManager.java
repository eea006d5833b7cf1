// Stand-in for Google Cast's SessionManager: holds the current stand-in CastSession (started and ended by the
// cast button, see CastButtonFactory) and tells its listeners.
package com.google.android.gms.cast.framework;

import java.util.LinkedHashSet;
import java.util.Set;

public class SessionManager {

    private final Set<SessionManagerListener<CastSession>> listeners = new LinkedHashSet<>();
    private CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // sessionClass is ignored; Cast calls only listeners registered for the session's class.
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    void startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : listeners) {
            // The session id is the session's hash code, not one given by a receiver.
            listener.onSessionStarted(session, String.valueOf(session.hashCode()));
        }
    }

    void endSession() {
        CastSession session = currentSession;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
