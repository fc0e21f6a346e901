/*
 * Management interface of LoginTiming: two event recorders, plus getters for the first-presented
 * and last-submitted times.
 */
package com.taltalix.jmx;

public interface LoginTimingMBean {

    void loginPresented();

    void loginSubmitted();

    long getLoginFirstPresented();

    long getLoginLastSubmitted();
}
