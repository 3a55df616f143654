/*
 * Downloads a URL's whole response body into memory and returns it decoded as UTF-8, in one
 * blocking static call.
 */
package com.example.admin.createapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Main2Activity
{
    public static String Get(String url)
    {
        try
        {
            HttpURLConnection httpconnect = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are 5000 ms; a timeout is an IOException and so lands in the catch
            // below.
            httpconnect.setReadTimeout(5000);
            httpconnect.setConnectTimeout(5000);
            InputStream input = httpconnect.getInputStream();
            ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1)
            {
                byteoutput.write(buffer, 0, len);
            }
            input.close();
            return byteoutput.toString("UTF-8");
        } catch (IOException e)
        {
            e.printStackTrace();
            // Any failure, an HTTP error status included, gives the same empty string that an
            // empty body would.
            return "";
        }
    }
}
