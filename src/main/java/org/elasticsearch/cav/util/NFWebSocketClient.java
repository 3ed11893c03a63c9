package org.elasticsearch.cav.util;

import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class NFWebSocketClient  extends WebSocketClient{
	
	protected final Logger logger = LogManager.getLogger(NFWebSocketClient.class);
	/**
	 * Null until a message carrying the result token arrives. After that it keeps the last value
	 * received. Volatile, as the socket's reader thread sets it while other threads read it.
	 */
	private volatile String status;
	
	
	public String getStatus() {
		return status;
	}

	/**
	 * This is the class constructor with draft which is a abstract description for a potential Handshake between a Server And a Client.
	 * @param serverUri    
	 * 		uri on which web socket client will connect
	 * @param draft
	 *      object of type Draft
	 */
	public NFWebSocketClient(URI serverUri, Draft draft) {
		super(serverUri, draft);
	}

	/**
	 * This is class constructor which takes serverUri as an argument to connect webSocket client on that uri
	 * @param serverURI
	 *    uri on which web socket client will connect
	 */
	public NFWebSocketClient(URI serverURI) {
		super(serverURI);
	}
 
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		logger.info("new connection opened");
	}
 
	@Override
	public void onClose(int code, String reason, boolean remote) {
		logger.info("closed with exit code " + code + " additional info: " + reason);
	}
 
	@Override
	public void onMessage(String message) {
		logger.info("received message: " + message);
        
		// Tokens are separated by ';'; the status is the value after '=' of the
		// cmon_ctrl_msg_resp:result token.
		String[] tokens = message.split(";");
		for(String token : tokens){
			if(token.startsWith("cmon_ctrl_msg_resp:result")){
				// Takes the text after the first '='. If there is no '=', indexOf returns -1 and
				// the whole token is kept.
				this.status = token.substring(token.indexOf("=")+1);
				break;
			}
		}
	}
 
	@Override
	public void onMessage(ByteBuffer message) {
		logger.info("received ByteBuffer");
	}
 
	@Override
	public void onError(Exception ex) {
		logger.info("an error occurred:" + ex);
	}
	
	/**
	 * This is used to reconnect the web socket client with given maxTry number of times.
	 * @param maxTry
	 *     maximum number of times the client can try to reconnect
	 * @param count
	 *     current attempt
	 * @param client
	 *     client on which reconnection is to be performed
	 * @return
	 *     status
	 */
	public boolean reconnectClient(int maxTry, int count, WebSocketClient client){

		if(count < maxTry){
			boolean status = false;
			try{
				count++;
				status = client.reconnectBlocking();
				logger.info("Saas controller connection attempt : "+count+"  Connection Status>>>"+status);
				if(!status){
					status = ((NFWebSocketClient)client).reconnectClient(maxTry, count, client);
				}
			}catch(Exception e){
				logger.info(e.getMessage());
			}
			return status;
		}else{
			return false;
		}
	}
}
