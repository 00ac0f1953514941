package com.cyratix.intro;

import android.os.Bundle;

import v4.FifthIntroSlide;
import v4.FirstIntroSlide;
import v4.FourthIntroSlide;
import v4.SecondIntroSlide;
import v4.SixthIntroSlide;
import v4.ThirdIntroSlide;

public class CyraTixIntro extends n1.a_2 {

	// Back navigation is disabled while the intro is shown
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public void Y(Bundle savedInstanceState) {
		
		X(new FirstIntroSlide(), getApplicationContext());
		X(new SecondIntroSlide(), getApplicationContext());
		X(new ThirdIntroSlide(), getApplicationContext());
		X(new FourthIntroSlide(), getApplicationContext());
		X(new FifthIntroSlide(), getApplicationContext());
		X(new SixthIntroSlide(), getApplicationContext());
		
		d0(true);

	}

	/**
	 * a0 and b0 call the superclass onBackPressed directly, because this class's own override
	 * ignores every back press.
	 */
	@Override
	public void a0() {
		super.onBackPressed();
	}

	@Override
	public void b0() {
		super.onBackPressed();
	}

}
