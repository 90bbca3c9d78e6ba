/*
 * Stand-in for the app's backend (not served; it can't be had here): the link preview a chat shows for a URL.
 * It fetches the page and reads its Open Graph tags (og:title, og:image, og:description, og:url), the page's
 * <title> standing in for a missing og:title; a page that can't be fetched is refused.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LinksApi {

    private static final int MAX_PAGE = 256 * 1024;
    private static final Pattern META = Pattern.compile(
            "<meta\\s+[^>]*property\\s*=\\s*\"og:(title|image|description|url)\"[^>]*content\\s*=\\s*\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private LinksApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/rce-app/urlMsg/analysis", false, LinksApi::analysis);
    }

    /** {url}: io.rong.imkit.model.OgUrlParserInfo {ogTitle, ogImage, ogUrl, ogDescription} of the page. */
    private static JsonElement analysis(Call call) {
        String url = call.bodyString("url");
        if (url == null || !url.matches("(?i)https?://.+")) {
            throw ApiError.invalidParameter();
        }
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            throw new ApiError(10404, "链接无法解析");
        }
        JsonObject info = new JsonObject();
        info.addProperty("ogUrl", url);
        Matcher m = META.matcher(page);
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            info.addProperty("og" + Character.toUpperCase(name.charAt(0)) + name.substring(1), m.group(2));
        }
        Matcher title = TITLE.matcher(page);
        if (!info.has("ogTitle") && title.find()) {
            info.addProperty("ogTitle", title.group(1).trim());
        }
        return info;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < MAX_PAGE && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
