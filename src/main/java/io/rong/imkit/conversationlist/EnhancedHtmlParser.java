/*
 * Turns text that contains font color tags into a SpannableStringBuilder. Each tag's inner text is
 * colored with a ForegroundColorSpan, and the tag markup is removed. Text between the tags is
 * copied as it is, so any other tags stay visible as literal text. parseHtmlToSpannable accepts
 * any color value Color.parseColor understands, and its content may span lines. parseSimpleHtml
 * matches only six-digit hex colors within a single line.
 */
package io.rong.imkit.conversationlist;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnhancedHtmlParser {

    public static SpannableStringBuilder parseHtmlToSpannable(String html) {
        if (html == null || html.isEmpty()) {
            return new SpannableStringBuilder();
        }

        System.out.println("原始HTML: " + html);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Group 1 is the optional opening quote, group 2 the color, group 3 the optional closing
        // quote and group 4 the content. For example, <font color="#FF0000">Hi</font> gives
        // "#FF0000" and "Hi". The lazy match with DOTALL ends each span at the first </font>, even
        // across line breaks.
        String pattern = "<font\\s+color=([\"']?)([^\"'>]+)([\"']?)>(.*?)</font>";
        Pattern fontPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = fontPattern.matcher(html);

        int lastEnd = 0;
        boolean found = false;

        while (matcher.find()) {
            found = true;
            System.out.println("原始HTML找到匹配 - 开始: " + matcher.start() + ", 结束: " + matcher.end());

            // 获取普通文本部分
            if (matcher.start() > lastEnd) {
                String plainText = html.substring(lastEnd, matcher.start());
                System.out.println("原始HTML普通文本: '" + plainText + "'");
                builder.append(plainText);
            }

            // 获取颜色值
            String colorValue = matcher.group(2).trim();
            String content = matcher.group(4);

            System.out.println("原始HTML颜色值: '" + colorValue + "', 内容: '" + content + "'");

            // 处理颜色值，确保有#前缀
            String color = processColorValue(colorValue);
            System.out.println("原始HTML处理后的颜色: '" + color + "'");

            int start = builder.length();
            // The inner content is appended raw, so nested tags inside it are kept as literal
            // text.
            builder.append(content);
            int end = builder.length();

            // When the color fails to parse, the content stays in the builder without a color, and
            // parsing continues with the next tag.
            try {
                int colorInt = Color.parseColor(color);
                ForegroundColorSpan span = new ForegroundColorSpan(colorInt);
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                System.out.println("原始HTML成功设置颜色 span");
            } catch (Exception e) {
                System.err.println("原始HTML颜色解析失败: " + e.getMessage());
            }

            // lastEnd moves past the closing tag, so the next gap or the trailing text starts
            // after it.
            lastEnd = matcher.end();
        }

        // 添加剩余的普通文本
        if (lastEnd < html.length()) {
            String remaining = html.substring(lastEnd);
            System.out.println("剩余文本: '" + remaining + "'");
            builder.append(remaining);
        }

        // 如果没有找到任何font标签，返回原始文本
        if (!found) {
            System.out.println("没有找到任何匹配的font标签，返回原文本");
            builder = new SpannableStringBuilder(html);
        }

        return builder;
    }

    /**
     * Strips quotes and adds "#" only to bare six- or eight-digit hex. For example, "ff0000"
     * becomes "#ff0000", while "red" is returned unchanged for Color.parseColor to read as a named
     * color. "12345" also stays unchanged, and its parse then fails.
     */
    private static String processColorValue(String colorValue) {
        // 移除可能的引号
        colorValue = colorValue.replace("'", "").replace("\"", "");

        // 确保以#开头
        if (!colorValue.startsWith("#")) {
            // 如果是6位或8位十六进制，添加#
            if (colorValue.matches("[A-Fa-f0-9]{6}")) {
                colorValue = "#" + colorValue;
            } else if (colorValue.matches("[A-Fa-f0-9]{8}")) {
                colorValue = "#" + colorValue;
            }
        }

        return colorValue;
    }

    private static String extractAttribute(String text, String attributeName) {
        Pattern pattern = Pattern.compile(
                attributeName + "\\s*=\\s*['\"]?#?([A-Fa-f0-9]{6})['\"]?",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void applyColorSpan(SpannableStringBuilder builder, String color, int start, int end) {
        try {
            // 确保颜色以#开头
            String processedColor = color.startsWith("#") ? color : "#" + color;
            int colorInt = Color.parseColor(processedColor);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorInt);
            builder.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only six hex digits with an optional "#" and optional quotes. Without DOTALL, a tag
     * whose content crosses a line break does not match and stays as literal text. For example,
     * <font color=00ff00>ok</font> gives "ok" colored green.
     */
    public static SpannableStringBuilder parseSimpleHtml(String html) {
        if (html == null || html.isEmpty()) {
            return new SpannableStringBuilder();
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        Pattern fontPattern = Pattern.compile(
                "<font\\s+color=['\"]?#?([A-Fa-f0-9]{6})['\"]?>(.*?)</font>",
                Pattern.CASE_INSENSITIVE);

        Matcher matcher = fontPattern.matcher(html);

        int lastEnd = 0;

        while (matcher.find()) {
            // 普通文本部分
            if (matcher.start() > lastEnd) {
                builder.append(html.substring(lastEnd, matcher.start()));
            }

            String colorHex = matcher.group(1);
            String content = matcher.group(2);

            int start = builder.length();
            builder.append(content);

            try {
                // Group 1 is always six hex digits here, so adding "#" gives the form
                // Color.parseColor takes.
                int color = Color.parseColor("#" + colorHex);
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                builder.setSpan(span, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lastEnd = matcher.end();
        }

        // Text after the last match, or the whole input when nothing matched, is appended as it
        // is.
        if (lastEnd < html.length()) {
            builder.append(html.substring(lastEnd));
        }

        return builder;
    }
}
