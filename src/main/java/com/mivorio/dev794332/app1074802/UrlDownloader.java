package com.mivorio.dev794332.app1074802;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Fetches a URL into a file over HTTP, reporting its progress to a listener that can stop it
public final class UrlDownloader {

	public interface ProgressListener {
		// Bytes between two progress reports
		int getProgressInterval();
		// The length the server announced, -1 when it gave none
		void setTotalBytes(long totalBytes);
		// Gets the bytes read so far; returns true to stop the download
		boolean onProgress(long bytesRead);
	}

	private UrlDownloader() {
	}

	/**
	 * Returns true when the whole file was written, false when the listener stopped it. A non-2xx
	 * answer or a Content-Type among the unacceptable MIME types throws an IOException. A stopped or
	 * failed download leaves no file behind.
	 */
	public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[16 * 1024];
				long bytesRead = 0;
				long nextReport = listener.getProgressInterval();
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					bytesRead += count;
					if (bytesRead >= nextReport) {
						if (listener.onProgress(bytesRead)) {
							return false;
						}
						nextReport = bytesRead + listener.getProgressInterval();
					}
				}
				complete = true;
			} finally {
				if (!complete) {
					toFile.delete();
				}
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

}
