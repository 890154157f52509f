/*
 * Pairs an integer key with a display title; equality and hash use only the key, and toString
 * gives the title.
 */
package app.ui;

public class KeyedTitle {
    public final int key;
    public final String title;

    public KeyedTitle(final int key, final String title) {
        this.key = key;
        this.title = title;
    }

    public int getKey() {
        return key;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Two titles with the same key are equal: KeyedTitle(3, "A") equals KeyedTitle(3, "B").
        return !(o == null || !(o instanceof KeyedTitle) || key != ((KeyedTitle) o).getKey());
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public String toString() {
        return title;
    }
}
