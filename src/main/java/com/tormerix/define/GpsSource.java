/*
 * Holds one location fix as plain fields: coordinates, time, radius, a result message, an error
 * code, and address parts from country down to street, point of interest and descriptions. initGps
 * fills every field from an Intent's string extras, and the getters and setters read or replace
 * single fields afterwards. The three numeric codes arrive as strings and are parsed to int, so a
 * missing one becomes 9999, while every other field is left null when its extra is absent.
 * toString lists all fields on one line.
 */
package com.tormerix.define;

import android.content.Intent;

public class GpsSource {
	private String latitude;//纬度
	private String lontitude;//经度
	private String time;//时间
	private String radius;//半径
	private String msg;//返回结果
	private int errorCode;//错误码
	/**
	 * Filled from the extra keyed "countryCode"; initGps writes 9999 when that extra is absent.
	 */
	private int CountryCode;//国家码
	private String Country;
	private String province ;
	/**
	 * Filled from the extra keyed "citycode", all lower case; 9999 when absent.
	 */
	private int CityCode;
	private  String city ;
	private String District;
	private String Street;
	private String addr;
	private String addrDescribe;
	private String Poi;
	private String describe;
	public  GpsSource(){}
	/**
	 * Extras are read by exact, case-sensitive key, and the keys do not all match the field names:
	 * "Province" fills province, "Describe" fills addrDescribe while "describe" fills describe,
	 * and "District", "Street" and "Poi" keep their capitals. Each call writes every field, so a
	 * key missing from this intent resets its field to null or 9999 instead of keeping an earlier
	 * value.
	 */
	public void initGps(Intent intent){
		// addr and Country are read into locals that shadow the fields of the same name and are
		// stored only further down.
		String addr= intent.getStringExtra("addr");
		String Country=intent.getStringExtra("Country");
		setLatitude(intent.getStringExtra("latitude"));
		setLontitude(intent.getStringExtra("lontitude"));
		setTime(intent.getStringExtra("time"));
		setRadius(intent.getStringExtra("radius"));
		setMsg(intent.getStringExtra("msg"));
		String errorCodes =intent.getStringExtra("errorCode");
		// A null extra becomes "9999" before parsing, e.g. no "errorCode" extra gives errorCode
		// 9999; a present extra must be decimal digits, since other text makes Integer.parseInt
		// throw NumberFormatException out of initGps and leaves the later fields unset.
		setErrorCode(Integer.parseInt(errorCodes == null?"9999":errorCodes));
		String CountryCodes = intent.getStringExtra("countryCode");
		setCountryCode(Integer.parseInt(CountryCodes ==null?"9999":CountryCodes));
		setCountry(Country);
		String CityCodes  = intent.getStringExtra("citycode");
		setCityCode(Integer.parseInt(CityCodes == null ?"9999":CityCodes));
		setCity(intent.getStringExtra("city"));
		setDistrict(intent.getStringExtra("District"));
		setStreet(intent.getStringExtra("Street"));
		setAddr(addr);
		setProvince(intent.getStringExtra("Province"));
		setAddrDescribe(intent.getStringExtra("Describe"));
		setPoi(intent.getStringExtra("Poi"));
		setDescribe(intent.getStringExtra("describe"));
		
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLontitude() {
		return lontitude;
	}
	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getRadius() {
		return radius;
	}
	public void setRadius(String radius) {
		this.radius = radius;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		// The errorCode field is printed under the label "errorCodes", and msg comes last, out of
		// field order.
		return "GpsSource [latitude=" + latitude + ", lontitude=" + lontitude
				+ ", time=" + time + ", radius=" + radius + ", errorCodes="
				+ errorCode + ", CountryCode=" + CountryCode + ", Country="
				+ Country + ", province=" + province + ", CityCode=" + CityCode
				+ ", city=" + city + ", District=" + District + ", Street="
				+ Street + ", addr=" + addr + ", addrDescribe=" + addrDescribe
				+ ", Poi=" + Poi + ", describe=" + describe + ", msg=" + msg + "]";
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public int getCountryCode() {
		return CountryCode;
	}
	public void setCountryCode(int countryCode) {
		CountryCode = countryCode;
	}
	public String getCountry() {
		return Country;
	}
	public void setCountry(String country) {
		Country = country;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public int getCityCode() {
		return CityCode;
	}
	public void setCityCode(int cityCode) {
		CityCode = cityCode;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getDistrict() {
		return District;
	}
	public void setDistrict(String district) {
		District = district;
	}
	public String getStreet() {
		return Street;
	}
	public void setStreet(String street) {
		Street = street;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getAddrDescribe() {
		return addrDescribe;
	}
	public void setAddrDescribe(String addrDescribe) {
		this.addrDescribe = addrDescribe;
	}
	public String getPoi() {
		return Poi;
	}
	public void setPoi(String poi) {
		Poi = poi;
	}
	public String getDescribe() {
		return describe;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
}
