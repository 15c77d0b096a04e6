// Stand-in for the Android support library's FloatPropertyCompat (not served): a named float property of an object.
package android.support.animation;

public abstract class FloatPropertyCompat<T> {
    /**
     * The name is dropped here, while the library keeps it.
     */
    public FloatPropertyCompat(String name) { }

    public abstract void setValue(T object, float value);
}
