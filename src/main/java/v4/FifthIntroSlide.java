/*
 * Inflates intro_slide5 with attachToRoot false, so the fragment manager, not inflate, adds the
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
 * Slide 5 of the intro (CyraTixIntro): shows layout intro_slide5.
 */
public class FifthIntroSlide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_slide5, container, false);
    }
}
