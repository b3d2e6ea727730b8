package com.renvinor.style;

/**
 * Styles of an element by zoom level. A set built from one style uses it at every zoom.
 *
 * @param <T>
 *            style type
 */
public class StyleSet<T extends Style> {
    private final T style;

    public StyleSet(T style) {
        this.style = style;
    }

    /**
     * Returns the style used at the given zoom level.
     */
    public T getZoomStyle(int zoom) {
        return style;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StyleSet)) {
            return false;
        }
        StyleSet<?> other = (StyleSet<?>) obj;
        return style == null ? other.style == null : style.equals(other.style);
    }

    @Override
    public int hashCode() {
        return style == null ? 0 : style.hashCode();
    }
}
