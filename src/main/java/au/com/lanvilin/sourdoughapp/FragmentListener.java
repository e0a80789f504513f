package au.com.lanvilin.sourdoughapp;

import android.app.Fragment;

//Callback interface used by fragments to notify their host
public interface FragmentListener {
    //Called when an item is selected in the fragment
    public void onItemSelected(long id);
    /**
     * Receives the fragment instance itself; onFragmentDetached reports the matching removal.
     */
    public void onFragmentAttached(Fragment fragment);
    public void onFragmentDetached(Fragment fragment);
}
