/*
 * Lets page script send a raw payload over a plain TCP socket and get the reply back
 * asynchronously. Each request runs on its own thread, which connects directly, or through an HTTP
 * CONNECT tunnel when the JVM proxy properties are set. It then writes the SyncCodec-encoded
 * request, reads until the peer closes and decodes the bytes. Success or the exception text goes
 * back through the inherited callback under the caller's token.
 */
package com.drarivik.browser.webui_interface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.sync.SyncCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

public class HttpJavaInterface extends BaseWebViewInterface implements IKJs2JavaHandler{
    /**
     * Proxy address taken from the http.proxyHost and http.proxyPort system properties.
     */
    static class ProxyConfig {
        private ProxyConfig(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String host;
        public int port;

        /**
         * Returns null when either property is missing or empty, or when the port is not an
         * integer, because the NumberFormatException is swallowed; the caller then connects
         * directly.
         */
        public static ProxyConfig getSystemProxy() {
            ProxyConfig proxy = null;
            try {
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                if (proxyHost != null && proxyPort != null &&
                        !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                    proxy = new ProxyConfig(proxyHost, Integer.valueOf(proxyPort));
                }
            } catch (Exception e) {
            }
            return proxy;
        }
    }

    public HttpJavaInterface(WebView webView) {
        super(webView);
    }

    /**
     * Starts a new thread per request so the blocking connect and read stay off the calling bridge
     * thread.
     */
    @JavascriptInterface
    public void sendRaw(final String token, final String host, final int port, final String data){
        new Thread(new Runnable(){
            @Override
            public void run(){
                _sendRaw(token, host, port, data);
            }
        }).start();
    }

    private void _sendRaw(String token, String host, int port, String data){
        boolean success = false;
        String result = null;
        String error = null;

        Socket socket = null;
        try{
            ProxyConfig proxy = ProxyConfig.getSystemProxy();
            if(proxy == null){
                socket = new Socket(host, port);
            } else {
                socket = new Socket(proxy.host, proxy.port);
                _connectTunnel(socket, host, port);
            }
            // getBytes here uses the platform default charset.
            _write(socket, SyncCodec.encode(data.getBytes()));
            // _read returns only at end of stream, so this waits until the server closes its side;
            // no socket timeout is set.
            result = SyncCodec.decode(_read(socket).toByteArray());
            success = true;
        } catch(Exception exception){
            exception.printStackTrace();
            error = exception.toString();
            result = null;
        } finally {
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On failure result is null and error holds the exception text; on success error is null.
        // Either null reaches the page as the text null.
        _callback("sendRaw", token, success, error, result);
    }

    /**
     * Asks the proxy to open a tunnel to host:port, then reads its reply header one byte at a time
     * up to the blank line, so no bytes past the header are taken before _read wraps the stream. A
     * status line such as "HTTP/1.1 200 Connection established" splits so that parts[1] is "200".
     * Any other code, or a line with fewer than two parts, throws.
     */
    private void _connectTunnel(Socket socket, String host, int port) throws IOException{
        String target = host + ":" + port;
        _write(socket, ("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("ISO-8859-1"));
        InputStream inputStream = socket.getInputStream();
        StringBuilder header = new StringBuilder();
        while(header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")){
            int c = inputStream.read();
            if(c == -1){
                throw new IOException("Proxy closed connection");
            }
            header.append((char)c);
        }
        String status = header.substring(0, header.indexOf("\r\n"));
        String[] parts = status.split(" ");
        if(parts.length < 2 || !parts[1].equals("200")){
            throw new IOException("Proxy CONNECT failed: " + status);
        }
    }

    private static final int BUFFER_SIZE = 1024;
    /**
     * The buffered wrapper is flushed but not closed, because closing it would close the socket's
     * stream.
     */
    private void _write(Socket socket, byte[] b) throws IOException{
        OutputStream outputStream = socket.getOutputStream();
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream);
        bufferedOutput.write(b);
        bufferedOutput.flush();
    }
    /**
     * Collects everything until end of stream in BUFFER_SIZE chunks.
     */
    private ByteArrayOutputStream _read(Socket socket) throws IOException{
        InputStream inputStream = socket.getInputStream();
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[BUFFER_SIZE];
        int length = 0;
        while((length = bufferedInput.read(buff, 0, BUFFER_SIZE)) != -1){
            swapStream.write(buff, 0, length);
        }
        return swapStream;
    }

    /**
     * Only "sendRaw" is handled, and it needs token, host, port and request. If any is missing,
     * the error is printed and no callback is sent. Always returns null.
     */
    @Override
    public String handleJs2Java(Object param, String funcName) {
        if(funcName.equals("sendRaw")){
            try {
                JSONObject jsonObject = (JSONObject)param;
                String token = jsonObject.getString("token");
                String host = jsonObject.getString("host");
                int port = jsonObject.getInt("port");
                String request = jsonObject.getString("request");
                sendRaw(token, host, port, request);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
