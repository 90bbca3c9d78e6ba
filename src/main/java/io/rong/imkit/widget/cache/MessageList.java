package io.rong.imkit.widget.cache;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of messages that holds at most maxSize of them: when more are added at the end, the
 * oldest ones at the front are dropped.
 */
public class MessageList<E> extends ArrayList<E> {

    private final int maxSize;

    public MessageList(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        trim();
        return added;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        trim();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean added = super.addAll(c);
        trim();
        return added;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean added = super.addAll(index, c);
        trim();
        return added;
    }

    private void trim() {
        if (maxSize > 0 && size() > maxSize) {
            removeRange(0, size() - maxSize);
        }
    }
}
