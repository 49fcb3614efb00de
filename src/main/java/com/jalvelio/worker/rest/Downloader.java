/*
 * Fetches a file over HTTP GET, passing the model name as a query parameter, and writes the
 * response body to a local path. Failures inside the request are reported rather than thrown.
 * download returns a JSON object whose single message key holds Success or an error text. main
 * runs one example download against a local server.
 */
package com.jalvelio.worker.rest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class Downloader {
	
   
                
    public static JSONObject download(String url, String model_name, String outputPath)
        throws MalformedURLException, IOException {
	JSONObject message = new JSONObject();
        try{
            // model_name is appended as is, without URL encoding, so it must already be valid in a
            // query string.
            URL full_url = new URL(url + "?model_name=" + model_name);
            HttpURLConnection conn = (HttpURLConnection) full_url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.connect();
            conn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, takes
            // the error branch.
            if (conn.getResponseCode() == 200)//Means Status Code is 200
            {
		InputStream br = new BufferedInputStream(conn.getInputStream());
		// The file at outputPath is created or overwritten; its parent directory must already
		// exist.
		File f = new File(outputPath);
		OutputStream fw = new BufferedOutputStream(new FileOutputStream(f));
                int c;
                // Copies one byte per read; the buffered streams keep this from becoming one
                // system call per byte.
                while ((c = br.read()) != -1) {
                    fw.write(c);
                }
		fw.flush();
		fw.close();
                br.close();
		message.put("message", "Success"); 
            } 
            else {
		// getErrorStream can return null when the server sent no body; the resulting exception is
		// caught below.
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String s = null;
                // Error lines are joined with no separator, so line breaks from the server are
                // lost.
                String s_all = "";

            	while((s = br.readLine()) != null) {
                    s_all = s_all + s;
                }
                System.out.println(s_all);
                message.put("message", "Error: " + conn.getResponseCode() + " " + s_all);
            }   
        }catch(Exception e){
	  // Connection, I/O and stream failures end up in the message instead of propagating.
	  message.put("message", "Error: "+e);
        }
	
	return message;
    }

    public static void main(String[] args) throws MalformedURLException, IOException{
	Downloader.download("http://127.0.0.1:5000/download_model", "example_model_name", "the_path/example_model_name");
    }
}
