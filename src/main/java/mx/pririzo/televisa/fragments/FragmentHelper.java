package mx.pririzo.televisa.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

/** Base of the screens that MainActivity switches between; canSwitch is false while one loads. */
public class FragmentHelper extends Fragment {

    private boolean canSwitch = true;

    public boolean getCanSwitch() {
        return canSwitch;
    }

    public void setCanSwitch(boolean canSwitch) {
        this.canSwitch = canSwitch;
    }

    /** support-fragment 28 lacks this method. */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }
}
