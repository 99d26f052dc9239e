// Stand-in for the mars utility library's downloader. downLoadFile blocks, so callers run it on
// a worker thread (MThreadManager). It reports to the handler: msg.what 0..100 as the progress
// (by Content-Length; 100 only at the end when the length is unknown), then 200 with obj = the
// File; -1 when the file cannot be written, -2 when the download breaks off (or the server
// answers with an error status), -3 when the server cannot be reached. A failed file is deleted.
package com.mars.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MNetWorkUtil {
	private static MNetWorkUtil instance;

	public static synchronized MNetWorkUtil getInstant() {
		if (instance == null) {
			instance = new MNetWorkUtil();
		}
		return instance;
	}

	public void downLoadFile(String url, Handler handler, String path, String tag) {
		HttpURLConnection conn;
		int status;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			status = conn.getResponseCode();
		} catch (IOException | RuntimeException e) {
			handler.sendEmptyMessage(-3);
			return;
		}
		try {
			if (status < 200 || status >= 300) {
				handler.sendEmptyMessage(-2);
				return;
			}
			File file = new File(path);
			OutputStream out;
			try {
				File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				out = new FileOutputStream(file);
			} catch (IOException e) {
				handler.sendEmptyMessage(-1);
				return;
			}
			long total = conn.getContentLength();
			long done = 0;
			int shown = -1;
			int result = 0;
			try {
				InputStream in = conn.getInputStream();
				try {
					byte[] buf = new byte[8192];
					int n;
					while (true) {
						try {
							n = in.read(buf);
						} catch (IOException e) {
							result = -2;
							break;
						}
						if (n < 0) {
							break;
						}
						try {
							out.write(buf, 0, n);
						} catch (IOException e) {
							result = -1;
							break;
						}
						done += n;
						int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
						if (percent != shown && (total > 0 || shown < 0)) {
							shown = percent;
							handler.sendEmptyMessage(percent);
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				result = -2;
			}
			try {
				out.close();
			} catch (IOException e) {
				if (result == 0) {
					result = -1;
				}
			}
			if (result == 0 && total > 0 && done < total) {
				result = -2;
			}
			if (result != 0) {
				file.delete();
				handler.sendEmptyMessage(result);
				return;
			}
			if (shown != 100) {
				handler.sendEmptyMessage(100);
			}
			handler.sendMessage(handler.obtainMessage(200, file));
		} finally {
			conn.disconnect();
		}
	}
}
