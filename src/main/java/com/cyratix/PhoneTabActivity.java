package com.cyratix;

import android.os.Bundle;

import androidx.appcompat.app.d_2;

public class PhoneTabActivity extends d_2 {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// This screen does no setup beyond inflating the phonetab layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonetab);
	}
}
