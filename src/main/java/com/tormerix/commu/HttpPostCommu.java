/*
 * Sends one HTTP POST with form-encoded fields and hands the whole response body, or an error, to
 * a CommuListener on the calling thread.
 */
package com.tormerix.commu;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.log.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostCommu {
	
	private HttpPost httpPost = null;
	private HttpResponse httpResponse = null;
	private String receiveMsg = null;
	
	/**
	 * Http Post 数据通信(使用url)
	 * @param params 通信参数
	 * @param listener 回调
	 */
	public void dataCommu(CommuParams params, CommuListener listener) {
		try{
			httpPost = new HttpPost(params.getURL());
			// The form fields are URL-encoded as UTF-8, and a new DefaultHttpClient is created for
			// every call.
			httpPost.setEntity(new UrlEncodedFormEntity(params.getHttpCommuParams(), "UTF-8"));
			httpResponse = new DefaultHttpClient().execute(httpPost);
			int connStatues = httpResponse.getStatusLine().getStatusCode();
			LogUtil.si(HttpPostCommu.class, connStatues + "");
			// Status 200 hands the body on through OnStatus(4); any other status is reported
			// through OnError with that status code.
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
				System.gc();
				
				// No charset is given here, so the body is decoded with the platform default.
				InputStreamReader  inputStreamReader  = new InputStreamReader(  httpResponse.getEntity().getContent() );
				BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
				String         line           = null;
				receiveMsg =   ""; 
					   // readLine drops line terminators, so lines are joined with nothing between
					   // them: a body of "ab", newline, "cd" arrives as "abcd".
					   while((line =  bufferedReader.readLine()) != null){
						   receiveMsg +=  line;
						   int lineLength = line.length();
						   LogUtil.si(HttpPostCommu.class, "The length of the string = " + lineLength);
					   }   
				bufferedReader.close();
				inputStreamReader.close();
				httpResponse.setEntity(null);
				
				System.gc();
				
				LogUtil.si(HttpPostCommu.class, "result:" + receiveMsg);
				// getBytes also uses the platform default charset, so the listener gets the
				// re-encoded joined text, not the raw response bytes.
				byte[] respData = receiveMsg.getBytes();
				listener.OnStatus(4, respData);// 接收数据发回主函数
			} else {
				listener.OnError(connStatues, httpResponse.getStatusLine().getReasonPhrase());
			}
		} catch(Exception e) {
			// Any failure, from building the request to reading the body, is reported as code -1
			// with the exception message.
			listener.OnError(-1, e.getMessage());
		}
		
	}
	
}
