package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

import jp.co.albelio.android.coupon.AppTestBase;

public class ProfileCallsTest extends AppTestBase {

	private static JsonObject profile() {
		return server.users().get(0).getAsJsonObject("profile");
	}

	@Test
	public void profileCallsReachTheServer() {
		waitUntil(() -> !server.users().isEmpty() && !server.requests("/sdk/0.9.1/zone/wifi_ap/ssid").isEmpty());
		MelberoServices.Profile.setUserGender(2);
		waitUntil(() -> profile().has("gender"));
		MelberoServices.Profile.setUserLanguage("ja");
		waitUntil(() -> profile().get("lang").getAsString().equals("ja"));
	}
}
