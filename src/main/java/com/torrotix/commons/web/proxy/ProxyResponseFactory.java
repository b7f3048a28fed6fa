/*
 * Builds ProxyResponse objects from a live HttpClient response or from a cache file, and writes a
 * response to a file. The file is a Java object stream holding an int status code, a UTF reason
 * phrase, a serialized header list and then the body bytes. fromFile, toFile and
 * FileWritingProxyResponse all use this layout. Reading a file sets its modification time to the
 * current time when it is opened and again when its body is closed.
 */
package com.torrotix.commons.web.proxy;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;

class ProxyResponseFactory {
    public ProxyResponseFactory() {
    }

    public ProxyResponse fromCloseableHttpResponse(CloseableHttpResponse proxyHttpResponse)
    throws IOException {
        ProxyResponse proxyResponse = new ProxyResponse();
        
        StatusLine statusLine = proxyHttpResponse.getStatusLine();
        HttpEntity responseEntity = proxyHttpResponse.getEntity();

        proxyResponse.setStatusCode(statusLine.getStatusCode());
        proxyResponse.setStatusReason(statusLine.getReasonPhrase());

        List<ProxyResponseHeader> headers = new ArrayList<ProxyResponseHeader>();

        for (Header header : proxyHttpResponse.getAllHeaders()) {
            String headerName = header.getName();
            String headerValue = header.getValue();
            headers.add(new ProxyResponseHeader(headerName, headerValue));
        }
        proxyResponse.setHeaders(headers);

        if (responseEntity != null) {
            // The entity stream is the connection's live content; a response without an entity
            // leaves the body null.
            proxyResponse.setEntity(responseEntity.getContent());
        }
        
        return proxyResponse;
    }
    
    public ProxyResponse fromFile(final File file)
    throws IOException {
        // Sets the file's own timestamp, not the Last-Modified header, to the current time on each
        // read.
        file.setLastModified(System.currentTimeMillis());
        FileInputStream fis = new FileInputStream(file);
        // A file that cannot be read closes its stream before the failure is thrown.
        try {
            ObjectInputStream dis = new ObjectInputStream(fis);
            ProxyResponse result = new ProxyResponse();
            result.setStatusCode(dis.readInt());
            result.setStatusReason(dis.readUTF());
            try {
                @SuppressWarnings("unchecked")
                List<ProxyResponseHeader> headers = (List<ProxyResponseHeader>) dis.readObject();
                result.setHeaders(headers);
            }
            catch (ClassNotFoundException cnfe) {
                IO.closeNoThrow(dis);
                // A missing header class is rethrown as an IOException that keeps the cause; the
                // outer catch then also closes the file stream.
                IOException wrapped = (IOException) new IOException(cnfe.toString()).initCause(cnfe);
                throw wrapped;
            }
            // The rest of the object stream is the body; the returned stream owns the file handle,
            // so the caller must close the response.
            result.setEntity(new FilterInputStream(dis) {
                @Override
                public void close() throws IOException {
                    file.setLastModified(System.currentTimeMillis());
                    super.close();
                }
            });
            return result;
        }
        catch (IOException e) {
            IO.closeNoThrow(fis);
            throw e;
        }
    }
    
    public void toFile(ProxyResponse proxyResponse, File file) 
    throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream dos = new ObjectOutputStream(fos);

        try {
            dos.writeInt(proxyResponse.getStatusCode());
            dos.writeUTF(proxyResponse.getStatusReason());
            dos.writeObject(proxyResponse.getHeaders());
            // The body follows the header in the same object stream, matching what fromFile reads
            // back.
            IO.copy(proxyResponse.getEntity(), dos);
        }
        finally {
            // The source response is closed first, releasing any lock grant; the file stream is
            // closed even if that close fails.
            try {
                proxyResponse.close();
            }
            finally {
                dos.close();
            }
        }
    }
}
