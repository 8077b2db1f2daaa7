/*
 * Starts a test web server and posts CSV files to /upload as hand-built multipart bodies. The JSON
 * reply must name the saved file under workspace/upload and give the header titles and the
 * requested number of sample rows. Without fileEncoding the upload is read as GBK, and without
 * sampleSize up to 20 rows come back. A missing file part and an unknown encoding give error
 * replies, and neither leaves a file open. The last case checks that an uploaded file with a
 * header script cannot be run by importDataFile.
 */
package com.gd.magic.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import com.gd.web.servlet.WebTestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** GeneralImporter.upload: a multipart POST of a CSV file to the upload handle answers its titles and sample rows */
public class GeneralImporterUploadTest {

	/**
	 * fields holds name and value pairs, so it must have an even length. The file part is always
	 * named dataFile with the file name data.csv, and a null csv sends only the form fields.
	 */
	static String post(WebTestServer web, String[] fields, byte[] csv) throws Exception {
		String boundary = "----webtest";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (csv != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"dataFile\"; filename=\"data.csv\"\r\n"
					+ "Content-Type: text/csv\r\n\r\n").getBytes("UTF-8"));
			body.write(csv);
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with two dashes, which marks the end of the body.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = web.open("/upload", null);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.getOutputStream().write(body.toByteArray());
		return WebTestServer.body(conn);
	}

	@Test
	public void uploadCsv() throws Exception {
		WebTestServer web = new WebTestServer().start();
		try {
			String csv = "code,name\n1,张三\n2,李四\n3,王五\n";
			String reply = post(web, new String[] { "sampleSize", "2", "fileEncoding", "UTF-8" }, csv.getBytes("UTF-8"));
			// The first group captures the saved path and the second group captures the rest of
			// the object.
			Matcher m = Pattern.compile("\\{\"serverFileName\":\"(.*?)\",(.*)\\}").matcher(reply);
			assertTrue(reply, m.matches());
			assertEquals("\"titles\":[\"code\",\"name\"],\"samples\":[[\"1\",\"张三\"],[\"2\",\"李四\"]]", m.group(2));
			File saved = new File(m.group(1));
			// The canonical form resolves any relative parts or links, so the folder compares
			// equal to the one under the server's home.
			assertEquals(new File(web.home, "workspace/upload"), saved.getParentFile().getCanonicalFile());
			assertEquals(csv, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
			saved.delete();

			// GBK without fileEncoding, 20 sample rows without sampleSize
			reply = post(web, new String[0], csv.getBytes("GBK"));
			assertTrue(reply, reply.endsWith("\"samples\":[[\"1\",\"张三\"],[\"2\",\"李四\"],[\"3\",\"王五\"]]}"));
			// The first 19 characters are {"serverFileName":", and the name ends at the first ",",
			// so this slice is the saved path.
			new File(reply.substring(19, reply.indexOf("\",\""))).delete();

			assertEquals("{error:\"没有上传数据\"}", post(web, new String[] { "sampleSize", "2" }, null));
			// An unknown encoding name comes back as the error text itself.
			assertEquals("{error:\"nope\"}", post(web, new String[] { "fileEncoding", "nope" }, csv.getBytes("UTF-8")));
			assertFalse(GeneralImporterTest.holdsOpen(new File(web.home, "workspace/upload")));

			// the header script of an uploaded file is not run
			reply = post(web, new String[0], "<header>\n</header>\n".getBytes("UTF-8"));
			String name = new File(reply.substring(19, reply.indexOf("\",\""))).getName();
			try {
				// importDataFile does not find the uploaded file under the name upload/ plus its
				// file name, so its header script is never run.
				MagicFactory.getService(GeneralImporter.class).importDataFile("upload/" + name);
				fail();
			} catch (MagicException e) {
				assertEquals("没有发现文件upload/" + name, e.getMessage());
			}
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			web.stop();
		}
	}
}
