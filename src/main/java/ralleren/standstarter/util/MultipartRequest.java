/*
 * Builds a multipart/form-data POST body in memory. The body has a text part for each param, then
 * a part holding each file's bytes, then the closing boundary, all using one boundary made from
 * the creation time. The reply's body is decoded with the charset its headers name and passed to
 * the listener on delivery.
 */
package ralleren.standstarter.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Posts its params and files as multipart form data and hands the reply's body to its listener.
 */
public class MultipartRequest extends Request<String> {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Response.Listener<String> listener;
    private final Map<String, File> files;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    /**
     * The boundary is based on the clock; it must not occur inside any param value or file, or the
     * receiver would split the body there.
     */
    private final String boundary = "----StandStarter" + System.currentTimeMillis();

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            Map<String, File> files, Map<String, String> params, Map<String, String> headers) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.files = files;
        this.params = params;
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each part is a dashed boundary line, a Content-Disposition naming the param, a
                // blank line, then the value and CRLF.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                        + param.getValue() + "\r\n");
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                // File parts are labelled text/plain and carry the file's own name. The file is
                // copied in 4096-byte chunks, so the whole file ends up in the body array.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().getName() + "\"\r\nContent-Type: text/plain\r\n\r\n");
                try (FileInputStream in = new FileInputStream(file.getValue())) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                }
                write(body, "\r\n");
            }
            // The closing boundary ends with two extra dashes, which mark the end of the body.
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(UTF8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the Content-Type header; Volley's parseCharset falls back to
        // ISO-8859-1 when none is named.
        return Response.success(new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers))),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
