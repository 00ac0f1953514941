/*
 * Inflates intro_slide3 with attachToRoot false, so the fragment manager, not inflate, adds the
 * returned view to container; container still supplies the layout params.
 */
package v4;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyratix.R;

/**
 * Slide 3 of the intro (CyraTixIntro): shows layout intro_slide3.
 */
public class ThirdIntroSlide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_slide3, container, false);
    }
}
