/*
 * Stand-in for the Volley fork that the app imports: POSTs its string params and files as
 * multipart/form-data, answering as StringRequest does.
 */
package com.android.volley.request;

import com.android.volley.Response;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleMultiPartRequest extends StringRequest {
    private final String boundary = "volley" + System.nanoTime();
    private final Map<String, String> stringParams = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void addStringParam(String name, String value) {
        stringParams.put(name, value);
    }

    public void addFile(String name, String filePath) {
        files.put(name, filePath);
    }

    @Override
    protected String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        for (Map.Entry<String, String> param : stringParams.entrySet()) {
            writePart(out, param.getKey(), "", param.getValue().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            File source = new File(file.getValue());
            writePart(out, file.getKey(), "; filename=\"" + source.getName() + "\"\r\nContent-Type: application/octet-stream",
                    Files.readAllBytes(source.toPath()));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private void writePart(OutputStream out, String name, String headers, byte[] data) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + headers + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
