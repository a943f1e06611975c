/*
 * Opens the URL that RestAPIUtil.resolve returns with a default request and gives back the body as
 * text. Any status other than 200 throws IOException with the code and the url as passed in. The
 * finally block disconnects the connection on every path.
 */
package com.garlerix.driver.ui.util;

import com.garlerix.shared.api.util.RestAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET of a JSON document (the Directions request), sent where RestAPIUtil.resolve points.
 */
public class JSONParser {

    public String getJSONFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RestAPIUtil.resolve(url)).openConnection();
        try {
            // getResponseCode sends the request and waits for the status line; the body is read
            // only after a 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a line feed back, so a body without a final one gains a trailing
                // line feed.
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }
}
