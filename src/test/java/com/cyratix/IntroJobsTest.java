/*
 * Checks the six-slide intro: five next clicks reach the last slide, where done appears and ends
 * the screen; back leaves the intro open, while skip ends it.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.cyratix.intro.CyraTixIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppFlow;

@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {

    @Test
    public void introShowsSixSlidesAndDoneOrSkipEndsIt() {
        CyraTixIntro intro = Robolectric.buildActivity(CyraTixIntro.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Five clicks move from index 0 to index 5, the last of six slides.
        for (int i = 0; i < 5; i++) {
            intro.findViewById(R.id.next).performClick();
            AppFlow.idle();
        }
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());

        CyraTixIntro skipped = Robolectric.buildActivity(CyraTixIntro.class).setup().get();
        skipped.onBackPressed();
        // Back is swallowed, so the intro stays open.
        assertTrue(!skipped.isFinishing());
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());
    }
}
