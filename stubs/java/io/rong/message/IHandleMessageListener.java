/*
 * Stands in for the IM client SDK (not served): told when a message handler has finished preparing a message's
 * media. The tree only holds and passes it on.
 */
package io.rong.message;

public interface IHandleMessageListener {
}
