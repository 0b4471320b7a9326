/*
 * Wraps an X509TrustManager and passes server and issuer checks straight to it, logging a
 * server-side rejection before rethrowing it. For a client chain it first asks the current
 * delegate. If that fails for any reason, it reloads the trust store from disk, replaces the
 * delegate with the fresh one and checks again, so certificates added to the store file are
 * accepted without a restart. skipClientCheck lets every client chain through unchecked.
 */
package app.filter;

import app.logging.LogConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class ReloadingTrustManager implements X509TrustManager {
	private static Logger logger = LogConfig.getLogger(ReloadingTrustManager.class);	  	  	 
	/**
	 * Replaced on each reload; the new delegate is kept for all later checks.
	 */
	private X509TrustManager delegate;  
	private String keyStorePath = "";
	private char [] keyStorePassword = null;
	private boolean skipClientCheck = false;
  /**  * 使用委托的信任管理器以及用于重新装载的keystore路径和密码来构造  
   */   
	public ReloadingTrustManager(X509TrustManager  delegate_ ,  
	                            String keyStorePath_ , char [] keyStorePassword_) {    	    	    
	        this.delegate = delegate_ ;
	        this.keyStorePath = keyStorePath_  ;
	        this.keyStorePassword = keyStorePassword_;
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType)  
	       throws   CertificateException {    	    
		try	{
			delegate.checkServerTrusted(chain, authType);
	    } catch (CertificateException cee) {    	   
			logger.error(cee,cee);
			throw cee;
	    }  
	}
	
	public X509Certificate[] getAcceptedIssuers() {  
		return delegate.getAcceptedIssuers();   
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType)  
	   throws   CertificateException {    	    	    
		try{
			// When set, client chains are accepted with no check at all.
			if(skipClientCheck ){				
				return;
			}else{
				delegate.checkClientTrusted(chain, authType);
			}

		}catch( Exception e){			
			// reload the trust store from disk and check the client again
			InputStream trutstFile = null;
			try{
				KeyStore keystore = KeyStore.getInstance("JKS"); 		
				trutstFile = new FileInputStream(keyStorePath);
				// Reloads from the path and password given at construction; the stream is closed
				// in finally whether or not loading succeeds.
				keystore.load(trutstFile, keyStorePassword);
				TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
				trustManager.init(keystore);
				TrustManager tms [] = trustManager.getTrustManagers();
				// Only the first trust manager is used; any extra ones are just logged.
				if( tms.length > 1 ) {
					logger.warn("The trust manager is more than one.");
					for(TrustManager tm : tms) {			
						logger.warn(tm.toString());
					}
				}
				delegate = (X509TrustManager) tms[0];
				// A CertificateException from this second check is not caught below, so it reaches
				// the caller as the final rejection.
				delegate.checkClientTrusted(chain, authType);
			}catch (KeyStoreException e2) {  
				logger.error(e,e);
				throw new CertificateException(e2);
			}catch (NoSuchAlgorithmException e3) {  
				logger.error(e,e);
				throw new CertificateException(e3);
			}catch (java.io.FileNotFoundException e4) {  
				logger.error(e,e);
				throw new CertificateException(e4);
			}catch (java.io.IOException e5) {  
				logger.error(e,e);
				throw new CertificateException(e5);
			}finally{
				try {
					if( trutstFile != null ) trutstFile.close();
				} catch (IOException e6) { }
			}
		}		
	}

	public boolean isSkipClientCheck() {
		return skipClientCheck;
	}

	public void setSkipClientCheck(boolean skipClientCheck) {
		this.skipClientCheck = skipClientCheck;
	} 
}
