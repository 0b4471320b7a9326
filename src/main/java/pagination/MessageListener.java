/*
 * Callback interface that receives one text message per call.
 */
package pagination;

public  interface MessageListener {
	
	public void onMessage(String msg);
}
