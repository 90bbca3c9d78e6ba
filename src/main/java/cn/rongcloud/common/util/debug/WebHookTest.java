/*
 * Builds the map for a markdown webhook message, with title and text nested under "markdown" next
 * to "msgtype"; the map is returned as is, not turned into JSON.
 */
package cn.rongcloud.common.util.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * 调试用的机器人 webhook 消息体：markdown 类型的通知，{"msgtype":"markdown","markdown":{"title":…,"text":…}}。
 */
public class WebHookTest {

    public Map<String, Object> getMarkdownBody(String title, String text) {
        Map<String, Object> markdown = new HashMap<>();
        markdown.put("title", title);
        markdown.put("text", text);
        Map<String, Object> body = new HashMap<>();
        body.put("msgtype", "markdown");
        body.put("markdown", markdown);
        return body;
    }
}
