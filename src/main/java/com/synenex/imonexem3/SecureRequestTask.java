package com.synenex.imonexem3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// This is made to be a secure api with SSL encryption
public class SecureRequestTask implements Runnable {
    private String url;
    private int requestType; // 0 = HTTPS GET, 1 = HTTPS POST (s Map<String, String)
    private Map<String, String> params;
    private Map<String, Object> objectParams;
    private HttpsURLConnection connection = null;

    private Handler handler; // in order to access the handler of the caller

    SecureRequestTask(Handler h) {
        this.handler = h;
    }

    public void execute(String urlString) {
        url = urlString;
        requestType = 0;

        // submit the request to the queue
        HttpsTaskQueue.getInstance().enqueue(this);
    }

    public void run() {
        //////////////////////////////////////////////////////
        // Overridden run() method for asyncroneous calls. //
        /////////////////////////////////////////////////////

        // Task started
        handler.sendMessage(Message.obtain(handler, 0));

        String line;

        try {
            URL meinURL;
            String jsonString = "";

            // Create the URL
            meinURL = new URL(url);

            switch (requestType) {
                case 0:
                    // Initiate connection and open the InputStream
                    connection = (HttpsURLConnection) meinURL.openConnection();

                    // TLS 1.2 on levels below 21, as for POST
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            connection.setSSLSocketFactory(new TlsSocketFactory()) ;
                        } catch (Exception exc) {
                            System.out.println(exc.getMessage());
                        }
                    }
                    InputStream getIn = connection.getInputStream();

                    // Create buffered reader
                    BufferedReader getReader = new BufferedReader(new InputStreamReader(getIn));

                    // Read the response
                    while ((line = getReader.readLine()) != null) {
                        jsonString += line;
                    }

                    // Close the readers
                    getReader.close();
                    getIn.close();

                    // Send back the downloaded JSON string if success, else server error
                    Message getMessage;
                    if (connection.getResponseCode() == 200)
                        getMessage = Message.obtain(handler, 1, jsonString);
                    else
                        getMessage = Message.obtain(handler, 2, jsonString);

                    handler.sendMessage(getMessage);

                    break;
                case 1:
                    // HTTP POST, used for sending variables to the web API
                    connection = (HttpsURLConnection) meinURL.openConnection();
                    connection.setReadTimeout(10000 /*milliseconds*/);
                    connection.setConnectTimeout(15000 /* milliseconds */);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Added for TLS 1.2 support on devices less than android sdk level 21 (android l)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            connection.setSSLSocketFactory(new TlsSocketFactory()) ;
                        } catch (Exception exc) {
                            System.out.println(exc.getMessage());
                        }
                    }

                    // Open connection for sending data
                    StringBuilder result = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (result.length() != 0) result.append('&');
                        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter postWriter = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    postWriter.write(result.toString());
                    postWriter.flush();
                    postWriter.close();
                    os.close();

                    // Initiate input stream from the connection
                    InputStream postInputStream = connection.getInputStream();

                    // Create buffered reader from the stream reader
                    BufferedReader postReader = new BufferedReader(new InputStreamReader(postInputStream));

                    // Read the response
                    while ((line = postReader.readLine()) != null) {
                        jsonString += line;
                    }

                    // Close the readers
                    postReader.close();
                    postInputStream.close();

                    // Send back the downloaded JSON string if success, else server error
                    Message postMessage;
                    if (connection.getResponseCode() == 200)
                        postMessage = Message.obtain(handler, 1, jsonString);
                    else
                        postMessage = Message.obtain(handler, 2, jsonString);

                    handler.sendMessage(postMessage);

                    break;
                case 2:
                    // Load Image from https URI String

                    // Initiate connection and open the InputStream
                    connection = (HttpsURLConnection) meinURL.openConnection();
                    InputStream imageStream = connection.getInputStream();

                    // Decode image
                    Bitmap btMap = BitmapFactory.decodeStream(imageStream);

                    // Send the image to the caller
                    handler.sendMessage(Message.obtain(handler, 1, btMap));

                    // Close stream
                    imageStream.close();
                    break;
                case 3:
                    // Initiate the connection
                    connection = (HttpsURLConnection) meinURL.openConnection();
                    connection.setReadTimeout(10000 /*milliseconds*/);
                    connection.setConnectTimeout(15000 /* milliseconds */);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Start sending the byte [] array;
                    StringBuilder result2 = new StringBuilder();
                    for (Map.Entry<String, Object> entry : objectParams.entrySet()) {
                        if (result2.length() != 0) result2.append('&');
                        result2.append( entry.getKey() + entry.getValue() );
                    }
                    byte[] outputInBytes = result2.toString().getBytes("UTF-8");
                    OutputStream os2 = connection.getOutputStream();
                    os2.write( outputInBytes );

                    // Initiate input stream from the connection
                    InputStream postInputStream2 = connection.getInputStream();

                    // Create buffered reader from the stream reader
                    BufferedReader postReader2 = new BufferedReader(new InputStreamReader(postInputStream2));

                    // Read the response
                    String jsonString2 = "";
                    while ((line = postReader2.readLine()) != null) {
                        jsonString2 += line;
                    }

                    // Close the readers
                    postReader2.close();
                    postInputStream2.close();

                    // Send back the downloaded JSON string if success, else server error
                    Message postMessage2;
                    if (connection.getResponseCode() == 200)
                        postMessage2 = Message.obtain(handler, 1, jsonString2);
                    else
                        postMessage2 = Message.obtain(handler, 2, jsonString2);

                    handler.sendMessage(postMessage2);
                    break;
            }

        } catch (MalformedURLException e) {
            handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
        } catch (IOException e) {
            handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // finish this task and let the queue start the next task
        HttpsTaskQueue.getInstance().finish(this);
    }
}
