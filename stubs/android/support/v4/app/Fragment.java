// Stand-in for the Android support library's Fragment (not served): each one rides on a framework android.app.Fragment (Host) that hands every lifecycle call on to it.
package android.support.v4.app;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each support Fragment is backed by a framework android.app.Fragment (its Host) instead of being
 * managed by a support FragmentManager as in the library.
 */
public class Fragment {
    static final String KEY_CLASS = "android:support:fragment:class";
    static final String KEY_ARGS = "android:support:fragment:args";

    final Host mHost;

    public Fragment() {
        Host adopting = Host.sAdopting.get();
        if (adopting != null) {
            Host.sAdopting.set(null);
            mHost = adopting;
        } else {
            mHost = new Host();
            Bundle hostArgs = new Bundle();
            hostArgs.putString(KEY_CLASS, getClass().getName());
            mHost.setArguments(hostArgs);
        }
        mHost.mFragment = this;
    }

    static Fragment of(android.app.Fragment f) {
        return f instanceof Host ? ((Host) f).mFragment : null;
    }

    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            // Failures here come out as a plain RuntimeException, where the library throws
            // Fragment.InstantiationException. The class is also looked up on every call, without
            // the library's class cache.
            Fragment f = (Fragment) context.getClassLoader().loadClass(fname).getConstructor().newInstance();
            if (args != null) f.setArguments(args);
            return f;
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    /**
     * The bundle is stored under a key in the Host's arguments. Nothing stops a call after the
     * state has been saved, whereas the library throws IllegalStateException for an active
     * fragment whose state is saved.
     */
    public void setArguments(Bundle args) { mHost.getArguments().putBundle(KEY_ARGS, args); }
    public final Bundle getArguments() { return mHost.getArguments().getBundle(KEY_ARGS); }

    /** Hands a state saved by FragmentManager.saveFragmentInstanceState to onCreate of this new fragment. */
    public void setInitialSavedState(SavedState state) { mHost.setInitialSavedState(state == null ? null : state.mState); }

    public Context getContext() { return mHost.getContext(); }
    public final FragmentActivity getActivity() { return (FragmentActivity) mHost.getActivity(); }
    public final Resources getResources() { return mHost.getResources(); }
    public final LayoutInflater getLayoutInflater() { return mHost.getLayoutInflater(); }

    public final FragmentManager getChildFragmentManager() { return mHost.childManager(); }
    public final Fragment getParentFragment() { return of(mHost.getParentFragment()); }

    public View getView() { return mHost.getView(); }
    public final boolean isAdded() { return mHost.isAdded(); }
    public final boolean isRemoving() { return mHost.isRemoving(); }

    public void setHasOptionsMenu(boolean hasMenu) { mHost.setHasOptionsMenu(hasMenu); }

    public void startActivity(Intent intent) { mHost.startActivity(intent); }

    // Lifecycle, called by the Host.
    public void onCreate(Bundle savedInstanceState) { }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    /**
     * These lifecycle bodies are empty, and nothing checks that an override calls super, whereas
     * the library throws SuperNotCalledException when an override skips the super call.
     */
    public void onStart() { }
    public void onResume() { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroyView() { }
    public void onDestroy() { }
    public void onDetach() { }
    public void onConfigurationChanged(Configuration newConfig) { }
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) { return null; }
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }
    public boolean onOptionsItemSelected(MenuItem item) { return false; }

    /** A fragment's saved state: the framework's saved state of its Host. */
    public static class SavedState implements Parcelable {
        final android.app.Fragment.SavedState mState;

        SavedState(android.app.Fragment.SavedState state) { mState = state; }

        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { dest.writeParcelable(mState, flags); }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in.readParcelable(android.app.Fragment.SavedState.class.getClassLoader()));
            }
            @Override public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }

    /** The framework fragment that carries a support Fragment through the framework's FragmentManager. */
    public static final class Host extends android.app.Fragment {
        static final ThreadLocal<Host> sAdopting = new ThreadLocal<>();
        Fragment mFragment;
        private FragmentManager mChildManager;

        public Host() { }

        FragmentManager childManager() {
            android.app.FragmentManager fm = getChildFragmentManager();
            if (mChildManager == null || mChildManager.mFm != fm) mChildManager = new FragmentManager(fm);
            return mChildManager;
        }

        @Override public void onAttach(Context context) {
            super.onAttach(context);
            if (mFragment == null) {
                // Re-created by the framework from saved state: build the support fragment it carries.
                sAdopting.set(this);
                try {
                    Fragment.instantiate(context, getArguments().getString(KEY_CLASS), null);
                } finally {
                    sAdopting.set(null);
                }
            }
        }
        @Override public void onCreate(Bundle state) { super.onCreate(state); mFragment.onCreate(state); }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return mFragment.onCreateView(inflater, container, state);
        }
        @Override public void onStart() { super.onStart(); mFragment.onStart(); }
        @Override public void onResume() { super.onResume(); mFragment.onResume(); }
        @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); mFragment.onSaveInstanceState(outState); }
        @Override public void onPause() { super.onPause(); mFragment.onPause(); }
        @Override public void onStop() { super.onStop(); mFragment.onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); mFragment.onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); mFragment.onDestroy(); }
        @Override public void onDetach() { super.onDetach(); mFragment.onDetach(); }
        @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); mFragment.onConfigurationChanged(c); }
        @Override public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
            return mFragment.onCreateAnimator(transit, enter, nextAnim);
        }
        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { mFragment.onCreateOptionsMenu(menu, inflater); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return mFragment.onOptionsItemSelected(item); }
    }
}
