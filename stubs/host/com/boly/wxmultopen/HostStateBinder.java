/*
 * Stand-in for the host app's state service (com.boly.wxmultopen), which this plug-in binds to ask
 * whether the membership is out of date. Membership is paid: it answers "out of date" unless a
 * test's own call sets it valid.
 */
package com.boly.wxmultopen;

public class HostStateBinder extends IHostState.Stub {
    private volatile boolean memberOutOfDate = true;

    public void setMemberOutOfDate(boolean memberOutOfDate) {
        this.memberOutOfDate = memberOutOfDate;
    }

    @Override
    public boolean isMemberOutOfDate() {
        return memberOutOfDate;
    }
}
