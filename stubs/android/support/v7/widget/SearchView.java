// Stand-in for the Android support library's SearchView (not served): the framework's android.widget.SearchView.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) { super(context); }

    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }
}
