package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceMergeActivity;
import cn.rongcloud.rce.kit.ui.chat.publicService.oldPs.PublicServiceChatDetailActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import standin.appserver.PublicServiceApi;

/**
 * An article of a followed public-service account gathers in the conversation list; its row opens the
 * accounts' list, which shows the account and the article; the account's tile opens its chat, and its portrait
 * there the account's profile; the article in the chat opens its page, and its read is reported, as does an article
 * without digest and cover picture.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PublicServiceJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aFollowedAccountIsListedChattedAndProfiled() {
        Activity main = driver.loginToMain(Chats.MOBILE);
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        String uid = PublicServiceApi.publishArticle("ps1", "年会通知", "本周五晚六点，总部一楼");
        driver.message(uid);
        driver.waitFor("the gathered row", () -> driver.texts(main).contains("应用消息"));
        driver.clickText(main, "应用消息");
        PublicServiceMergeActivity accounts = driver.follow(PublicServiceMergeActivity.class);
        driver.waitFor("the account and its article", () -> driver.texts(accounts).containsAll(
                List.of("公司新闻", "年会通知")));
        String bare = PublicServiceApi.publishArticle("ps1", "停车场维修", null); // without digest and cover
        driver.message(bare);
        driver.click(((ViewGroup) driver.view(accounts, R.id.lly_public_service_container)).getChildAt(0));
        ChatActivity chat = driver.follow(ChatActivity.class);
        driver.waitFor("the articles in the chat", () -> Chats.rows(chat).size() > 1
                && uid.equals(Chats.rows(chat).get(0).getUId()) && bare.equals(Chats.rows(chat).get(1).getUId()));
        // a reply of the account shows its portrait, which opens the account's profile
        String reply = PublicServiceApi.sendAs("ps1", "RC:TxtMsg", "{\"content\":\"欢迎关注\"}");
        driver.waitFor("the reply", () -> reply.equals(Chats.last(chat).getUId()));
        View row = Chats.rowView(chat, Chats.last(chat));
        driver.click(Chats.find(row, android.widget.ImageView.class)); // the left portrait
        PublicServiceChatDetailActivity profile = driver.follow(PublicServiceChatDetailActivity.class);
        driver.waitFor("the profile", () -> driver.texts(profile).containsAll(List.of("公司新闻", "发布公司动态与通知")));
        driver.back(); // to the chat

        // the article opens its page
        PublicServiceRichContentMessage article = (PublicServiceRichContentMessage) Chats.rows(chat).get(0).getContent();
        Chats.clickText(driver, Chats.rowView(chat, Chats.rows(chat).get(0)), "年会通知");
        RceWebBridgeActivity page = driver.follow(RceWebBridgeActivity.class);
        driver.waitFor("the article's page", () -> Chats.find(page.getWindow().getDecorView(), WebView.class) != null
                && article.getMessage().getUrl().equals(
                        shadowOf(Chats.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl()));
        driver.waitFor("the read reported", () -> PublicServiceApi.articleRead("MDEP0001", uid));

        page.finish(); // back to the chat; the article without digest and cover opens its page too
        UiMessage bareRow = Chats.rows(chat).get(1);
        String bareUrl = ((PublicServiceRichContentMessage) bareRow.getContent()).getMessage().getUrl();
        Chats.clickText(driver, Chats.rowView(chat, bareRow), "停车场维修");
        RceWebBridgeActivity barePage = driver.follow(RceWebBridgeActivity.class);
        driver.waitFor("the bare article's page", () -> Chats.find(barePage.getWindow().getDecorView(), WebView.class)
                != null && bareUrl.equals(shadowOf(Chats.find(barePage.getWindow().getDecorView(), WebView.class))
                .getLastLoadedUrl()));
    }
}
