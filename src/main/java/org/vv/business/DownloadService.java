package org.vv.business;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件; runs on the caller's thread.
 */
public class DownloadService {

	public interface DownloadProcessCallBack {
		/**
		 * @param process  percent done, 0 to 100; 100 is reported once, when the file is complete
		 * @param duration milliseconds since the download began
		 */
		void updateProcess(int process, long duration);

		void error();
	}

	/**
	 * Writes the body of a GET on url into dir/fileName. A failed connection, a status other than
	 * 200 or an I/O error removes the partial file and calls error().
	 */
	public void downloadFileByRandomAccess(String url, File dir, String fileName,
			DownloadProcessCallBack callBack) {
		long start = System.currentTimeMillis();
		File file = new File(dir, fileName);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 status returns before the file is opened, so no file is created or
			// truncated.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				callBack.error();
				return;
			}
			// Is -1 when the length is unknown, and then every report before the final 100 is 0.
			long length = connection.getContentLength();
			try (InputStream in = connection.getInputStream();
					RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				// Truncates any older, longer file so no stale tail stays after the new bytes.
				out.setLength(0);
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// Capped at 99 so that 100 comes only after the loop; 4096 of 8192 bytes gives
					// 50. The long product cannot overflow int.
					int process = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
					// Reports only when the percent changes, so there are at most 101 calls
					// however many reads there are.
					if (process != last) {
						last = process;
						callBack.updateProcess(process, System.currentTimeMillis() - start);
					}
				}
			}
			callBack.updateProcess(100, System.currentTimeMillis() - start);
		} catch (IOException e) {
			file.delete();
			callBack.error();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
