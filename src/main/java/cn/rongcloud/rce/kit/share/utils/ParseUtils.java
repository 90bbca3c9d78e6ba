/*
 * getLinkData runs META over the whole page, reads each tag's attributes with ATTRIBUTE, and keeps
 * the first non-empty value for each of the four keys. The title element is searched only when no
 * og:title was found. decode turns markup and entities in a value into trimmed plain text, and
 * resolve makes the image address absolute.
 */
package cn.rongcloud.rce.kit.share.utils;

import android.text.Html;
import android.text.TextUtils;

import cn.rongcloud.rce.kit.share.model.Link;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a link preview out of a page's HTML: the Open Graph title, description and image
 * (og:title, og:description, og:image), falling back to the page's title element and its
 * description meta tag. A relative image address is resolved against the page's address.
 */
public class ParseUtils {

    /**
     * Matches one whole meta tag; whitespace must follow "meta", so a bare <meta> is skipped.
     */
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name, group 3 a double-quoted value and group 4 a single-quoted
     * one; unquoted values do not match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile(
            "<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private ParseUtils() {
    }

    public static Link getLinkData(URL url, String html) {
        String ogTitle = null;
        String ogDescription = null;
        String ogImage = null;
        String description = null;
        // Null html is scanned as an empty string, giving a Link that carries only the url.
        Matcher meta = META.matcher(html == null ? "" : html);
        while (meta.find()) {
            String key = null;
            String content = null;
            Matcher attribute = ATTRIBUTE.matcher(meta.group());
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase();
                String value = attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                // Both property (Open Graph) and name (plain meta) supply the key; if one tag has
                // both, the later attribute wins.
                if ("property".equals(name) || "name".equals(name)) {
                    key = value.toLowerCase();
                } else if ("content".equals(name)) {
                    content = decode(value);
                }
            }
            // Tags without a key or with empty content, such as <meta charset="utf-8">, are
            // skipped.
            if (key == null || TextUtils.isEmpty(content)) {
                continue;
            }
            // Only the first occurrence of each key counts, and later duplicates are ignored.
            if ("og:title".equals(key) && ogTitle == null) {
                ogTitle = content;
            } else if ("og:description".equals(key) && ogDescription == null) {
                ogDescription = content;
            } else if ("og:image".equals(key) && ogImage == null) {
                ogImage = content;
            } else if ("description".equals(key) && description == null) {
                description = content;
            }
        }
        String title = ogTitle;
        if (title == null && html != null) {
            Matcher titleMatcher = TITLE.matcher(html);
            if (titleMatcher.find()) {
                title = decode(titleMatcher.group(1));
            }
        }
        return new Link(url == null ? null : url.toString(), title,
                ogDescription != null ? ogDescription : description, resolve(url, ogImage));
    }

    private static String decode(String text) {
        // Entities become characters and tags are dropped, so "&amp;" gives "&". A result that is
        // empty after trimming becomes null and is treated as missing.
        String decoded = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return decoded.isEmpty() ? null : decoded;
    }

    private static String resolve(URL base, String address) {
        if (address == null || base == null) {
            return address;
        }
        try {
            return new URL(base, address).toString();
        } catch (MalformedURLException e) {
            return address;
        }
    }
}
