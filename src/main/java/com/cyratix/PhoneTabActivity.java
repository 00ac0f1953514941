/*
 * Activity that only sets the phonetab layout as its content when created.
 */
package com.cyratix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PhoneTabActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonetab);
	}
}
