/*
 * Finds links in chat input, builds link-preview messages that carry mention data, and sends them
 * after an extra server check. getUrl and getUrlFromContent pull URLs out of text, and the two
 * host checks defer to WebUrlUtils. A send starts at sendDocMessage or sendOgParseUrlMessage,
 * which fill defaults into an OgUrlParserInfo and build an OGUrlParserContentMessage through
 * getAtOGUrlParserContentMessage. getValidateDocSummaryActionInfo then queries the server, may
 * merge a doc_summary block into the message extra, and calls sendMessage. Both message builders
 * read mention state from RongMentionManager.
 */
package io.rong.imkit.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;

import io.rong.imkit.R;
import io.rong.imkit.api.IChatAPi;
import io.rong.imkit.conversation.extension.ValidateDocSummaryActionInfo;
import io.rong.imkit.feature.mention.MentionedInfoBean;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.OgUrlParserInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class OgUrlParserUtils {
    public static final String MOXUEYUAN_IMAGE_URL = "https://p0.ssl.imgcdn.example/t015f59ce3a9f1e3fa4.png";
    /**
     * Fallback preview image that sendOgParseUrlMessage uses for ordinary links that have no og
     * image.
     */
    public static final String COMM_IMAGE_URL = "https://p0.ssl.imgcdn.example/t0165feedc361ce7a54.png";
    /**
     * Fallback preview image that sendOgParseUrlMessage uses on the doc path when no og image is
     * present.
     */
    public static final String CLOUDDOC_IMAGE_URL = "https://p1.groupchat.example/t01c41002e143d41aa8.png";

    /**
     * Returns the URL only when the whole message is that URL; every return is a new mutable list,
     * empty when there is no match.
     */
    public static List<String> getUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        // Text containing "@" is excluded, and the text, trimmed and with newlines removed, must
        // start with "http".
        if (text.contains("@") || (!text.trim().replace("\n", "").startsWith("http") && !text.trim().replace("\n", "").startsWith("https"))) {
            return new ArrayList<>();
        }
        Pattern pattern = Pattern.compile("^(https://|http://)[-A-Za-z0-9+&#/%?=~_|!:,.;]+[-A-Za-z0-9+&#/%=~_|]$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            String noUrl = text.replace(url, "");
            int i = noUrl.trim().replace("\n", "").length();
            if (i > 0) {
                return new ArrayList<>();
            }
            result.add(url);
        }
        return result;
    }

    public static List<String> getUrlFromContent(String text) {
        List<String> result = new ArrayList<>();

        if (text == null || text.isEmpty()) {
            return result;
        }

        // 正则表达式，匹配 URL（支持末尾有 . , ; ) 等符号）
        Pattern pattern = Pattern.compile("(https?://[\\w.-]+(?:/[\\w./?%&=-]*)?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            String url = matcher.group(1);
            // 去除末尾的标点
            url = url.replaceAll("[.,;:?!\"'\\]\\)\\(]+$", "");
            result.add(url);
        }

        return result;
    }

    /**
     * True only for a non-empty string that java.net.URL accepts and that contains the fixed
     * keyword anywhere in the string, not only in the host.
     */
    public static boolean isMoxueyuanUrl(String url){
        if(TextUtils.isEmpty(url) || !WebUrlUtils.getInstance().isUrl(url))
            return false;
        return url.contains("moxueyuan");
    }

    /**
     * Same URL check as above, then the host must equal a doc host in WebUrlUtils or be a
     * subdomain of one.
     */
    public static boolean isCloudDocUrl(String url){
        if(TextUtils.isEmpty(url) || !WebUrlUtils.getInstance().isUrl(url))
            return false;
        return WebUrlUtils.getInstance().isDocHostUrl(Uri.parse(url));
    }

    /**
     * 获取文本类型消息
     */
    public static TextMessage getAtTextMessage(String sText){
        // Mention rules, shared with getAtOGUrlParserContentMessage. With "ALL" plus other ids, as
        // in ["ALL","u1","u2"], the first "ALL" is removed through the list's iterator, a
        // MentionedInfoBean built from getMentionedUserIdList is stored as JSON in the extra, and
        // the type is ALL. "ALL" alone gives type ALL with no extra, and any other list gives
        // PART. A null from onSendButtonClick leaves the message without mention data.
        TextMessage textMessage = TextMessage.obtain(sText);
        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
        if (mentionedInfo != null) {
            if (mentionedInfo.getMentionedUserIdList().contains("ALL")&& mentionedInfo.getMentionedUserIdList().size()>1) {
                Iterator<String> iterator = mentionedInfo.getMentionedUserIdList().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals("ALL")) {
                        iterator.remove();
                        break;
                    }
                }
                MentionedInfoBean infoBean = new MentionedInfoBean(mentionedInfo.getMentionedUserIdList());
                Gson gson =  new Gson();
                String mentionedInfoJson = gson.toJson(infoBean);
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
                textMessage.setExtra(mentionedInfoJson);

            } else if (mentionedInfo.getMentionedUserIdList().contains("ALL")) {
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
            }
            else {
                mentionedInfo.setType(MentionedInfo.MentionedType.PART);
            }
            textMessage.setMentionedInfo(mentionedInfo);
        }

        return textMessage;
    }

    /**
     * 创建引用文本框的对象
     * @param ogtitle ogtitle
     * @param ogdescription ogtdescription
     * @param ogImage ogImage
     * @param ogUrl ogUrl
     * @param quoteText quoteText
     * @param urlType ogType
     * @param fileGuid fileGuid
     * @param fileType fileType
     */
    public static OGUrlParserContentMessage getAtOGUrlParserContentMessage(String ogtitle, String ogdescription, String ogImage, String ogUrl, String quoteText, String urlType, String fileGuid, String fileType) {
        // Builds the preview, then applies the mention rules of getAtTextMessage; when the extra
        // is set here it is Gson output of a bean, a JSON object that
        // getValidateDocSummaryActionInfo later parses and extends.
        OGUrlParserContentMessage rMessage = OGUrlParserContentMessage.obtain(
                ogtitle,
                ogdescription,
                ogImage,
                ogUrl,
                quoteText,urlType,fileGuid,fileType
        );

        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
        if (mentionedInfo != null) {
            if (mentionedInfo.getMentionedUserIdList().contains("ALL")&& mentionedInfo.getMentionedUserIdList().size()>1) {
                Iterator<String> iterator = mentionedInfo.getMentionedUserIdList().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals("ALL")) {
                        iterator.remove();
                        break;
                    }
                }
                MentionedInfoBean infoBean = new MentionedInfoBean(mentionedInfo.getMentionedUserIdList());
                Gson gson =  new Gson();
                String mentionedInfoJson = gson.toJson(infoBean);
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
                rMessage.setExtra(mentionedInfoJson);

            } else if (mentionedInfo.getMentionedUserIdList().contains("ALL")) {
                mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
            }
            else {
                mentionedInfo.setType(MentionedInfo.MentionedType.PART);
            }

            rMessage.setMentionedInfo(mentionedInfo);
        }
        return rMessage;
    }

    /**
     * Wraps a doc in an OgUrlParserInfo with a fixed url type and ShiMoAnalysisData, and uses
     * ogUrl as the link, the input text and the parse url. Because the analysis data is never null
     * here, sendOgParseUrlMessage always takes its file-id branch and never posts the fallback
     * event.
     */
    public static void sendDocMessage(String targetId, Conversation.ConversationType conversationType, String fileGuid, String fileType, String title, String ogImage, String ogUrl) {
        OgUrlParserInfo ogUrlParserInfo = new OgUrlParserInfo();
        ogUrlParserInfo.setOgTitle(title);
        ogUrlParserInfo.setUrlType("shi_mo_doc");
        ogUrlParserInfo.setOgImage(ogImage);

        OgUrlParserInfo.ShiMoAnalysisData shiMoAnalysisData = new OgUrlParserInfo.ShiMoAnalysisData(fileGuid, fileType);
        ogUrlParserInfo.setShiMoAnalysisData(shiMoAnalysisData);

        ogUrlParserInfo.setOgUrl(ogUrl);
        ogUrlParserInfo.setInputText(ogUrl);
        ogUrlParserInfo.setInputParseUrl(ogUrl);
        sendOgParseUrlMessage(targetId, conversationType, true, ogUrlParserInfo);

    }

    /**
     * Requires a non-null ogUrlParserInfo. The method fills defaults and returns once the request
     * is queued; the actual send happens later, in the callback of
     * getValidateDocSummaryActionInfo.
     */
    public static void sendOgParseUrlMessage(String targetId, Conversation.ConversationType conversationType, boolean isTryCheckShimo, OgUrlParserInfo ogUrlParserInfo) {
        String ogImageTemp = null;
        String ogUrlTemp = null;
        String ogDescription = null;
        String urlType = null;
        String fileGuid = "";
        String fileType = "";
        ogImageTemp = ogUrlParserInfo.getOgImage();
        ogUrlTemp = ogUrlParserInfo.getOgUrl();
        ogDescription = ogUrlParserInfo.getOgDescription();
        urlType = ogUrlParserInfo.getUrlType();

        /** 没有description时用ogUrl代替 */
        if (TextUtils.isEmpty(ogDescription)
        ) {
            ogDescription = ogUrlParserInfo.getOgUrl();
        }

        // On the doc path, file id and type come from the analysis data, and an empty or "unknown"
        // type (any case) becomes the NEWDOC value. Without analysis data, a title is enough and
        // the file fields stay empty; with neither, the fallback event is posted and nothing is
        // sent.
        if (isTryCheckShimo) {

            if(ogUrlParserInfo.getShiMoAnalysisData() != null) {
                fileGuid = ogUrlParserInfo.getShiMoAnalysisData().getFileGuid();
                fileType = ogUrlParserInfo.getShiMoAnalysisData().getFileType();
                if (TextUtils.isEmpty(fileType) || fileType.equalsIgnoreCase("unknown")) {
                    fileType = CreateDocInfo.DocType.NEWDOC.getValue();
                }
            } else if(!TextUtils.isEmpty(ogUrlParserInfo.getOgTitle())){
                fileGuid = "";
                fileType = "";
            } else {
                EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(3, ogUrlParserInfo.getInputParseUrl(), ogUrlParserInfo.getInputText(), true));
                return;
            }

            if (TextUtils.isEmpty(ogImageTemp)) {
                ogImageTemp = OgUrlParserUtils.CLOUDDOC_IMAGE_URL;
            }

            if (TextUtils.isEmpty(ogUrlParserInfo.getOgTitle())) {
                // The default title is written back into the caller's info object before the
                // message is built below, so both the message and the caller see it.
                ogUrlParserInfo.setOgTitle(BaseApplication.getContext().getString(R.string.qf_txt_og_doc_create_title_default));
            }

        } else {
            // Ordinary links need a title; without one the same fallback event is posted and
            // nothing is sent. File id and type stay empty on this path.
            if (TextUtils.isEmpty(ogUrlParserInfo.getOgTitle())) {
                EventBus.getDefault().post(new RouterEvent.UrlImageTextMessageNoMessageIdEvent(3, ogUrlParserInfo.getInputParseUrl(), ogUrlParserInfo.getInputText(), true));
                return;
            }

            if (TextUtils.isEmpty(ogImageTemp)) {
                ogImageTemp = OgUrlParserUtils.COMM_IMAGE_URL;
            }
        }
        String quoteText = ogUrlParserInfo.getInputText();
        // 获取引用对象
        OGUrlParserContentMessage ogUrlParserContentMessage = OgUrlParserUtils.getAtOGUrlParserContentMessage(ogUrlParserInfo.getOgTitle(), ogDescription, ogImageTemp, ogUrlTemp, quoteText, urlType, fileGuid, fileType);

        String pushContent = BaseApplication.getContext().getResources().getString(R.string.rc_message_content_url_text, ogUrlTemp);

        getValidateDocSummaryActionInfo(ogUrlTemp, ogUrlParserContentMessage, targetId, conversationType, pushContent);

    }

    /**
     * 处理超链接消息
     */
    public static void getValidateDocSummaryActionInfo(String ogUrl, OGUrlParserContentMessage rMessage, String targetId, Conversation.ConversationType conversationType, String pushContent) {
        // Posts {"urls": [ogUrl]} to the validation endpoint and sends rMessage from the callback,
        // so nothing is sent until the request succeeds or fails.
        IChatAPi service = RetrofitClient.newInstance().createService(IChatAPi.class);
        Map<String, String[]> value = new HashMap<>();
        String[] urlArray = new String[1];
        urlArray[0] = ogUrl;
        value.put("urls", urlArray);
        service.getValidateDocSummaryActionInfo(IChatAPi.Companion.getVALIDATE_DOC_SUMMARY_ACTION_REQUEST_URL(), value).enqueue(new ResultCallBack<ValidateDocSummaryActionInfo>() {
            @Override
            public void onResponse(ValidateDocSummaryActionInfo result) {
                Log.d("1213", "OGurl 链接 onResponse: " + GsonUtil.getInstance().objToJson(result));
                if (result != null) {
                    String[] effectiveUrls = result.getEffectiveUrls();
                    boolean docSummaryAction = result.isDocSummaryAction();
                    // Only a non-empty effectiveUrls together with docSummaryAction true adds
                    // data. For example, effectiveUrls ["u"] turns an extra {"a":1} into an object
                    // that keeps "a" and adds "doc_summary" holding isSupportDocSummary true and
                    // ["u"]; an empty extra starts from {}.
                    if (effectiveUrls != null && effectiveUrls.length > 0 && docSummaryAction) {

                        JSONObject docSummaryObject = new JSONObject();
                        try{
                            docSummaryObject.put("isSupportDocSummary", true);
                            JSONArray effectiveUrlArray = new JSONArray();
                            for(String effectUrl : effectiveUrls) {
                                effectiveUrlArray.put(effectUrl);
                            }
                            docSummaryObject.put("effectiveUrls", effectiveUrlArray);


                            String existingExtra = rMessage.getExtra();
                            // If the existing extra is not a JSON object, this constructor throws;
                            // the catch prints the error and the finally block still sends the
                            // message with its old extra.
                            JSONObject rootObject = TextUtils.isEmpty(existingExtra) ? new JSONObject() : new JSONObject(existingExtra);
                            rootObject.put("doc_summary", docSummaryObject);
                            rMessage.setExtra(rootObject.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            sendMessage(targetId, conversationType, pushContent, rMessage);

                        }
                        // The return stops the send below from running a second time, so each
                        // branch of onResponse and onError sends exactly once.
                        return;
                    }
                }
                sendMessage(targetId, conversationType, pushContent, rMessage);
            }

            @Override
            public void onError(ErrorCodeResult result) {
                // A failed check still sends the message, only without doc_summary data.
                sendMessage(targetId, conversationType, pushContent, rMessage);
            }
        });


    }

    public static void sendMessage(String targetId, Conversation.ConversationType conversationType,  String pushContent, MessageContent rMessage) {
        // Wraps the content for the target conversation and passes pushContent for both text
        // arguments, with null as the last argument.
        Message message = Message.obtain(targetId, conversationType, rMessage);
        IMTask.IMKitApi.sendMessage(message, pushContent, pushContent, null);

    }


    /**
     * 根据docType获取其对应的查看中间路由路径
     * @param docType docType
     * @return 中间路由
     */
    public static String getMiddleByDocType(String docType, boolean isSpace) {

        // TextUtils.equals accepts null, so a null docType gives "/file/", as do PDF, XLS and any
        // unmatched type. isSpace matters only for FOLDER, where true gives "/space/" and false
        // gives "/folder/"; NEWDOC and MODOC share "/docs/".
        if(TextUtils.equals(docType, CreateDocInfo.DocType.NEWDOC.getValue()) || TextUtils.equals(docType, CreateDocInfo.DocType.MODOC.getValue())) {
            return "/docs/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.MOSHEET.getValue())) {
            return "/sheets/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.PPT.getValue())) {
            return "/presentation/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.BOARD.getValue())) {
            return "/boards/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.MINDMAP.getValue())) {
            return "/mindmaps/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.FORM.getValue())) {
            return "/forms/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.FOLDER.getValue())) {
            return  isSpace ? "/space/" : "/folder/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.PDF.getValue())) {
            return "/file/";
        } else if(TextUtils.equals(docType, CreateDocInfo.DocType.XLS.getValue())) {
            return "/file/";
        }

        return "/file/";
    }
}
