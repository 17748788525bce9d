/*
 * Carries a WeChat user's profile as nine plain String fields with getters and setters that check
 * nothing, so a field that was never set reads as null. The service tests read these profiles back
 * from the service's user lookups.
 */
package com.bralalia.framework.component.wechat.common.entity;

/**
 * A WeChat user's profile.
 */
public class WechatUser {
	private String city;
	private String openId;
	private String nickname;
	/**
	 * Kept as text, not a number: the service tests read it back as "2".
	 */
	private String sex;
	private String province;
	private String country;
	private String privilege;
	private String unionId;
	private String headUrl;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	public String getUnionId() {
		return unionId;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
}
