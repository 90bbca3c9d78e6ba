/*
 * Builds and sends link-preview card messages from chat input, and holds the URL checks used
 * before that. getUrl accepts input only when, apart from a trailing newline, it is a single
 * http(s) URL. sendDocMessage fills an OgUrlParserInfo for a cloud document and passes it to
 * sendOgParseUrlMessage. That method picks a default image and title, or posts an EventBus event
 * and returns when no card can be built. It then gets the mention-aware card from
 * getAtOGUrlParserContentMessage and sends it through sendMessage. getMiddleByDocType maps a
 * document type to a URL path segment.
 */
package com.brivario.teamslib.util;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.repo.CreateDocInfo;

import com.google.gson.Gson;
import com.brivario.teamslib.R;

import io.rong.imkit.feature.mention.MentionedInfoBean;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.OgUrlParserInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class OgUrlParserUtils {
    /**
     * Fallback card images. sendOgParseUrlMessage uses CLOUDDOC_IMAGE_URL for document links and
     * COMM_IMAGE_URL for ordinary links when the preview has no image.
     */
    public static final String MOXUEYUAN_IMAGE_URL="https://img0.example/t015f59ce3a9f1e3fa4.png";
    public static final String COMM_IMAGE_URL="https://img0.example/t0165feedc361ce7a54.png";
    public static final String CLOUDDOC_IMAGE_URL="https://img1.example/t01c41002e143d41aa8.png";


    /**
     * Returns an empty list for null or empty input. Otherwise the list holds a URL only when the
     * whole content is that URL.
     */
    public static List<String> getUrl(String content){
        if(TextUtils.isEmpty(content))return new ArrayList<>();
        List<String> urlList = new ArrayList<>();
        // Input holding '@' is rejected at once, as is input that does not start with "http" after
        // trimming and removing newlines.
        if(content.contains("@")||(!content.trim().replace("\n","").startsWith("http")&&!content.trim().replace("\n","").startsWith("https")))return new ArrayList<>();
        //URL解析
        String regexUrl = "^(https://|http://)[-A-Za-z0-9+&#/%?=~_|!:,.;]+[-A-Za-z0-9+&#/%=~_|]$";
        Pattern pUrl = Pattern.compile(regexUrl, Pattern.CASE_INSENSITIVE);
        Matcher mUrl = pUrl.matcher(content);

        // Because of the anchors this loop runs at most once, so the result holds zero or one URL.
        while(mUrl.find()){
            String url = mUrl.group();
            // Whatever is left after removing the matched URL and newlines must be empty.
            // Otherwise the input counts as mixed text and no URL is returned.
            String replace = content.replace(url, "").trim().replace("\n","");
            if(replace.length()>0){
                return new ArrayList<>();
            }else {
                urlList.add(url);
            }
        }
        return urlList;
    }

    /**
     * True only for a string WebUrlUtils accepts as a URL that contains "moxueyuan" anywhere,
     * including its path or query.
     */
    public static boolean isMoxueyuanUrl(String url){
        if(TextUtils.isEmpty(url))return false;
        if(WebUrlUtils.getInstance().isUrl(url)){
            return url.contains("moxueyuan");
        }
        return false;
    }

    /**
     * The host decision is made by WebUrlUtils.isDocHostUrl on the parsed Uri. Empty or non-URL
     * input gives false.
     */
    public static boolean isCloudDocUrl(String url){
        if(TextUtils.isEmpty(url))return false;
        if(WebUrlUtils.getInstance().isUrl(url)){
            return WebUrlUtils.getInstance().isDocHostUrl(Uri.parse(url));
        }
        return false;
    }

    /**
     * 获取支持@的TextMessage
     */
    public static TextMessage getAtTextMessage(String content){
        TextMessage textMessage = TextMessage.obtain(content);
        // Mentions come from RongMentionManager.onSendButtonClick. When it returns null, the
        // message is returned with no mention info.
        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();

        String extra = "";
        if (mentionedInfo != null) {
            // When "ALL" appears together with specific users, for example [ALL, u1, u2], "ALL" is
            // removed, leaving [u1, u2]. Those ids are stored as Gson JSON in the message extra,
            // and the type becomes ALL.
            if(mentionedInfo.getMentionedUserIdList().contains("ALL")&&mentionedInfo.getMentionedUserIdList().size()>1){
                //含有@All,将@ALL从mentionInfo中去掉
                for(String id : mentionedInfo.getMentionedUserIdList()){
                    if(id.equals("ALL")){
                        // This removes from the list being iterated. The break right after is what
                        // keeps the for-each from reading the changed list and throwing
                        // ConcurrentModificationException.
                        mentionedInfo.getMentionedUserIdList().remove(id);
                        break;
                    }

                }

                //处理@ALL之外的用户
                 MentionedInfoBean mentionedInfoBean = new MentionedInfoBean(mentionedInfo.getMentionedUserIdList());
                extra = new Gson().toJson(mentionedInfoBean);
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
                textMessage.setExtra(extra);
            } else if(mentionedInfo.getMentionedUserIdList().contains("ALL")){
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
            }else{
                // Any list without "ALL" is a partial mention.
                mentionedInfo.setType(MentionedInfo.MentionedType.PART);
            }
            textMessage.setMentionedInfo(mentionedInfo);
        }
        return textMessage;
    }

    /**
     * Applies the same mention handling as getAtTextMessage to a link card built from the given
     * fields.
     */
    public static OGUrlParserContentMessage getAtOGUrlParserContentMessage(String title, String description, String image, String url, String inputText, String urlType, String fileGuid, String fileType){
        OGUrlParserContentMessage parserContentMessage = OGUrlParserContentMessage.obtain(title, description, image, url, inputText, urlType, fileGuid, fileType);
        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
        String extra = "";
        if (mentionedInfo != null) {
            if(mentionedInfo.getMentionedUserIdList().contains("ALL")&&mentionedInfo.getMentionedUserIdList().size()>1){
                //含有@All,将@ALL从mentionInfo中去掉
                for(String id : mentionedInfo.getMentionedUserIdList()){
                    if(id.equals("ALL")){
                        mentionedInfo.getMentionedUserIdList().remove(id);
                        break;
                    }

                }

                //处理@ALL之外的用户
                MentionedInfoBean mentionedInfoBean = new MentionedInfoBean(mentionedInfo.getMentionedUserIdList());
                extra = new Gson().toJson(mentionedInfoBean);
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
                parserContentMessage.setExtra(extra);
            } else if(mentionedInfo.getMentionedUserIdList().contains("ALL")){
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
            }else{
                mentionedInfo.setType(MentionedInfo.MentionedType.PART);
            }
            parserContentMessage.setMentionedInfo(mentionedInfo);
        }
        return parserContentMessage;
    }

    /**
     * The one url fills ogUrl, inputText and inputParseUrl, and urlType is fixed. Because the
     * ShiMo data is never null here, sendOgParseUrlMessage takes the document path and does not
     * return early for a missing title.
     */
    public static void sendDocMessage(String targetId, Conversation.ConversationType type, String fileGuid, String fileType, String title, String image,String url){
        OgUrlParserInfo parserInfo = new OgUrlParserInfo();
        parserInfo.setOgTitle(title);
        parserInfo.setUrlType("shi_mo_doc");
        parserInfo.setOgImage(image);
        OgUrlParserInfo.ShiMoAnalysisData shiMoAnalysisData = new OgUrlParserInfo.ShiMoAnalysisData(fileGuid, fileType);
        parserInfo.setShiMoAnalysisData(shiMoAnalysisData);
        parserInfo.setOgUrl(url);
        parserInfo.setInputText(url);
        parserInfo.setInputParseUrl(url);
        sendOgParseUrlMessage(targetId, type, true, parserInfo);
    }

    /**
     * 发送 图文消息
     * @param isGuid 是否为文档链接
     */
    public static void sendOgParseUrlMessage(String targetId, Conversation.ConversationType type, boolean isGuid, OgUrlParserInfo info){
        OGUrlParserContentMessage parserContentMessage;
        String ogImage = info.getOgImage();
        String ogUrl = info.getOgUrl();
        String ogDescription = info.getOgDescription();
        String summary;
        String urlType = info.getUrlType();
        String fileType = "";
        String fileGuid = "";

        // The card summary falls back to the og URL when there is no description.
        summary = TextUtils.isEmpty(ogDescription)?info.getOgUrl():ogDescription;
        // With isGuid set, a card is still built without a title when ShiMo data is present.
        // Without ShiMo data, an empty title stops the send.
        if(isGuid){
            if(info.getShiMoAnalysisData()!=null){
                fileGuid = info.getShiMoAnalysisData().getFileGuid();
                fileType = info.getShiMoAnalysisData().getFileType();
                // An empty or "unknown" file type (case ignored) is sent as NEWDOC.
                if(TextUtils.isEmpty(fileType)||fileType.equalsIgnoreCase("unknown")){
                    //fileType为空或未知时按新文档处理
                    fileType = CreateDocInfo.DocType.NEWDOC.getValue();
                }
            }else if(TextUtils.isEmpty(info.getOgTitle())){
                //文档类型，没有标题时不发送图文卡片
                EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(3, info.getInputParseUrl(), info.getInputText(),true));
                // No message is sent on this path. The EventBus event carries the parse URL and
                // the original input instead.
                return;
            }
            // Document cards without an image get CLOUDDOC_IMAGE_URL.
            ogImage = TextUtils.isEmpty(ogImage)?CLOUDDOC_IMAGE_URL:ogImage;
            if(TextUtils.isEmpty(info.getOgTitle())){
                // This sets the title on the passed-in info object itself, so the caller's object
                // is changed.
                info.setOgTitle(BaseApplication.getContext().getString(R.string.qf_txt_og_doc_create_title_default));
            }
        }else {
            //普通链接，没有标题时不发送图文卡片
            if(TextUtils.isEmpty(info.getOgTitle())){
                // Ordinary links need a title; without one, only the event is posted and nothing
                // is sent.
                EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(3, info.getInputParseUrl(), info.getInputText(), true));
                return;
            }
            ogImage = TextUtils.isEmpty(ogImage)?COMM_IMAGE_URL:ogImage;
        }
        String inputText = info.getInputText();
        parserContentMessage = getAtOGUrlParserContentMessage(info.getOgTitle(), summary, ogImage, ogUrl, inputText,urlType, fileGuid, fileType);
        // The push text is the rc_message_content_url_text resource formatted with the og URL.
        sendMessage(targetId, type, BaseApplication.getContext().getResources().getString(io.rong.imkit.R.string.rc_message_content_url_text,ogUrl), parserContentMessage);

    }

    public static void sendMessage(String targetId, Conversation.ConversationType type, String pushContent,MessageContent messageContent){
        Message message = Message.obtain(targetId,type, messageContent);
        // pushContent is passed as both push content and push data, with no callback.
        IMTask.IMKitApi.sendMessage(message,  pushContent, pushContent,null);

    }

    /**
     * NEWDOC and MODOC map to "/docs/", and FOLDER gives "/space/" or "/folder/" depending on
     * isSpace. PDF, XLS, null and any type not listed give "/file/". For example, MOSHEET gives
     * "/sheets/".
     */
    public static String getMiddleByDocType(String docType, boolean isSpace) {
        String middleStr = "/docs/";
        if (TextUtils.equals(docType, CreateDocInfo.DocType.NEWDOC.getValue())
        || TextUtils.equals(docType, CreateDocInfo.DocType.MODOC.getValue())) {
            middleStr = "/docs/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.MOSHEET.getValue())) {
            middleStr = "/sheets/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.PPT.getValue())) {
            middleStr = "/presentation/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.BOARD.getValue())) {
            middleStr = "/boards/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.MINDMAP.getValue())) {
            middleStr = "/mindmaps/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.FORM.getValue())) {
            middleStr = "/forms/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.FOLDER.getValue())) {
            middleStr = isSpace ? "/space/" : "/folder/";
        }  else if (TextUtils.equals(docType, CreateDocInfo.DocType.PDF.getValue())) {
            middleStr = "/file/";
        } else if (TextUtils.equals(docType, CreateDocInfo.DocType.XLS.getValue())) {
            middleStr = "/file/";
        } else {
            middleStr = "/file/";
        }
        return middleStr;

    }

}
