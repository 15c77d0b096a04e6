// Stand-in for the Android support library's appcompat R (not served): ids of the SearchView's parts, which the framework's SearchView carries.
package android.support.v7.appcompat;

public final class R {
    public static final class id {
        public static final int search_button = com.android.internal.R.id.search_button;
    }
}
