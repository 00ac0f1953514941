package com.cyratix.intro;

import android.os.Bundle;

import v4.FifthIntroSlide;
import v4.FirstIntroSlide;
import v4.FourthIntroSlide;
import v4.SecondIntroSlide;
import v4.SixthIntroSlide;
import v4.ThirdIntroSlide;

public class CyraTixIntro extends com.github.paolorotolo.appintro.AppIntro {

	// Back navigation is disabled while the intro is shown
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		
		addSlide(new FirstIntroSlide(), getApplicationContext());
		addSlide(new SecondIntroSlide(), getApplicationContext());
		addSlide(new ThirdIntroSlide(), getApplicationContext());
		addSlide(new FourthIntroSlide(), getApplicationContext());
		addSlide(new FifthIntroSlide(), getApplicationContext());
		addSlide(new SixthIntroSlide(), getApplicationContext());
		
		showSkipButton(true);

	}

	/**
	 * onDonePressed and onSkipPressed call the superclass onBackPressed directly, because this class's own override
	 * ignores every back press.
	 */
	@Override
	public void onDonePressed() {
		super.onBackPressed();
	}

	@Override
	public void onSkipPressed() {
		super.onBackPressed();
	}

}
