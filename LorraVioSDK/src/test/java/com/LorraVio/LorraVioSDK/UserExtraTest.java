package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.LorraVio.LorraVioSDK.LorraVio.UserExtraInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserExtraTest extends Host {

	@Test
	public void sendsGenderAndDateOfBirth() {
		initLorraVio(new AdType());
		LorraVio sdk = LorraVio.getInstance(activity);
		sdk.setUserExtraInformation(new UserExtraInformation().setGender(UserExtraInformation.Gender.male).setDOB(2001, 3, 7));
		assertEquals("male", last("setExtra").get("gender"));
		assertEquals("2001-03-07", last("setExtra").get("dob"));
		assertEquals(LorraVio.Session_Id, last("setExtra").get("session_id"));

		// a year not of four digits is refused and logged: no date is sent
		sdk.setUserExtraInformation(new UserExtraInformation().setGender(UserExtraInformation.Gender.female).setDOB(99, 3, 7));
		waitFor("second setExtra", () -> server.received("setExtra").size() == 2);
		assertEquals("female", last("setExtra").get("gender"));
		assertEquals("", last("setExtra").get("dob"));
		assertTrue(ShadowLog.getLogsForTag("lorravio-sdk").stream()
				.anyMatch(log -> log.msg.equals("setDOB: Year must have length of 4")));
	}
}
