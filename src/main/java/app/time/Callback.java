package app.time;

/**
 * Holds one result that a method hands back to its caller (an "out" parameter).
 */
public class Callback<T> {
    public T value;

    public Callback(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void onResult(T value) {
        this.value = value;
    }
}
