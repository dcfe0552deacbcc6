/*
 * Fetches a URL with a blocking HTTP GET and returns the whole response body as one string. doHTTP
 * sends the request and passes the response entity's stream to inputStreamToString, which joins
 * its lines.
 */
package se.melritix.roomdisplay.v3.library.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPUtil {
		
		/**
		 * Runs on the calling thread and creates a new client on every call. Any exception, such
		 * as a malformed URI or no network, returns the fixed error string instead, so this method
		 * never returns null and never throws.
		 */
		public static String doHTTP(String uri) { 
		    String grb; 
		    try { 
		    	HttpClient httpclient = new DefaultHttpClient();
		        HttpResponse response = httpclient.execute(new HttpGet(uri)); 
		        grb = inputStreamToString(response.getEntity().getContent()); 
		          
		    } catch (Exception e) { 
		    	Log.e("[GET REQUEST]", "Network exception"); 
		        grb = "error:There is a problem with your network connection!:1"; 
		    } 
		     
		    return (grb); 
		}
	 	
	 	private static String inputStreamToString(InputStream is) { 
		 	String line = ""; 
		    StringBuilder total = new StringBuilder(); 
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
		    try { 
		        // readLine strips line terminators, so a body of "a\nb" becomes "ab". An
		        // IOException partway through returns whatever was read up to that point.
		        while ((line = rd.readLine()) != null) { 
		            total.append(line); 
		        } 
		    } catch (IOException e) { 
		    }
		    
		 return total.toString(); 
	 	}
}
