package org.gardavan.base.lang;

/**
 * A unit that carries a tag of its caller's choosing.
 */
public class TaggerUnit<T> {
    /**
     * Nothing sets a default, so the tag stays null until setTag is called.
     */
    protected T tag;

    public T getTag() {
        return tag;
    }

    public void setTag(T tag) {
        this.tag = tag;
    }
}
