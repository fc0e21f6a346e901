/*
 * Records login timestamps in epoch milliseconds for monitoring; zero means the event has not
 * happened yet.
 */
package com.taltalix.jmx;

public class LoginTiming implements LoginTimingMBean {

    private long loginPresented = 0;
    private long loginSubmitted = 0;

    public void loginPresented() {
        // Only the first presentation is kept and later calls leave it unchanged, while each
        // submission overwrites the previous time.
        if ( 0 == loginPresented ) {
            loginPresented = System.currentTimeMillis();
        }
    }

    public void loginSubmitted() {
        loginSubmitted = System.currentTimeMillis();
    }
    
    public long getLoginFirstPresented() {
        return loginPresented;
    }

    public long getLoginLastSubmitted() {
        return loginSubmitted;
    }
}
