package io.rong.imkit.rcelib;

/**
 * ConnectStateObserver extends this marker. It declares no methods.
 */
public interface ITaskObserver {
    //a mark interface, to indicate sub-type is an enable observer of some tasks when registered on the tasks.
}
