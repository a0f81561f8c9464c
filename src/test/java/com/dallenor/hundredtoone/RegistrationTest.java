package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
	}

	@Test
	public void registrationScreenShowsItsResources() {
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		assertEquals(activity.getString(R.string.title_registration),
			((TextView) activity.findViewById(R.id.title_id)).getText().toString());
		assertNotNull(activity.findViewById(R.id.reg_login));
		assertEquals(activity.getString(R.string.button_register_short),
			((Button) activity.findViewById(R.id.button_register_id)).getText().toString());
	}
}
