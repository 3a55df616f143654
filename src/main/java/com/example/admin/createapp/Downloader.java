/*
 * Downloads one URL over HTTP on a background thread, buffers the whole body in memory, then
 * writes it to a file path and reports start, progress, failure and success to one registered
 * listener. The worker never calls the listener directly: it posts numbered messages to a Handler,
 * so callbacks run on the Looper thread that created the Downloader. Being a lazily created
 * singleton, every caller shares one listener and one current download, so setListener should come
 * before start.
 */
package com.example.admin.createapp;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader
{
    /**
     * Read by the handler for every message, so replacing it during a download redirects the
     * remaining callbacks.
     */
    DownListener listener;
    /**
     * Holds only the most recent download; stop() flags this one alone.
     */
    DownThread downThread;
    Thread thread;
    static Downloader downloader;

    public void setListener(DownListener listener)
    {
        this.listener = listener;
    }

    public DownListener getListener()
    {
        return listener;
    }

    public void start(String url,String path)
    {
       downThread=new DownThread(url,path);
       thread=new Thread(downThread);
       thread.start();
    }

    /**
     * Cooperative cancel: the worker checks the flag before each chunk and returns without writing
     * the file or sending any message, so the listener hears nothing further.
     */
    public void stop()
    {
        downThread.isDown=false;
    }

    private Downloader()
    {


    }

    /**
     * Lazy creation without locking; the first call also fixes, through the handler field
     * initializer, which thread's Looper receives the callbacks.
     */
    public static Downloader getInstance()
    {
        if (downloader == null)
        {
            downloader = new Downloader();
        }
        return downloader;
    }

    public interface DownListener
    {
        public void onProgress(int progress);

        public void onFailed(String reason);

        public void onSuccess();

        public void onStartDown();
    }

    class DownThread implements Runnable
    {
        String url,path;
        /**
         * volatile so the flag written by the thread calling stop() is seen by the worker loop.
         */
        volatile boolean isDown=true;
        public DownThread(String url,String path)
        {
            this.url=url;
            this.path=path;
        }
         public void run()
         {
             try
             {
                 HttpURLConnection    httpconnect = (HttpURLConnection) new URL(url).openConnection();
                 httpconnect.setDoInput(true);
                 httpconnect.setRequestMethod("GET");
                 httpconnect.setRequestProperty("connect", "keep-live");
                 httpconnect.setReadTimeout(5000);
                 httpconnect.setConnectTimeout(5000);
                 InputStream input = httpconnect.getInputStream();
                 if (httpconnect.getResponseCode() == 200)
                 {
                     ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
                     byte[] buffer = new byte[1024];
                     int len;
                     // A missing header gives null here, which parseLong rejects with
                     // NumberFormatException; the catch below turns that into a failure message.
                     long filesize = Long.parseLong(httpconnect.getHeaderField("Content-Length"));
                     handler.sendEmptyMessage(0);
                     while ((len = input.read(buffer)) != -1)
                     {
                         if(!isDown)
                         {
                             return;
                         }
                         byteoutput.write(buffer, 0, len);
                         // Percent is bytes read so far over the declared length, for example 1024
                         // of 4096 bytes gives 0.25 * 100 = 25.
                         handler.sendMessage(handler.obtainMessage(1, (int) (((float) byteoutput.size() / filesize) * 100)));
                     }
                     // The file is written only after the full body is read, so a cancelled or
                     // failed download writes nothing to the path.
                     FileOutputStream fo = new FileOutputStream(path);
                     fo.write(byteoutput.toByteArray());
                     fo.close();
                     Thread.sleep(1000);
                     handler.sendMessage(handler.obtainMessage(3, "success"));
                 }
                 else
                 {
                     handler.sendMessage(handler.obtainMessage(2, "链接失败"));
                 }
             }
             catch (IOException | NumberFormatException e)
             {
                 handler.sendMessage(handler.obtainMessage(2, e.toString()));
                 e.printStackTrace();
             } catch (InterruptedException e)
             {
                 // An interrupted sleep sends no message, so the listener gets neither success nor
                 // failure.
                 e.printStackTrace();
             }
         }

        }

    /**
     * Codes are 0 start, 1 progress with an Integer percent in obj, 3 success; every other code,
     * including 2, is a failure whose obj is shown as text.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 0)
            {
                listener.onStartDown();
            } else if (msg.what == 1)
            {
                listener.onProgress((Integer) msg.obj);
            } else if (msg.what == 3)
            {
                listener.onSuccess();
            } else
            {
                listener.onFailed(msg.obj.toString());
            }
        }
    };
}
