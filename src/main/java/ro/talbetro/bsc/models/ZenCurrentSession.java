/*
 * Wraps a single ZenSession, read through getCurrentSession.
 */
package ro.talbetro.bsc.models;

public class ZenCurrentSession {

    private ZenSession currentSession;

    public ZenSession getCurrentSession() {
        return currentSession;
    }
}
