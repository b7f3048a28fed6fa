/*
 * Wraps a live proxy response so that its body is copied to a file as the caller reads it. The
 * constructor writes the status code, reason and header list to the file as a Java object stream,
 * in the layout ProxyResponseFactory.fromFile reads. It then exposes a tee stream as the entity,
 * so the file holds the full body only once the entity has been read to its end.
 */
package com.torrotix.commons.web.proxy;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.io.input.TeeInputStream;

public class FileWritingProxyResponse extends ProxyResponse {
	ProxyResponse response;
	File file = null;
	ObjectOutputStream tmpOut = null;
	public FileWritingProxyResponse(ProxyResponse response, File file) throws IOException {
		// If anything fails before the constructor finishes, the file's output stream is closed;
		// the wrapped response is left open.
		boolean cleanup = true;
		try {
			int statusCode = response.getStatusCode();
			String statusReason = response.getStatusReason();
			List<ProxyResponseHeader> headers = response.getHeaders();
			InputStream entity = response.getEntity();
			this.response = response;
			this.file = file;
			FileOutputStream fos = new FileOutputStream(file);
			tmpOut = new ObjectOutputStream(fos);
			tmpOut.writeInt(statusCode);
			tmpOut.writeUTF(statusReason);
			tmpOut.writeObject(headers);
			setHeaders(headers);
			setStatusCode(statusCode);
			setStatusReason(statusReason);
			TeeInputStream teeEntity = new TeeInputStream(entity, tmpOut);
			setEntity(teeEntity);
			cleanup = false;
		} finally {
			if (cleanup) {
				IO.closeNoThrow(tmpOut);
			}
		}
	}
	public File getFile() {
		return file;
	}
	@Override
	public void close() throws IOException {
		// Closing order is the tee entity, then the file stream (which flushes the copied body),
		// then the wrapped response.
		super.close();
		tmpOut.close();
		response.close();
	}
}
