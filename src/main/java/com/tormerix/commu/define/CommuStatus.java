/*
 * Numbers the stages of a communication from 0 to 4 and turns a stage number into an English
 * message, with "Unknown state" for any other number.
 */
package com.tormerix.commu.define;

public class CommuStatus {
	public static final int INIT_COMMU = 0;
	public static final int CONNECTING = 1;
	public static final int SENDING = 2;
	public static final int RECVING = 3;
	public static final int FINISH = 4;
	
	public static String getStatusMsg(int status){
		switch(status){
		case INIT_COMMU:return "Initialization communication";
		case CONNECTING:return "The server is being connected";
		case SENDING:return "Sending data";
		case RECVING:return "Receiving data";
		case FINISH:return "Communications to complete";
		default:return "Unknown state";
		}
		
	}
}
