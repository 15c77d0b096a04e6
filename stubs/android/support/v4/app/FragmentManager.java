// Stand-in for the Android support library's FragmentManager (not served): hands on to the framework's android.app.FragmentManager, which holds each support Fragment's Host.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    final android.app.FragmentManager mFm;

    FragmentManager(android.app.FragmentManager fm) {
        mFm = fm;
    }

    static FragmentManager of(android.app.FragmentManager m, android.app.Fragment host) {
        android.app.Fragment parent = host.getParentFragment();
        if (parent instanceof Fragment.Host && ((Fragment.Host) parent).childManager().mFm == m) {
            return ((Fragment.Host) parent).childManager();
        }
        if (host.getActivity() instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) host.getActivity()).getSupportFragmentManager();
            if (fm.mFm == m) return fm;
        }
        // A manager that is neither the parent Host's child manager nor the activity's support
        // manager gets a new wrapper on each call. Callbacks can therefore receive a different
        // FragmentManager object each time, where the library passes its own single manager.
        return new FragmentManager(m);
    }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(mFm.beginTransaction()); }
    public Fragment findFragmentById(int id) { return Fragment.of(mFm.findFragmentById(id)); }
    public void popBackStack() { mFm.popBackStack(); }
    public void popBackStack(int id, int flags) { mFm.popBackStack(id, flags); }
    public int getBackStackEntryCount() { return mFm.getBackStackEntryCount(); }

    public Fragment.SavedState saveFragmentInstanceState(Fragment f) {
        android.app.Fragment.SavedState state = mFm.saveFragmentInstanceState(f.mHost);
        return state == null ? null : new Fragment.SavedState(state);
    }

    public BackStackEntry getBackStackEntryAt(int index) {
        final android.app.FragmentManager.BackStackEntry e = mFm.getBackStackEntryAt(index);
        return e::getId;
    }

    public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        mFm.addOnBackStackChangedListener(listener::onBackStackChanged);
    }

    public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb, boolean recursive) {
        mFm.registerFragmentLifecycleCallbacks(cb.mBridge, recursive);
    }

    public void unregisterFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb) {
        mFm.unregisterFragmentLifecycleCallbacks(cb.mBridge);
    }

    public interface BackStackEntry {
        int getId();
    }

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    public abstract static class FragmentLifecycleCallbacks {
        final android.app.FragmentManager.FragmentLifecycleCallbacks mBridge = new Bridge(this);

        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) { }
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) { }
    }

    /** Passes the framework's callbacks for support fragments on, with the support types. */
    private static final class Bridge extends android.app.FragmentManager.FragmentLifecycleCallbacks {
        private final FragmentLifecycleCallbacks cb;

        Bridge(FragmentLifecycleCallbacks cb) { this.cb = cb; }

        @Override public void onFragmentAttached(android.app.FragmentManager m, android.app.Fragment f, Context c) {
            if (f instanceof Fragment.Host) cb.onFragmentAttached(of(m, f), Fragment.of(f), c);
        }
        @Override public void onFragmentViewCreated(android.app.FragmentManager m, android.app.Fragment f, View v, Bundle b) {
            if (f instanceof Fragment.Host) cb.onFragmentViewCreated(of(m, f), Fragment.of(f), v, b);
        }
    }
}
