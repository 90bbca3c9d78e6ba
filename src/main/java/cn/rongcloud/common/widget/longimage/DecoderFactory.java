package cn.rongcloud.common.widget.longimage;

/**
 * Implementers can create a new instance of T.
 */
public interface DecoderFactory<T> {
    /**
     * Returns a new instance on each call. It may throw reflective instantiation exceptions.
     */
    T make() throws IllegalAccessException, InstantiationException;
}
