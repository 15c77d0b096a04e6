// Stand-in for the Android support library's FragmentTransaction (not served): hands on to the framework's android.app.FragmentTransaction with each support Fragment's Host.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction mTx;

    FragmentTransaction(android.app.FragmentTransaction tx) {
        mTx = tx;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) { mTx.add(containerViewId, fragment.mHost); return this; }
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) { mTx.add(containerViewId, fragment.mHost, tag); return this; }
    public FragmentTransaction replace(int containerViewId, Fragment fragment) { mTx.replace(containerViewId, fragment.mHost); return this; }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) { mTx.replace(containerViewId, fragment.mHost, tag); return this; }
    public FragmentTransaction remove(Fragment fragment) { mTx.remove(fragment.mHost); return this; }
    public FragmentTransaction detach(Fragment fragment) { mTx.detach(fragment.mHost); return this; }
    public FragmentTransaction attach(Fragment fragment) { mTx.attach(fragment.mHost); return this; }
    /**
     * The ids go straight to the framework transaction, which loads them only as animator
     * resources, while the library also accepts view animation resources.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit) { mTx.setCustomAnimations(enter, exit); return this; }
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        mTx.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }
    public FragmentTransaction addToBackStack(String name) { mTx.addToBackStack(name); return this; }
    public int commit() { return mTx.commit(); }
    public void commitNow() { mTx.commitNow(); }
}
