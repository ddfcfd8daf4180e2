// Stand-in for the app's server, which cannot be had: one request as the app sent it. Query,
// url-encoded body and multipart body (fields and files) are merged into one param map.
package server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {
    /** One uploaded file: the part's filename and its bytes. */
    public record Upload(String filename, byte[] bytes) {}

    public final String method;
    /** Script name, e.g. "user.php"; "" for a request to the base url itself. */
    public final String script;
    /** The `type` param, "" when absent. */
    public final String type;
    public final Map<String, String> params;
    /** Multipart file parts by field name. */
    public final Map<String, Upload> files;

    public Req(String method, String script, Map<String, String> params, Map<String, Upload> files) {
        this.method = method;
        this.script = script;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        this.files = Collections.unmodifiableMap(new LinkedHashMap<>(files));
        this.type = params.getOrDefault("type", "");
    }

    /** "script/type", e.g. "user.php/reg". */
    public String route() {
        return script + "/" + type;
    }

    /** The param, or null when absent. */
    public String get(String name) {
        return params.get(name);
    }

    /** The param, or def when absent or empty. */
    public String get(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The slice of list that start and limit ask for (limit absent or 0: the rest). */
    public <T> List<T> page(List<T> list) {
        int start = Math.max(0, Math.min(list.size(), getInt("start", 0)));
        int limit = getInt("limit", 0);
        int end = limit <= 0 ? list.size() : Math.min(list.size(), start + limit);
        return list.subList(start, end);
    }

    /** True when the param is there and not empty. */
    public boolean has(String name) {
        String v = params.get(name);
        return v != null && !v.isEmpty();
    }

    @Override
    public String toString() {
        return method + " " + route() + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet());
    }

    // ---- parsing ----

    /** Adds the pairs of a query string or url-encoded body to params (later ones win). */
    static void parseUrlEncoded(String s, Map<String, String> params) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Parses a multipart/form-data body: text parts go to params, parts with a filename to files. */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> params, Map<String, Upload> files) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing boundary
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            readPart(Arrays.copyOfRange(body, start, Math.max(start, end)), params, files);
            pos = next;
        }
    }

    private static void readPart(byte[] part, Map<String, String> params, Map<String, Upload> files) {
        int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int bodyStart = headerEnd + 4;
        if (headerEnd < 0) {
            headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            bodyStart = headerEnd + 2;
        }
        if (headerEnd < 0) return;
        String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            name = attr(line, "name");
            filename = attr(line, "filename");
        }
        if (name == null) return;
        byte[] data = Arrays.copyOfRange(part, bodyStart, part.length);
        if (filename != null) files.put(name, new Upload(filename, data));
        else params.put(name, new String(data, StandardCharsets.UTF_8));
    }

    /** The value of attr="..." in a Content-Disposition line (not matching e.g. name inside filename). */
    private static String attr(String line, String attr) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(attr + "=")) return p.substring(attr.length() + 1).trim().replace("\"", "");
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
