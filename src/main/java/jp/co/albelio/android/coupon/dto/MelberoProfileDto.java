/*
 * Holds the profile values sent to Melbero: gender, birthday, language, country, region and
 * tracking identifier. Each has a plain setter, and all but the tracking identifier also have a
 * getter.
 */
package jp.co.albelio.android.coupon.dto;

import java.util.Date;

/**
 * Melbero ユーザプロファイル情報
 */
public class MelberoProfileDto {
	/**
	 * Integer rather than int, so an unset gender stays null.
	 */
	private Integer gender;
	private Date birthday;
	private String language;
	private String countryCode;
	private String regionId;
	private String trackingIdentifier;

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setTrackingIdentifier(String trackingIdentifier) {
		this.trackingIdentifier = trackingIdentifier;
	}
}
