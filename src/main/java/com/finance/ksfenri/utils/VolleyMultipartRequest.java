/*
 * Builds a multipart body by hand. getBody asks getByteData, which subclasses override, for named
 * file parts and writes each with its headers and bytes after a boundary line, then a closing
 * boundary. getBodyContentType advertises the same boundary, and the untouched NetworkResponse
 * goes to the listener.
 */
package com.finance.ksfenri.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data POST of the file parts from getByteData(). The raw response goes to the
 * listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed per request from the creation time and shared by the content type and every part of
     * the body.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /** The file parts, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // With this default no parts are written and the body is only the closing boundary.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, DataPart> data = getByteData();
        // Only these file parts go into the body; values from getParams are not written.
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                // Key "file", name "a.jpg" and type "image/jpeg" give a boundary line, a
                // Content-Disposition line with both names, a Content-Type line, a blank line,
                // then the bytes. A null type drops the Content-Type line, and null content leaves
                // the part empty.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.fileName + "\"\r\n"
                        + (part.type != null ? "Content-Type: " + part.type + "\r\n" : "") + "\r\n");
                if (part.content != null) {
                    body.write(part.content, 0, part.content.length);
                }
                write(body, "\r\n");
            }
        }
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Every response that reaches here is a success whatever its body; the cache entry comes
        // from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
