/*
 * Page event that carries one title string in a public field.
 */
package io.rong.imkit.event.uievent;

public class ActionBarEvent implements PageEvent {
    public String title;

    public ActionBarEvent(String title) {
        this.title = title;
    }
}
