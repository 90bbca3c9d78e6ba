/*
 * Empty marker event: its type alone is the signal, and it carries no data.
 */
package io.rong.imkit.event.actionevent;

public class YunShuLogoutEvent {

}
