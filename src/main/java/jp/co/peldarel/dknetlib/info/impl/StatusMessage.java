/*
 * Status message that tracks authentication progress through an AuthState value and the last
 * ResultCode.
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.info.Result;

public final class StatusMessage extends Message2 {
    public String text = "";
    public boolean verified = false;
    public int state = AuthState.INITIAL;
    public ResultCode resultCode;

    public StatusMessage(ResultCode resultCode) {
        this.type = MessageType.DKNetStatus;
        this.resultCode = resultCode;
    }

    @Override
    public final void copyFrom(Result result) {
        // The base merge also replaces this message's type with the source's.
        super.copyFrom(result);
        if (result instanceof StatusMessage) {
            StatusMessage other = (StatusMessage) result;
            this.resultCode = other.resultCode;
            // A state already set here is kept; the other message's state is only adopted while
            // this one is still INITIAL.
            if (this.state == AuthState.INITIAL) {
                this.state = other.state;
            }
            // Once finished, the state follows whether authentication was rejected.
            if (isFinished() && this.resultCode != ResultCode.UNKNOWN && this.resultCode != ResultCode.TRUST_NG) {
                new StringBuilder("result: ").append(this.resultCode);
                // Example: this message is INITIAL, the other is AUTHENTICATED with AUTH_NG, so
                // the state becomes FAILED. Any other code except UNKNOWN or TRUST_NG gives
                // AUTHENTICATED.
                this.state = this.resultCode != ResultCode.AUTH_NG ? AuthState.AUTHENTICATED : AuthState.FAILED;
            }
        }
    }

    public final boolean isSuccess() {
        return this.state == AuthState.AUTHENTICATED;
    }

    public final boolean isFinished() {
        return this.state == AuthState.AUTHENTICATED || this.state == AuthState.FAILED;
    }
}
