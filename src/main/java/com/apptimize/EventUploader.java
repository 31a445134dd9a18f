/*
 * Declares an event uploader: building a payload with a connection listener, sending JSON requests
 * over an HttpURLConnection, and open, write, flush and close steps for request data.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface EventUploader
{
    public void upload(AbstractBuilder<?, ?> payloadBuilder, ConnectionListener urlConnectionListener);
    public void sendEvents(List<JSONObject> requests, HttpURLConnection connection);
    public void write(String requestData);
    public void flush();
    public void close();
    public boolean isOpen();
    public void open();
}
