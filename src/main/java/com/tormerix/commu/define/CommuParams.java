/*
 * Holds the settings for one communication request: connection type, host, port, timeout, an SSL
 * flag with a certificate string, a URL, and the request parameters. Parameters live in two lists:
 * callers add key/value pairs to a bean list and may reorder it through sortParams. initHttpParams
 * then copies the beans into the NameValuePair list that getHttpCommuParams hands out.
 * clearHttpParams empties both lists, so it starts a fresh set.
 */
package com.tormerix.commu.define;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.SignHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommuParams {

	/**
	 * Default 0, the same number getCommuType in XMLmanager returns for "socket".
	 */
	private int type = 0;
	private String ip = "192.168.0.1";
	private int port = 8888;
	private int timeout = 60;
	/**
	 * Filled only by initHttpParams; addHttpParams does not touch it.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private List<paramsBean> paramsBeans = new ArrayList<paramsBean>();
	private String URL = null;
	private boolean ifSSL = false;
	private String cer = null;

	public boolean getIfSSL() {
		return ifSSL;
	}

	public void setIfSSL(boolean ifSSL) {
		this.ifSSL = ifSSL;
	}
	public String getCer() {
		return cer;
	}
	public void setCer(String cer) {
		this.cer = cer;
	}
	public List<NameValuePair> getHttpCommuParams(){
		return this.params;
	}

	public String getURL(){
		return this.URL;
	}
	public void setURL(String url){
		this.URL = url;
	}
	public int getType(){
		return this.type;
	}

	public void setType(int type){
		this.type = type;
	}

	public String getIp(){
		return this.ip;
	}

	public void setIp(String ip){
		this.ip = ip;
	}
	public int getPort(){
		return this.port;
	}
	public void setPort(int port){
		this.port = port;
	}

	public int getTimeout(){
		return this.timeout;
	}
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}

	public void clearHttpParams(){
		LogUtil.si(getClass(), "clearParams");
		params.clear();
		paramsBeans.clear();
	}

	public void addHttpParams(String key, String value){
		LogUtil.si(getClass(), "addParams");
		paramsBeans.add(new paramsBean(key, value));
	}

	private void addHttpParam(String key, String value){
		LogUtil.si(getClass(), "addParam");
		params.add(new BasicNameValuePair(key, value));
	}


	public void sortParams(){
		String[] keys = new String[paramsBeans.size()];
		String[] values = new String[paramsBeans.size()];

		for(int i = 0; i < paramsBeans.size(); i++){
			keys[i] = paramsBeans.get(i).GetKey();
			values[i] = paramsBeans.get(i).GetValue();
		}

		// SignHelper decides the order and content of the returned arrays, and the bean list is
		// rebuilt from them, so its new length follows keys.length rather than the old size.
		SignHelper helper = new SignHelper(keys, values);
		keys = helper.getKeys();
		values = helper.getValues();

		paramsBeans.clear();

		for(int i = 0; i < keys.length; i++){
			paramsBeans.add(new paramsBean(keys[i], values[i]));
		}
	}
	/**
	 * 获取 请求参数
	 */
	public List<paramsBean> getHttpParams(){
		return this.paramsBeans;
	}

	public void initHttpParams(){
		String[] keys = new String[paramsBeans.size()];
		String[] values = new String[paramsBeans.size()];

		for(int i = 0; i < paramsBeans.size(); i++){
			keys[i] = paramsBeans.get(i).GetKey();
			values[i] = paramsBeans.get(i).GetValue();
		}
		// Appends to params without clearing it, so a second call without clearHttpParams adds
		// every pair again.
		for(int i = 0; i < keys.length; i++){
			addHttpParam(keys[i], values[i]);
		}
	}

}
