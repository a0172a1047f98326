/*
 * Streams an HTTP GET response into a file, checking the status and content type before anything
 * is written. Progress goes out through the Listener, which can also stop the transfer. The file
 * is removed unless the final progress call accepts the whole download.
 */
package com.ixlerel.dev484806.app739344;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
public class FileFetcher {

	public interface Listener {
		void setTotal(long total);

		/** Called after each chunk and at the end. Returns true to cancel the fetch. */
		boolean onProgress(long progressBytes);

		/** Bytes between two onProgress calls. */
		int getChunkSize();
	}

	/**
	 * Throws IOException when the answer is not 200 OK, when its MIME type is one of the
	 * unacceptable ones, or when the transfer fails. A failed or cancelled fetch leaves no file.
	 */
	public static void fetch(String fromUri, File destFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			// getResponseCode() sends the request, so the Accept header has to be set before it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			// the type may carry parameters, e.g. "text/html; charset=utf-8"
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null &&
					unacceptableMimeTypes.contains(mimeType.split(";")[0].trim()))
				throw new IOException("Unacceptable MIME type: " + mimeType);

			// getContentLength() gives -1 when the length is unknown, and that -1 is passed on.
			listener.setTotal(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destFile);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// The chunk size is asked for again on every read; e.g. with 65536 and full
					// 8192-byte reads, every eighth read reports.
					if (progress - reported >= listener.getChunkSize()) {
						reported = progress;
						if (listener.onProgress(progress))
							return;
					}
				}
				// The final call comes even if the last chunk was just reported, and returning
				// true here still deletes the file.
				complete = !listener.onProgress(progress);
			} finally {
				out.close();
				if (!complete)
					destFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
