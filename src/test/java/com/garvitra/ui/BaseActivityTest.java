/*
 * Sends a "login2" request through the post helper from a HelpActivity that is built but not set
 * up, and parses the raw JSON answer. The password travels as the MD5 of its MD5. The right
 * password returns status "y" and the teacher's record; a wrong one returns status "n" with a
 * non-empty "info".
 */
package com.garvitra.ui;

import com.veldeza.http.RequestParams;
import com.veldeza.util.MD5Crypt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** BaseActivity.doPost, the one road of every screen to the school's server. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private JSONObject post(String password) throws Exception {
		TestSupport.server();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).get();
		RequestParams params = new RequestParams();
		params.put("mobile", "13900000001");
		params.put("password", MD5Crypt.md5(MD5Crypt.md5(password)));
		params.put("roleId", "2");
		params.put("userId", (String) null);
		return new JSONObject(TestSupport.post(activity, "login2", params));
	}

	@Test
	public void login2RoundTrip() throws Exception {
		JSONObject ok = post("123456");
		assertEquals("y", ok.getString("status"));
		assertEquals("张老师", ok.getJSONArray("teacher").getJSONObject(0).getString("name"));
		assertEquals("139000000012101", ok.getJSONArray("teacher").getJSONObject(0).getString("hxname"));

		JSONObject wrong = post("654321");
		assertEquals("n", wrong.getString("status"));
		assertEquals(false, wrong.getString("info").isEmpty());
	}
}
