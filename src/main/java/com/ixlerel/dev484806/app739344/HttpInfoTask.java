/*
 * Fetches a stream server's status page on a worker thread and turns its HTML into StreamMetadata.
 * The page address reuses the stream URL's scheme, host and port with the path replaced. The body
 * is read whole and decoded as UTF-8, and any IOException along the way gives null.
 */
package com.ixlerel.dev484806.app739344;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast-style status page (/7.html) of a live stream's host. Such servers answer
 * that page only to a browser, hence the User-Agent. A page that cannot be read or parsed gives
 * null.
 */
public class HttpInfoTask extends MetadataTask<String> {

    public HttpInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            URL streamUrl = new URL(streamUrls[0]);
            // getPort() is -1 when the stream URL names no port, and a URL built with -1 uses the
            // scheme's default port; a stream on port 8000 gets its page from port 8000.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            try {
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36");
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return StreamMetadata.fromHtml(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
