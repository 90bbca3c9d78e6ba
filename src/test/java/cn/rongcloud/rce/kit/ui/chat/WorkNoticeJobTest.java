/*
 * Drives the app through a work-notice card end to end. The test builds the notice JSON and sends
 * it through AppServer as a message into the logged-in user's private chat. It then opens that
 * chat and works the card's views with AppDriver. The notice's feedback address is built from the
 * server base that setUp stores, so the roast lands in ChatApi's record, which the test reads
 * back. A second message, a plain text whose extra carries OKR fields, is checked afterwards in
 * another chat.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imlib.model.Conversation;
import standin.appserver.AppServer;
import standin.appserver.ChatApi;

/**
 * An assistant's work-notice card shows its sources, the more-sources menu lists them all, and a roast
 * with the user's words reaches the feedback address the card names, after which the card takes no more ratings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WorkNoticeJobTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Base URL returned by AppDriver.startServers; the feedback requestUrl is built on it so the
     * card posts to the running ChatApi.
     */
    private String base;

    @Before
    public void setUp() {
        base = AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Builds one web source whose url ends with the name's length: 周报制度 gives /4 and 考勤管理制度 gives
     * /6, the url the menu click is checked against.
     */
    private static JsonObject source(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "web");
        o.addProperty("name", name);
        o.addProperty("url", "https://corp.example/" + name.length());
        return o;
    }

    @Test
    public void aWorkNoticeIsRatedWithWords() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        JsonObject notice = new JsonObject();
        notice.addProperty("title", "周报提醒");
        notice.addProperty("content", "本周周报请于周五提交");
        JsonArray sources = new JsonArray();
        sources.add(source("周报制度"));
        sources.add(source("考勤管理制度"));
        notice.add("dataSourceList", sources);
        JsonObject action = new JsonObject();
        action.addProperty("name", "查看周报");
        action.addProperty("link", "https://corp.example/weekly");
        JsonArray actions = new JsonArray();
        actions.add(action);
        notice.add("triggerAction", actions);
        JsonObject feedback = new JsonObject();
        feedback.addProperty("requestUrl", base + "/api/qfin-api" + ChatApi.ASSISTANT_FEEDBACK);
        // feedbackInfo holds the feedback object as a JSON string, not as a nested object.
        notice.addProperty("feedbackInfo", feedback.toString());
        // The returned uid identifies the sent message; the chat's last row and the feedback
        // record are both matched against it.
        String uid = AppServer.sendAs("MDEP0002", 1, "MDEP0001", "SK:WORK_NOTICE", notice.toString());
        driver.message(uid);

        ChatActivity chat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0002");
        // the chat sets itself up 500 ms after it opens and binds its rows again (a rating made before shows unrated);
        // a user's first tap comes after its title shows
        driver.waitFor("the chat's title", () -> driver.texts(chat).contains("李娜"));
        driver.waitFor("the card", () -> Chats.last(chat) != null && uid.equals(Chats.last(chat).getUId()));
        View card = Chats.rowView(chat, Chats.last(chat));
        driver.click(card.findViewById(R.id.tv_relate_article));
        driver.waitFor("the article menu", () -> driver.dialog() != null);
        View menu = driver.dialog().getWindow().getDecorView();
        // Measures and lays out the menu's window at 1080 px wide and at most 1800 px high, so its
        // rows have bounds before a text in it is clicked.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 1080, menu.getMeasuredHeight());
        Chats.clickText(driver, menu, "考勤管理制度");
        android.content.Intent page = driver.nextStarted();
        // The started page carries the second source's url, which ends in /6 as traced in source.
        assertTrue(String.valueOf(page.getExtras()), String.valueOf(page.getExtras()).contains("https://corp.example/6"));
        // Dismissing the menu and idling first leaves the roast dialog as the one that
        // driver.dialog and dialogView find.
        driver.dialog().dismiss();
        driver.idle();

        View roast = card.findViewById(R.id.iv_work_notice_roast);
        driver.click(roast);
        driver.type((EditText) driver.dialogView(R.id.et_complain_reason), "来源过时");
        driver.click(driver.dialogView(R.id.popup_dialog_button_ok));
        driver.waitFor("the rating", () -> !ChatApi.assistantFeedback().isEmpty());
        List<String> got = ChatApi.assistantFeedback();
        // Exactly one entry, so a single submission, carrying the message uid and the typed
        // reason.
        assertEquals(List.of("0 " + uid + " 来源过时"), got);
        // The row view is fetched again instead of reusing card, because the chat rebinds its
        // rows; both like and roast must end disabled.
        driver.waitFor("the rated card", () -> !Chats.rowView(chat, Chats.last(chat))
                .findViewById(R.id.iv_work_notice_like).isEnabled());
        assertFalse(Chats.rowView(chat, Chats.last(chat)).findViewById(R.id.iv_work_notice_roast).isEnabled());

        // an old-style OKR notice (a text whose extra names its source) shows as a card with its title
        driver.back();
        JsonObject okr = new JsonObject();
        okr.addProperty("source", "OKR");
        okr.addProperty("typeId", "OKRPeriodFillIn");
        okr.addProperty("period", "2024Q3");
        JsonObject text = new JsonObject();
        text.addProperty("content", "OKR 已开始填写");
        text.addProperty("extra", okr.toString());
        driver.message(AppServer.sendAs("MDEP0003", 1, "MDEP0001", "RC:TxtMsg", text.toString()));
        ChatActivity okrChat = Chats.open(driver, main, Conversation.ConversationType.PRIVATE, "MDEP0003");
        // The title checked appears in neither the content nor the extra, so it comes from how the
        // app renders the OKR extra.
        driver.waitFor("the OKR card's title", () -> driver.texts(okrChat).contains("OKR目标设定提醒"));
    }
}
