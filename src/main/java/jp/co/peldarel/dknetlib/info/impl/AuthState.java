package jp.co.peldarel.dknetlib.info.impl;

/**
 * Values of StatusMessage.state. AUTHENTICATED and FAILED are finished states, which later results
 * recompute; an INITIAL state takes over the next stored state.
 */
public final class AuthState {
    public static final int INITIAL = 0;
    public static final int AUTHENTICATED = 1;
    public static final int FAILED = 2;

    // A changed adapter version starts over; a secure (en_secure) adapter counts as authenticated
    // until a result says otherwise; any other adapter is never checked.
    public static final int VERSION_CHANGED = INITIAL;
    public static final int DEMO = AUTHENTICATED;
    public static final int NORMAL = INITIAL;

    protected AuthState() {
    }
}
