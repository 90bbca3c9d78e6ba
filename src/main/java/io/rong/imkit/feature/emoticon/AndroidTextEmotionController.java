/*
 * Turns bracketed emoji codes in chat text, such as a Chinese or English name in square brackets,
 * into inline image spans, and keeps a per-user list of recently used emoji. init runs on a worker
 * thread. It fills two text-to-resource-id tables from the emoji_mapping.json asset, or from
 * built-in tables if that fails. preloadEmojis then reads three parallel resource arrays into
 * sEmojiMap and sEmojiList and links each mapped text to its EmojiInfo in sEnEmojiMap and
 * sZhEmojiMap. ensure scans text for bracketed tokens and attaches an EmojiImageSpan wherever one
 * of those maps knows the token. Recent picks are queued by addSelectedEmoji, merged into per-user
 * JSON by updateCacheRecentlyEmoji and read back by initRecently. All state is static, so every
 * instance shares it.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.SPUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.rong.imkit.R;
import io.rong.imkit.utils.RongUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is static, so instances differ only as IEmotionController handles. The interface
 * methods at the end all read the same shared list, and setRefreshListener on any instance
 * replaces the one listener that initRecently notifies.
 */
public class AndroidTextEmotionController implements IEmotionController {
    public static final int CHAT_ITEM_PROVIDER_CONTENT_IMAGE_SIZE = 26;
    public static final int CHAT_ITEM_PROVIDER_CONTENT_TEXT_SIZE = 12;
    private static final int MAX_DISPLAY_EMOJI = 600;

    private static final int MAX_RECENTLY_LIST_CAPACITY = 8;//最近使用表情的最大数量

    private static final String TAG = "AndroidTextEmotionController";
    /**
     * Keyed by the text of each entry in the rc_text_emotion_code string array, and cleared and
     * refilled by preloadEmojis. isBigEmoji, isEmotion, getEmojiDrawable and getEmojiByCode look
     * only here, not in the English or Chinese name maps.
     */
    private static Map<String, EmojiInfo> sEmojiMap = new HashMap<>();

    // 英文表情映射表
    private static final Map<String, EmojiInfo> sEnEmojiMap = new HashMap<>();
    // 中文表情映射表
    private static final Map<String, EmojiInfo> sZhEmojiMap = new HashMap<>();

    /**
     * One EmojiInfo per entry of the resource arrays, in array order. An index passed to
     * getEmojiCode, getEmojiStrId or getEmojiDrawableId is a position in these arrays. The list is
     * also the search pool when names are linked to EmojiInfo objects.
     */
    private static List<EmojiInfo> sEmojiList = new ArrayList<>();

    /**
     * This is what the recent-emoji panel is given. getRecentlyEmojiFinalList replaces this
     * reference with the list Gson parses, so a reference taken earlier keeps the old list. The
     * capacity argument only presizes the first list object.
     */
    private static List<EmojiInfo> sRecentlyEmojiList = new ArrayList<>(MAX_RECENTLY_LIST_CAPACITY);

    /**
     * 数据修改入口，最近使用表情
     */
    private static LinkedList<EmojiInfo> sRecentlyEmojiManageList = new LinkedList<>();
    /**最后选中表情顺序，随意可以为栈或者链表*/
    private static List<EmojiInfo> selectedRecentlyEmojiList = new ArrayList<>(MAX_RECENTLY_LIST_CAPACITY);
    /**
     * Application context saved by preloadEmojis. getEmojiDrawable and the EmojiImageSpan
     * constructor dereference it, so both need preloadEmojis to have run first.
     */
    private static Context mContext;

    /**
     * Screen density copied from the display metrics at the end of preloadEmojis.
     */
    private static float density;

    /**
     * Single listener shared by all instances. initRecently hands it the recent list on the UI
     * thread; when it is null that call is skipped.
     */
    private static IRefreshListener refreshListener;


    // 原始格式化模式中的英文文本到资源ID的映射
    private static final Map<String, Integer> ENGLISH_TEXT_TO_RES_ID_EN = new HashMap<>();

    // 中文表情格式化文本映射表（用于中文显示）
    private static final Map<String, Integer> ENGLISH_TEXT_TO_RES_ID_ZH = new HashMap<>();

    /** 标记表情映射表是否已初始化，使用AtomicBoolean确保可见性和原子性 */
    private static final AtomicBoolean sEmojiMapsInitialized = new AtomicBoolean(false);
    
    /** 初始化锁对象 */
    private static final Object sInitLock = new Object();

    /** 用于测量字体高度的画笔 */
    private static final Paint paint = new Paint();


    /**
     * Returns at once and does the loading on a worker thread. Right after the first call the maps
     * may still be empty, and ensure leaves text unchanged until the task finishes. The flag is
     * only read here, not set, so two quick calls can each post a task; the lock and the second
     * check inside the task let only the first one load.
     */
    public static void init(Context context) {
        // 快速路径：如果已经初始化完成，直接返回
        if (sEmojiMapsInitialized.get()) {
            // Once a load has finished, later calls skip both the worker post and the lock.
            return;
        }
        
        // 使用后台线程异步加载，避免阻塞主线程
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // 同步块确保线程安全
                synchronized (sInitLock) {
                    // 双重检查，防止重复初始化
                    if (sEmojiMapsInitialized.get()) {
                        // A task posted by an earlier call already finished loading, so this one
                        // does nothing.
                        return;
                    }
                    
                    // A missing asset, malformed JSON or a missing en, zh or res_id field all land
                    // in the catch. Entries put before the failure stay in the maps, and the
                    // fallback then adds its own keys or overwrites matching ones.
                    try {
                        // 1. 从配置文件加载表情映射表
                        loadEmojiMapsFromConfig(context.getApplicationContext());
                        
                        // 2. 预加载表情资源，使用context而不是application context
                        preloadEmojis(context);
                        
                        // 3. 标记初始化完成
                        sEmojiMapsInitialized.set(true);
                    } catch (Exception e) {
                        // Also reached when preloadEmojis throws after a good config load. In that
                        // case the fallback tables are merged in and preloading is tried once
                        // more.
                        Log.e(TAG, "Failed to preload emoji maps from config", e);
                        // 如果配置文件加载失败，尝试使用备用方法
                        initEmojiMapsFallback();
                        
                        // 仍然执行预加载，使用context
                        preloadEmojis(context);
                        // If the second preloadEmojis call throws, this line is skipped and the
                        // flag stays false. The exception leaves the task, and a later init call
                        // will try the whole load again.
                        sEmojiMapsInitialized.set(true);
                    }
                }
            }
        });
    }

    /**
     * 备用表情映射表初始化方法
     * 当配置文件加载失败时，使用此方法初始化表情映射表
     */
    private static void initEmojiMapsFallback() {
        // 英文格式化文本到资源ID的映射
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shy smile]", R.string.rc_text_emotion_59);
        // These puts go into the same maps the config load fills. Keys include the square brackets
        // because ensure looks up the whole matched token, brackets and all; the values are string
        // resource ids that preloadEmojis compares with EmojiInfo.code.
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fighting]", R.string.rc_text_emotion_107);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Applaud]", R.string.rc_text_emotion_75);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cracking]", R.string.rc_text_emotion_62);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sweet]", R.string.rc_text_emotion_48);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Embarrassed]", R.string.rc_text_emotion_6);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Lol]", R.string.rc_text_emotion_7);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Facepalm]", R.string.rc_text_emotion_105);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sob]", R.string.rc_text_emotion_89);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Especially unhappy]", R.string.rc_text_emotion_34);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rofl]", R.string.rc_text_emotion_8);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Blink]", R.string.rc_text_emotion_51);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[666]", R.string.rc_text_emotion_162);

        //    手势
        ENGLISH_TEXT_TO_RES_ID_EN.put("[OK]", R.string.rc_text_emotion_157);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Great]", R.string.rc_text_emotion_150);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fold hands]", R.string.rc_text_emotion_158);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Pray]", R.string.rc_text_emotion_146);

        ENGLISH_TEXT_TO_RES_ID_EN.put("[Blowkiss]", R.string.rc_text_emotion_17);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Onlooker]", R.string.rc_text_emotion_91);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Proud]", R.string.rc_text_emotion_78);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Naughty]", R.string.rc_text_emotion_21);

        ENGLISH_TEXT_TO_RES_ID_EN.put("[Determined]", R.string.rc_text_emotion_108);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Furious]", R.string.rc_text_emotion_100);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Mute]", R.string.rc_text_emotion_68);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Smart]", R.string.rc_text_emotion_25);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Let me see]", R.string.rc_text_emotion_26);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[see-no-evil monkey]", R.string.rc_text_emotion_166);

        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sleepy]", R.string.rc_text_emotion_106);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Wow]", R.string.rc_text_emotion_29);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Love]", R.string.rc_text_emotion_15);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sneer]", R.string.rc_text_emotion_31);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Poor]", R.string.rc_text_emotion_96);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rose]", R.string.rc_text_emotion_222);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[GET]", R.string.rc_text_emotion_93);

        //    其他
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Upset]", R.string.rc_text_emotion_58);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Dizzy]", R.string.rc_text_emotion_37);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Nauseated]", R.string.rc_text_emotion_38);
        // 压力相关
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sigh]", R.string.rc_text_emotion_39);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Unbearable]", R.string.rc_text_emotion_41);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Nose wipe]", R.string.rc_text_emotion_42);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Exhausted]", R.string.rc_text_emotion_43);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Heartbreak]", R.string.rc_text_emotion_172);
        // 悲伤情绪
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fazed]", R.string.rc_text_emotion_45);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Crying face]", R.string.rc_text_emotion_46);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sweating]", R.string.rc_text_emotion_47);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Ashamed]", R.string.rc_text_emotion_13);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[So sleepy]", R.string.rc_text_emotion_49);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Scared]", R.string.rc_text_emotion_50);
        // 其他表情 
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Halo]", R.string.rc_text_emotion_11);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shh]", R.string.rc_text_emotion_53);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Hee hee]", R.string.rc_text_emotion_54);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Speechless]", R.string.rc_text_emotion_55);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Surprised]", R.string.rc_text_emotion_66);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Thinking]", R.string.rc_text_emotion_57);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shit]", R.string.rc_text_emotion_113);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Playful]", R.string.rc_text_emotion_23);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Confused]", R.string.rc_text_emotion_60);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Drooling]", R.string.rc_text_emotion_61);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shy]", R.string.rc_text_emotion_10);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Ill]", R.string.rc_text_emotion_63);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Blush]", R.string.rc_text_emotion_64);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shocked]", R.string.rc_text_emotion_67);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Crooked mouth smile]", R.string.rc_text_emotion_30);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Drunk]", R.string.rc_text_emotion_69);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Hello to all]", R.string.rc_text_emotion_73);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shed tears]", R.string.rc_text_emotion_9);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Angry]", R.string.rc_text_emotion_76);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Roll eyes]", R.string.rc_text_emotion_77);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Party face]", R.string.rc_text_emotion_90);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Wear a mask]", R.string.rc_text_emotion_79);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Explosion head]", R.string.rc_text_emotion_92);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Yawn]", R.string.rc_text_emotion_81);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sad look]", R.string.rc_text_emotion_82);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Greedy]", R.string.rc_text_emotion_83);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Oh]", R.string.rc_text_emotion_84);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Injured]", R.string.rc_text_emotion_85);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Money money money]", R.string.rc_text_emotion_86);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Disgusting]", R.string.rc_text_emotion_88);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Kiss]", R.string.rc_text_emotion_19);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Whistle]", R.string.rc_text_emotion_18);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Happy kiss]", R.string.rc_text_emotion_20);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Stick out tongue]", R.string.rc_text_emotion_22);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Funniosity]", R.string.rc_text_emotion_24);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Smile]", R.string.rc_text_emotion_12);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fear]", R.string.rc_text_emotion_97);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Horrible]", R.string.rc_text_emotion_98);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Chill]", R.string.rc_text_emotion_99);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cowboy]", R.string.rc_text_emotion_163);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Hot]", R.string.rc_text_emotion_101);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Swear]", R.string.rc_text_emotion_102);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cloudy]", R.string.rc_text_emotion_103);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Long nose]", R.string.rc_text_emotion_104);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Gawking]", R.string.rc_text_emotion_80);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Grin]", R.string.rc_text_emotion_1);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Chortle]", R.string.rc_text_emotion_2);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Beam]", R.string.rc_text_emotion_3);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Giggle]", R.string.rc_text_emotion_4);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Guffaw]", R.string.rc_text_emotion_5);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Nerd]", R.string.rc_text_emotion_27);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Comfortable]", R.string.rc_text_emotion_14);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Disappointed]", R.string.rc_text_emotion_32);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Old man]", R.string.rc_text_emotion_28);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Satisfied]", R.string.rc_text_emotion_16);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Tired]", R.string.rc_text_emotion_44);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Helpless]", R.string.rc_text_emotion_36);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Unhappy]", R.string.rc_text_emotion_33);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Stunned]", R.string.rc_text_emotion_65);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Don't want to talk]", R.string.rc_text_emotion_56);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cat crying with joy]", R.string.rc_text_emotion_121);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Surprised cat]", R.string.rc_text_emotion_126);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Disdainful cat]", R.string.rc_text_emotion_123);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Crying cat]", R.string.rc_text_emotion_124);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Angry cat]", R.string.rc_text_emotion_125);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Kissing cat]", R.string.rc_text_emotion_127);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Flirtatious cat]", R.string.rc_text_emotion_128);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Laughing cat]", R.string.rc_text_emotion_120);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Trophy]", R.string.rc_text_emotion_212);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Oncoming fist]", R.string.rc_text_emotion_131);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Nothing to do with me]", R.string.rc_text_emotion_132);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Backhand up]", R.string.rc_text_emotion_133);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Up]", R.string.rc_text_emotion_136);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rock and roll]", R.string.rc_text_emotion_135);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Middle finger]", R.string.rc_text_emotion_134);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Down]", R.string.rc_text_emotion_137);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[To the right]", R.string.rc_text_emotion_138);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[To the left]", R.string.rc_text_emotion_139);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Handshake]", R.string.rc_text_emotion_140);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Handwritten]", R.string.rc_text_emotion_141);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Victory]", R.string.rc_text_emotion_142);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Weak]", R.string.rc_text_emotion_143);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fist]", R.string.rc_text_emotion_144);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Strong]", R.string.rc_text_emotion_145);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Bye-bye]", R.string.rc_text_emotion_159);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fingers crossed]", R.string.rc_text_emotion_147);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Say hello]", R.string.rc_text_emotion_148);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Clap your hands]", R.string.rc_text_emotion_149);
        // HashMap keys match case-sensitively, so [rock] here is distinct from [Rock climbing],
        // and a token written as [ROCK] would not match.
        ENGLISH_TEXT_TO_RES_ID_EN.put("[rock]", R.string.rc_text_emotion_160);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Pinch your fingers]", R.string.rc_text_emotion_151);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Easily handle]", R.string.rc_text_emotion_152);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Raise your hand]", R.string.rc_text_emotion_153);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[High five]", R.string.rc_text_emotion_154);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Namaste]", R.string.rc_text_emotion_155);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Left fist]", R.string.rc_text_emotion_129);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Right fist]", R.string.rc_text_emotion_130);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Ghost]", R.string.rc_text_emotion_114);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Goblin]", R.string.rc_text_emotion_112);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Ogre]", R.string.rc_text_emotion_111);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Impatient]", R.string.rc_text_emotion_109);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Evil laugh]", R.string.rc_text_emotion_110);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cover your ears]", R.string.rc_text_emotion_164);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cover your mouth]", R.string.rc_text_emotion_165);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shining heart]", R.string.rc_text_emotion_167);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Heartbeat]", R.string.rc_text_emotion_168);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shaking heart]", R.string.rc_text_emotion_169);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Heart with Ribbon]", R.string.rc_text_emotion_170);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[An arrow through the heart]", R.string.rc_text_emotion_171);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Heart]", R.string.rc_text_emotion_173);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Robot]", R.string.rc_text_emotion_117);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Swimming]", R.string.rc_text_emotion_174);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Water polo]", R.string.rc_text_emotion_175);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Wrestling]", R.string.rc_text_emotion_176);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rock climbing]", R.string.rc_text_emotion_177);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Women's Basketball]", R.string.rc_text_emotion_178);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Horse]", R.string.rc_text_emotion_179);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Weightlifting]", R.string.rc_text_emotion_180);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rowing boat]", R.string.rc_text_emotion_181);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Skiing]", R.string.rc_text_emotion_182);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Surfing]", R.string.rc_text_emotion_183);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Golf]", R.string.rc_text_emotion_184);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Snowboarding]", R.string.rc_text_emotion_185);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Meditate]", R.string.rc_text_emotion_186);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Handball]", R.string.rc_text_emotion_187);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Roll-over]", R.string.rc_text_emotion_188);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Fencing]", R.string.rc_text_emotion_189);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Poker]", R.string.rc_text_emotion_190);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cheers]", R.string.rc_text_emotion_191);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Red Zhong]", R.string.rc_text_emotion_192);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Lollipop]", R.string.rc_text_emotion_193);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Donuts]", R.string.rc_text_emotion_194);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Birthday cake]", R.string.rc_text_emotion_195);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Cola]", R.string.rc_text_emotion_196);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Coffee]", R.string.rc_text_emotion_197);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Ice cream]", R.string.rc_text_emotion_198);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Popcorn]", R.string.rc_text_emotion_199);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Selfie]", R.string.rc_text_emotion_200);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Nail polish]", R.string.rc_text_emotion_201);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Bomb]", R.string.rc_text_emotion_202);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Joker]", R.string.rc_text_emotion_203);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Confetti ball]", R.string.rc_text_emotion_204);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Kiss Mark]", R.string.rc_text_emotion_205);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Knife]", R.string.rc_text_emotion_216);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Balloon]", R.string.rc_text_emotion_207);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[yes]", R.string.rc_text_emotion_218);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[OKR]", R.string.rc_text_emotion_219);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[NO]", R.string.rc_text_emotion_220);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[100 points]", R.string.rc_text_emotion_221);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Clown face]", R.string.rc_text_emotion_119);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Red envelope]", R.string.rc_text_emotion_213);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Shopping bag]", R.string.rc_text_emotion_214);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Kitchen knife]", R.string.rc_text_emotion_215);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Sleep]", R.string.rc_text_emotion_206);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Firecrackers]", R.string.rc_text_emotion_217);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Punch bump]", R.string.rc_text_emotion_208);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Rice]", R.string.rc_text_emotion_209);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Gift]", R.string.rc_text_emotion_210);
        ENGLISH_TEXT_TO_RES_ID_EN.put("[Carnival]", R.string.rc_text_emotion_211);

        // 初始化完整的中文表情文本到资源ID的映射
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[腼腆的笑]", R.string.rc_text_emotion_59); //对应英文：Shy smile [Shy smile]
        // Several Chinese-table keys are the same text as English keys: [666], [GET], [rock],
        // [yes], [OKR] and [NO]. They sit in both maps with the same id, so either lookup in
        // ensure finds them and both resolve to one EmojiInfo.
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[加油]", R.string.rc_text_emotion_107); //对应英文：Fighting [Fighting]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[鼓掌]", R.string.rc_text_emotion_75); //对应英文：Applaud [Applause]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[裂开]", R.string.rc_text_emotion_62); //对应英文：Cracking [Splitting]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[尴尬]", R.string.rc_text_emotion_48); //对应英文：Sweet [Embarrassed]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[尴尬的笑]", R.string.rc_text_emotion_6); //对应英文：Embarrassed [Laugh]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[笑哭]", R.string.rc_text_emotion_7); //对应英文：Lol [Laughing out loud]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[捂脸哭]", R.string.rc_text_emotion_105); //对应英文：Facepalm [Facepalm]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[大哭]", R.string.rc_text_emotion_89); //对应英文：Sob [Sob]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[特别不开心]", R.string.rc_text_emotion_34); //对应英文：Especially unhappy [Especially unhappy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[爆笑]", R.string.rc_text_emotion_8); //对应英文：Rofl [Burst of laughter]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[眨眼]", R.string.rc_text_emotion_51); //对应英文：Blink [Blinking eyes]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[666]", R.string.rc_text_emotion_162); //对应英文：666 [666]

        // 手势
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[好的]", R.string.rc_text_emotion_157); //对应英文：OK [OK]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[牛]", R.string.rc_text_emotion_150); //对应英文：Great [Cow]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[抱拳]", R.string.rc_text_emotion_158); //对应英文：Fold hands [Fists]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[祈求]", R.string.rc_text_emotion_146); //对应英文：Pray [Begging]

        ENGLISH_TEXT_TO_RES_ID_ZH.put("[飞吻]", R.string.rc_text_emotion_17); //对应英文：Blowkiss [Flying kiss]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[吃瓜]", R.string.rc_text_emotion_91); //对应英文：Onlooker [Eating melons]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[得意]", R.string.rc_text_emotion_78); //对应英文：Proud [Proud]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[淘气]", R.string.rc_text_emotion_21); //对应英文：Naughty [Naughty]

        ENGLISH_TEXT_TO_RES_ID_ZH.put("[口罩加油]", R.string.rc_text_emotion_108); //对应英文：Determined [Mask oil]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[生气]", R.string.rc_text_emotion_100); //对应英文：Furious [Angry]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[禁言]", R.string.rc_text_emotion_68); //对应英文：Mute [Mute]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[傲娇]", R.string.rc_text_emotion_25); //对应英文：Smart [Proud]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[我瞅瞅]", R.string.rc_text_emotion_26); //对应英文：Let me see [I'll see]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[捂眼睛]", R.string.rc_text_emotion_166); //对应英文：see-no-evil monkey [Cover eyes]

        ENGLISH_TEXT_TO_RES_ID_ZH.put("[瞌睡]", R.string.rc_text_emotion_106); //对应英文：Sleepy [Sleepiness]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[哇]", R.string.rc_text_emotion_29); //对应英文：Wow [Wow]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[爱恋]", R.string.rc_text_emotion_15); //对应英文：Love [Love]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[撇嘴]", R.string.rc_text_emotion_31); //对应英文：Sneer [Pursing mouth]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[可怜]", R.string.rc_text_emotion_96); //对应英文：Poor [Pitiful]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[玫瑰]", R.string.rc_text_emotion_222); //对应英文：Rose [Rose]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[GET]", R.string.rc_text_emotion_93); //对应英文：GET [GET]

        // 其他
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[气愤]", R.string.rc_text_emotion_58); //对应英文：Upset [Angry]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[头晕]", R.string.rc_text_emotion_37); //对应英文：Dizzy [Dizziness]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[吐]", R.string.rc_text_emotion_38); //对应英文：Nauseated [Nausea]
        // 压力相关
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[叹气]", R.string.rc_text_emotion_39); //对应英文：Sigh [Sighing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[不能忍受]", R.string.rc_text_emotion_41); //对应英文：Unbearable [Unbearable]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[擦鼻涕]", R.string.rc_text_emotion_42); //对应英文：Nose wipe [Wipe your nose]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[疲惫]", R.string.rc_text_emotion_43); //对应英文：Exhausted [Tired]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[心碎]", R.string.rc_text_emotion_172); //对应英文：heartbreak [heartbreak]
        // 悲伤情绪
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[狼狈]", R.string.rc_text_emotion_45); //对应英文：Fazed [Embarrassed]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[哭脸]", R.string.rc_text_emotion_46); //对应英文：Crying face [Crying face]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[流汗]", R.string.rc_text_emotion_47); //对应英文：Sweating [Sweating]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[没脸看]", R.string.rc_text_emotion_13); //对应英文：Ashamed [Ashamed]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[好困]", R.string.rc_text_emotion_49); //对应英文：So sleepy [So sleepy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[害怕]", R.string.rc_text_emotion_50); //对应英文：Scared [Scared]
        // 其他表情
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[光环]", R.string.rc_text_emotion_11); //对应英文：Halo [Halo]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[嘘]", R.string.rc_text_emotion_53); //对应英文：Shh [Shh]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[嘻嘻]", R.string.rc_text_emotion_54); //对应英文：Hee hee [Hee hee]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[无语]", R.string.rc_text_emotion_55); //对应英文：Speechless [Speechless]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[惊讶]", R.string.rc_text_emotion_66); //对应英文：Surprised [Surprised]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[思考]", R.string.rc_text_emotion_57); //对应英文：Thinking [Thinking]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[粪便]", R.string.rc_text_emotion_113); //对应英文：Shit [Stool]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[挤眼]", R.string.rc_text_emotion_23); //对应英文：Playful [Winking]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[迷茫]", R.string.rc_text_emotion_60); //对应英文：Confused [Confused]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[流口水]", R.string.rc_text_emotion_61); //对应英文：Drooling [Drool]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[害羞]", R.string.rc_text_emotion_10); //对应英文：Shy [Shy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[量体温]", R.string.rc_text_emotion_63); //对应英文：Ill [Measure body temperature]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[脸红]", R.string.rc_text_emotion_64); //对应英文：Blush [Blush]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[惊愕]", R.string.rc_text_emotion_67); //对应英文：Shocked [Shocked]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[歪嘴笑]", R.string.rc_text_emotion_30); //对应英文：Crooked mouth smile [Crooked mouth smile]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[喝多了]", R.string.rc_text_emotion_69); //对应英文：Drunk [Drunk]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[害羞打招呼]", R.string.rc_text_emotion_73); //对应英文：Hello to all [Shy hello]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[流泪]", R.string.rc_text_emotion_9); //对应英文：Shed tears [Shed tears]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[愤怒]", R.string.rc_text_emotion_76); //对应英文：Angry [Angry]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[翻白眼]", R.string.rc_text_emotion_77); //对应英文：Roll eyes [Roll eyes]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[吹口哨]", R.string.rc_text_emotion_90); //对应英文：Party face [Whistle]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[戴口罩]", R.string.rc_text_emotion_79); //对应英文：Wear a mask [Wear a mask]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[爆炸头]", R.string.rc_text_emotion_92); //对应英文：Explosion head [Explosion head]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[打呵欠]", R.string.rc_text_emotion_81); //对应英文：Yawn [Yawn]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[愁容]", R.string.rc_text_emotion_82); //对应英文：Sad look [Worried face]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[馋]", R.string.rc_text_emotion_83); //对应英文：Greedy [Greedy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[哦]", R.string.rc_text_emotion_84); //对应英文：Oh [Oh]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[受伤]", R.string.rc_text_emotion_85); //对应英文：Injured [Injured]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[钱嘴脸]", R.string.rc_text_emotion_86); //对应英文：Money money money [Money mouth face]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[恶心]", R.string.rc_text_emotion_88); //对应英文：Disgusting [Disgusting]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[亲亲]", R.string.rc_text_emotion_19); //对应英文：Kiss [Kiss]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[接吻]", R.string.rc_text_emotion_18); //对应英文：Whistle [Kissing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[开心的亲]", R.string.rc_text_emotion_20); //对应英文：Happy kiss [Happy kiss]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[吐舌头]", R.string.rc_text_emotion_22); //对应英文：Stick out tongue [Stick out tongue]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[滑稽]", R.string.rc_text_emotion_24); //对应英文：Funniosity [Funny]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[微笑]", R.string.rc_text_emotion_12); //对应英文：Smile [Smile]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[可怕]", R.string.rc_text_emotion_97); //对应英文：Fear [Horrible]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[恐惧]", R.string.rc_text_emotion_98); //对应英文：Horrible [Horror]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[冷]", R.string.rc_text_emotion_99); //对应英文：Chill [Cold (情绪)]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[牛仔]", R.string.rc_text_emotion_163); //对应英文：cowboy [Cowboy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[热]", R.string.rc_text_emotion_101); //对应英文：Hot [Hot]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[骂人]", R.string.rc_text_emotion_102); //对应英文：Swear [Cursing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[云里雾里]", R.string.rc_text_emotion_103); //对应英文：Cloudy [Cloudy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[长鼻子]", R.string.rc_text_emotion_104); //对应英文：Long nose [Long nose]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[呆呆地看]", R.string.rc_text_emotion_80); //对应英文：Gawking [Stare blankly]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[咧嘴笑]", R.string.rc_text_emotion_1); //对应英文：Grin [Grin]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[睁眼笑]", R.string.rc_text_emotion_2); //对应英文：Chortle [Wink smile]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[笑眯眯]", R.string.rc_text_emotion_3); //对应英文：Beam [Smiling]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[笑容可掬]", R.string.rc_text_emotion_4); //对应英文：Giggle [Be kind]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[眯眼笑]", R.string.rc_text_emotion_5); //对应英文：Guffaw [Smile]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[书呆子]", R.string.rc_text_emotion_27); //对应英文：Nerd [Nerd]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[惬意]", R.string.rc_text_emotion_14); //对应英文：Comfortable [Comfortable]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[失望]", R.string.rc_text_emotion_32); //对应英文：Disappointed [Disappointed]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[老头]", R.string.rc_text_emotion_28); //对应英文：Old man [Old man]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[心满意足]", R.string.rc_text_emotion_16); //对应英文：Satisfied [Satisfied]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[疲倦]", R.string.rc_text_emotion_44); //对应英文：Tired [Tired]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[无奈]", R.string.rc_text_emotion_36); //对应英文：Helpless [Helpless]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[不开心]", R.string.rc_text_emotion_33); //对应英文：Unhappy [Not happy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[愣住]", R.string.rc_text_emotion_65); //对应英文：Stunned [Being stunned]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[不想说话]", R.string.rc_text_emotion_56); //对应英文：Don't want to talk [Don't want to talk]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[喜极而泣的猫]", R.string.rc_text_emotion_121); //对应英文：Cat crying with joy [Cat crying with joy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[惊讶的猫]", R.string.rc_text_emotion_126); //对应英文：Surprised cat [Surprised cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[不屑的猫]", R.string.rc_text_emotion_123); //对应英文：Disdainful cat [Skeptical cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[哭泣的猫]", R.string.rc_text_emotion_124); //对应英文：Crying cat [Crying cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[生气的猫]", R.string.rc_text_emotion_125); //对应英文：Angry cat [Angry cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[接吻猫]", R.string.rc_text_emotion_127); //对应英文：Kissing cat [Kiss cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[花心的猫咪]", R.string.rc_text_emotion_128); //对应英文：Flirtatious cat [Casanova cat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[笑猫]", R.string.rc_text_emotion_120); //对应英文：Laughing cat [Cat laughing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[奖杯]", R.string.rc_text_emotion_212); //对应英文：Trophy [Trophy]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[迎面而来的拳头]", R.string.rc_text_emotion_131); //对应英文：Oncoming fist [An advancing fist]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[与我无关]", R.string.rc_text_emotion_132); //对应英文：Nothing to do with me [Nothing to do with me]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[反手向上]", R.string.rc_text_emotion_133); //对应英文：Backhand up [reversed hand up]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[向上]", R.string.rc_text_emotion_136); //对应英文：Up [up]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[摇滚]", R.string.rc_text_emotion_135); //对应英文：Rock and roll [Rock]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[中指]", R.string.rc_text_emotion_134); //对应英文：Middle finger [Middle finger]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[向下]", R.string.rc_text_emotion_137); //对应英文：Down [down]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[向右]", R.string.rc_text_emotion_138); //对应英文：To the right [To the right]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[向左]", R.string.rc_text_emotion_139); //对应英文：To the left [To the left]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[握手]", R.string.rc_text_emotion_140); //对应英文：Handshake [Shake hands]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[手写]", R.string.rc_text_emotion_141); //对应英文：Handwritten [handwriting]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[胜利]", R.string.rc_text_emotion_142); //对应英文：Victory [Victory]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[弱]", R.string.rc_text_emotion_143); //对应英文：Weak [weak]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[拳头]", R.string.rc_text_emotion_144); //对应英文：Fist [Fist]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[强壮]", R.string.rc_text_emotion_145); //对应英文：Strong [strong]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[拜拜]", R.string.rc_text_emotion_159); //对应英文：Bye-bye [Bye-bye]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[祈祷]", R.string.rc_text_emotion_147); //对应英文：Fingers crossed [Prayer]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[问好]", R.string.rc_text_emotion_148); //对应英文：Say hello [Say hello]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[拍手]", R.string.rc_text_emotion_149); //对应英文：Clap your hands [Clap your hands]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[rock]", R.string.rc_text_emotion_160); //对应英文：rock [rock]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[捏手指]", R.string.rc_text_emotion_151); //对应英文：Pinch your fingers [Pinch your fingers]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[拿捏]", R.string.rc_text_emotion_152); //对应英文：Easily handle [Handle]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[举手]", R.string.rc_text_emotion_153); //对应英文：Raise your hand [raise hand]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[击掌]", R.string.rc_text_emotion_154); //对应英文：High five [high five]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[合十]", R.string.rc_text_emotion_155); //对应英文：Namaste [Palms together]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[左拳]", R.string.rc_text_emotion_129); //对应英文：Left Fist [Left fist]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[右拳]", R.string.rc_text_emotion_130); //对应英文：Right fist [Right fist]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[鬼]", R.string.rc_text_emotion_114); //对应英文：Ghost [Ghost]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[妖精]", R.string.rc_text_emotion_112); //对应英文：Goblin [Goblin]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[食人魔]", R.string.rc_text_emotion_111); //对应英文：Ogre [Man-eating demon]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[急躁]", R.string.rc_text_emotion_109); //对应英文：Impatient [Impatient]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[邪恶笑]", R.string.rc_text_emotion_110); //对应英文：Evil laugh [Evil smile]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[捂耳朵]", R.string.rc_text_emotion_164); //对应英文：Cover your ears [Cover your ears]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[捂嘴]", R.string.rc_text_emotion_165); //对应英文：Cover your mouth [Cover a mouth]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[动心]", R.string.rc_text_emotion_167); //对应英文：Shining heart [shining heart]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[心动]", R.string.rc_text_emotion_168); //对应英文：Heartbeat [Heartbeat]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[跳动的心]", R.string.rc_text_emotion_169); //对应英文：Shaking heart [Beating heart]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[心形礼物]", R.string.rc_text_emotion_170); //对应英文：Heart with Ribbon [Heart Gift]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[一箭穿心]", R.string.rc_text_emotion_171); //对应英文：An arrow through the heart [An arrow through the heart]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[心]", R.string.rc_text_emotion_173); //对应英文：Heart [heart]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[机器人]", R.string.rc_text_emotion_117); //对应英文：Robot [Robot]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[游泳]", R.string.rc_text_emotion_174); //对应英文：Swimming [Swimming]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[水球]", R.string.rc_text_emotion_175); //对应英文：Water polo [Water Polo]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[摔跤]", R.string.rc_text_emotion_176); //对应英文：Wrestling [Wrestling]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[攀岩]", R.string.rc_text_emotion_177); //对应英文：Rock climbing [Rock climbing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[女子篮球]", R.string.rc_text_emotion_178); //对应英文：Women's Basketball [Women's Basketball]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[马]", R.string.rc_text_emotion_179); //对应英文：Horse [horse]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[举重]", R.string.rc_text_emotion_180); //对应英文：Weightlifting [weightlifting]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[划艇]", R.string.rc_text_emotion_181); //对应英文：Rowing boat [rowing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[滑雪]", R.string.rc_text_emotion_182); //对应英文：Skiing [Skiing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[个人冲浪]", R.string.rc_text_emotion_183); //对应英文：Surfing [Individual Surfing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[高尔夫]", R.string.rc_text_emotion_184); //对应英文：Golf [Golf]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[单板]", R.string.rc_text_emotion_185); //对应英文：Snowboarding [monoboard]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[打坐]", R.string.rc_text_emotion_186); //对应英文：Meditate [Sitting Meditation]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[打手球]", R.string.rc_text_emotion_187); //对应英文：Handball [Play handball]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[侧滚翻]", R.string.rc_text_emotion_188); //对应英文：Roll-over [Side rollover]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[击剑]", R.string.rc_text_emotion_189); //对应英文：Fencing [Fencing]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[扑克]", R.string.rc_text_emotion_190); //对应英文：Poker [Poker]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[干杯]", R.string.rc_text_emotion_191); //对应英文：Cheers [Cheers]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[红中]", R.string.rc_text_emotion_192); //对应英文：Red Zhong [Red Zhong]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[棒棒糖]", R.string.rc_text_emotion_193); //对应英文：Lollipop [lollipop]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[甜甜圈]", R.string.rc_text_emotion_194); //对应英文：Donuts [donuts]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[生日蛋糕]", R.string.rc_text_emotion_195); //对应英文：Birthday cake [birthday cake]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[可乐]", R.string.rc_text_emotion_196); //对应英文：Cola [Coke]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[咖啡]", R.string.rc_text_emotion_197); //对应英文：Coffee [coffee]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[冰淇淋]", R.string.rc_text_emotion_198); //对应英文：Ice cream [ice cream]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[爆米花]", R.string.rc_text_emotion_199); //对应英文：Popcorn [popcorn]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[自拍]", R.string.rc_text_emotion_200); //对应英文：Selfie [Selfie]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[指甲油]", R.string.rc_text_emotion_201); //对应英文：Nail polish [nail polish]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[炸弹]", R.string.rc_text_emotion_202); //对应英文：Bomb [bomb]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[小丑]", R.string.rc_text_emotion_203); //对应英文：Joker [Joker]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[五彩纸屑球]", R.string.rc_text_emotion_204); //对应英文：Confetti ball [Confetti Ball]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[吻]", R.string.rc_text_emotion_205); //对应英文：Kiss Mark [kiss mark]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[刀]", R.string.rc_text_emotion_216); //对应英文：Knife [knife]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[气球]", R.string.rc_text_emotion_207); //对应英文：Balloon [balloon]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[yes]", R.string.rc_text_emotion_218); //对应英文：yes [yes]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[OKR]", R.string.rc_text_emotion_219); //对应英文：OKR [OKR]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[NO]", R.string.rc_text_emotion_220); //对应英文：NO [NO]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[100分]", R.string.rc_text_emotion_221); //对应英文：100 points [100 points]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[小丑脸]", R.string.rc_text_emotion_119); //对应英文：Clown face [Clown face]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[红包]", R.string.rc_text_emotion_213); //对应英文：Red envelope [red envelope]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[购物袋]", R.string.rc_text_emotion_214); //对应英文：Shopping bag [shopping bag]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[菜刀]", R.string.rc_text_emotion_215); //对应英文：Kitchen knife [kitchen knife]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[睡觉]", R.string.rc_text_emotion_206); //对应英文：Sleep [Sleep]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[鞭炮]", R.string.rc_text_emotion_217); //对应英文：Firecrackers [firecrackers]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[碰拳]", R.string.rc_text_emotion_208); //对应英文：Punch bump [punch bump]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[米饭]", R.string.rc_text_emotion_209); //对应英文：Rice [rice]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[礼物]", R.string.rc_text_emotion_210); //对应英文：Gift [gift]
        ENGLISH_TEXT_TO_RES_ID_ZH.put("[狂欢]", R.string.rc_text_emotion_211); //对应英文：Carnival [carnival]
    }

    /**
     * 从配置文件加载表情映射表
     */
    private static void loadEmojiMapsFromConfig(Context context) throws Exception {
        // Both handles start null, so the finally block closes only what was actually opened.
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // open throws an IOException when the asset is absent. init catches it and answers
            // with the fallback tables.
            inputStream = context.getAssets().open("emoji_mapping.json");
            // Decoding as UTF-8 keeps the Chinese keys intact.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, which JSON does not need between tokens.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }

            // 解析JSON配置文件
            JSONObject root = new JSONObject(jsonBuilder.toString());
            // getJSONArray throws JSONException if the root has no emoji_mappings array, which
            // ends the load before any entry is added.
            JSONArray fontConfigs = root.getJSONArray("emoji_mappings");

            // 遍历配置文件中的每个表情映射
            for (int i = 0; i < fontConfigs.length(); i++) {
                JSONObject fontConfig = fontConfigs.getJSONObject(i);
                // getString throws for a missing key. One incomplete entry therefore aborts the
                // rest of the file, while entries read before it stay in the maps.
                String englishText = fontConfig.getString("en");  // 英文格式化文本
                String chineseText = fontConfig.getString("zh");  // 中文格式化文本
                String resIdStr = fontConfig.getString("res_id"); // 资源ID字符串

                // 获取对应的资源ID
                int resId = context.getResources().getIdentifier(resIdStr, "string", context.getPackageName());
                // An unknown name skips the whole entry, so neither its English nor its Chinese
                // text gets mapped.
                if (resId != 0) {
                    // 同时添加英文和中文的映射
                    ENGLISH_TEXT_TO_RES_ID_EN.put(englishText, resId);
                    ENGLISH_TEXT_TO_RES_ID_ZH.put(chineseText, resId);
                } else {
                    Log.w(TAG, "Resource not found: " + resIdStr);
                }
            }

            // Counts the distinct English keys now in the map. Repeated en texts or skipped names
            // make this smaller than the number of entries read.
            Log.i(TAG, "Loaded " + ENGLISH_TEXT_TO_RES_ID_EN.size() + " emoji mappings from config");
        } finally {
            if (reader != null) {
                // Close failures are ignored, so an exception from the parse above, if any, is the
                // one that reaches init.
                try { reader.close(); } catch (Exception e) {}
            }
            if (inputStream != null) {
                // This second close covers the case where the stream opened but building the
                // reader failed, leaving reader null.
                try { inputStream.close(); } catch (Exception e) {}
            }
        }
    }

    // 预加载表情资源并建立表情映射表
    public static void preloadEmojis(Context context) {
        // 存储context供EmojiImageSpan使用
        mContext = context.getApplicationContext();
        
        // 清除现有的表情映射
        sEmojiMap.clear();
        // Only the code map and list are cleared. sEnEmojiMap and sZhEmojiMap keep earlier
        // entries, which the puts below overwrite key by key.
        sEmojiList.clear();
        
        // The three arrays are parallel: entry i of the code, image and description arrays
        // describe one emoji. They are found by name through getIdentifier in the given context's
        // package.
        TypedArray typedArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_code", "array", context.getPackageName()));
        TypedArray iconArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_imgres", "array", context.getPackageName()));
        TypedArray strArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_description", "array", context.getPackageName()));


        // Only the code and image arrays are compared. All three are recycled before throwing, so
        // the TypedArrays go back to the resources pool.
        if (typedArray.length() != iconArray.length()) {
            typedArray.recycle();
            iconArray.recycle();
            strArray.recycle();
            // Inside init this exception sends control to the catch block, which loads the
            // fallback tables and calls preloadEmojis again.
            throw new RuntimeException("Emoji resource init fail.");
        }

        // Pre-increment in the condition makes i run from 0 to length minus 1, the same range as a
        // plain counting loop.
        for (int i = -1; ++i < typedArray.length(); ) {
            // getResourceId returns the -1 default for a slot that is not a resource reference, so
            // such an entry would carry -1 in that field.
            EmojiInfo emoji = new EmojiInfo(typedArray.getResourceId(i, -1), iconArray.getResourceId(i, -1), strArray.getResourceId(i, -1));

            //格式为:[表情描述],如[哈哈]
            sEmojiMap.put(context.getResources().getString(typedArray.getResourceId(i, -1)), emoji);
            // A code text that appears twice replaces the earlier map entry, but both EmojiInfo
            // objects stay in the list. The list can therefore be longer than sEmojiMap.
            sEmojiList.add(emoji);

        }

        //基于新的英文文本到资源ID映射，初始化英文和中文表情映射表
        for (Map.Entry<String, Integer> entry : ENGLISH_TEXT_TO_RES_ID_EN.entrySet()) {
            // Values are string resource ids, and EmojiInfo.code holds the id of the code array's
            // string resource, so equal ids link a name to its emoji.
            String englishText = entry.getKey();
            int resId = entry.getValue();
            EmojiInfo emoji = null;
            // 查找对应的EmojiInfo对象
            for (EmojiInfo e : sEmojiList) {
                // Linear scan per name: N names and M emoji cost about N times M comparisons. The
                // first EmojiInfo with that code wins.
                if (e.code == resId) {
                    emoji = e;
                    break;
                }
            }
            // A name whose id is not in the code array is dropped without a log line, so ensure
            // will leave that text as plain text.
            if (emoji != null) {
                // 将英文文本作为键，EmojiInfo作为值添加到英文表情映射表
                sEnEmojiMap.put(englishText, emoji);
            }
        }
        
        // 同样处理中文表情映射
        for (Map.Entry<String, Integer> entry : ENGLISH_TEXT_TO_RES_ID_ZH.entrySet()) {
            // Same linking as above for the Chinese texts. An English and a Chinese text with one
            // id end up sharing a single EmojiInfo object.
            String chineseText = entry.getKey();
            int resId = entry.getValue();
            EmojiInfo emoji = null;
            // 查找对应的EmojiInfo对象
            for (EmojiInfo e : sEmojiList) {
                if (e.code == resId) {
                    emoji = e;
                    break;
                }
            }
            if (emoji != null) {
                // 将中文文本作为键，EmojiInfo作为值添加到中文表情映射表
                sZhEmojiMap.put(chineseText, emoji);
            }
        }
        
        // 初始化density
        density = context.getResources().getDisplayMetrics().density;

        // Recycled only after every getResourceId call, because a recycled TypedArray must not be
        // read again.
        iconArray.recycle();
        typedArray.recycle();
        strArray.recycle();
    }

    /**
     * Rebuilds the in-memory recent state for the current user from storage and throws away any
     * queued picks.
     */
    public static void initRecently(Context context) {
        // Clearing selectedRecentlyEmojiList drops picks that updateCacheRecentlyEmoji has not yet
        // written.
        sRecentlyEmojiManageList.clear();
        selectedRecentlyEmojiList.clear();
        // The load below replaces sRecentlyEmojiList only on a successful parse. When nothing is
        // stored or the text fails to parse, this cleared list stays in place.
        sRecentlyEmojiList.clear();

        // Stack is a Vector, so addAll copies its items bottom to top, which is the stored order.
        // The manage list therefore starts with the stored first element, the most recent pick.
        sRecentlyEmojiManageList.addAll(AndroidTextEmotionController.getRecentlyEmojiFinalList(context));

        // The listener runs on the UI thread and reads sRecentlyEmojiList only when it runs, so it
        // gets the list the load just installed.
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null) {
                    refreshListener.refreshRecentlyData(sRecentlyEmojiList);
                }
            }
        });
    }

    /**
     * Parses the stored JSON for the current user and pushes its items onto a Stack in stored
     * order, so the top of the stack is the last stored item. As a side effect it replaces
     * sRecentlyEmojiList with the parsed list.
     */
    public static Stack<EmojiInfo> getRecentlyEmojiFinalList(Context context) {
        Stack<EmojiInfo> recentlyEmojiManageStack = new Stack<>();
        // Without a user id there is no key to read, so an empty stack comes back and
        // sRecentlyEmojiList is left as it was.
        if (!TextUtils.isEmpty(CacheManager.getInstance().getUserId())) {
            // The key is this prefix plus the user id, so each user on the device has a separate
            // list. updateCacheRecentlyEmoji writes under the same key.
            String temp = SPUtil.get(context, "key_recentley_emotion_" + CacheManager.getInstance().getUserId());
            if (!TextUtils.isEmpty(temp)) {
                try {
                    // Gson builds EmojiInfo objects from their three int fields. The TypeToken
                    // subclass carries the generic List<EmojiInfo> type that a plain class literal
                    // would lose.
                    sRecentlyEmojiList = new Gson().fromJson(temp, new TypeToken<List<EmojiInfo>>() {
                    }.getType());
                    // The parsed value can be null or empty, and then nothing is pushed.
                    if (sRecentlyEmojiList != null && sRecentlyEmojiList.size() != 0) {
                        for (EmojiInfo info : sRecentlyEmojiList) {
                            recentlyEmojiManageStack.push(info);
                        }
                    }
                } catch (JsonSyntaxException e) {
                }
            }
        }

        return recentlyEmojiManageStack;
    }


    /**
     * 修改关于最近表情的数据结构
     */
    public synchronized static void updateCacheRecentlyEmoji(Context context) {


        // Synchronized on the class, so two calls never interleave. Trimming runs only when more
        // than eight picks are queued; a shorter queue with repeats is deduplicated further down
        // through distinctList.
        if (selectedRecentlyEmojiList.size() > MAX_RECENTLY_LIST_CAPACITY) {
            // Repeats go first (the first pick of each counts, as below), then all but the newest
            // eight distinct picks, the most the stored list can keep.
            for (int i = selectedRecentlyEmojiList.size() - 1; i > 0; i--) {
                // indexOf finds the first equal entry, so any later copy sits past it and is
                // removed. Walking from the end keeps the indexes of entries not yet visited valid
                // after each removal.
                if (selectedRecentlyEmojiList.indexOf(selectedRecentlyEmojiList.get(i)) < i) {
                    selectedRecentlyEmojiList.remove(i);
                }
            }
            // Example: picks A,B,A,C,D,E,F,G,H,I,J (eleven) shrink to ten distinct A,B,C through
            // J. The subList clear then drops the two oldest, A and B, leaving C through J.
            int size = selectedRecentlyEmojiList.size();
            if (size > MAX_RECENTLY_LIST_CAPACITY) {
                selectedRecentlyEmojiList.subList(0, size - MAX_RECENTLY_LIST_CAPACITY).clear();
            }
        }

        // Works only on copies. sRecentlyEmojiManageList is not changed here and
        // selectedRecentlyEmojiList is only trimmed to its newest distinct picks, so the in-memory
        // recent list keeps its old contents and only the stored JSON holds the update.
        List<EmojiInfo> emojiListCopy = Collections.synchronizedList(new ArrayList<>(selectedRecentlyEmojiList));
        LinkedList<EmojiInfo> emojiManageListCopy = new LinkedList<>(sRecentlyEmojiManageList);

        // Nothing is written when no picks are queued.
        if (emojiListCopy != null && emojiListCopy.size() > 0) {
            // Keeps the first occurrence of each emoji in pick order, so distinctList runs oldest
            // first. contains relies on EmojiInfo.equals over all three ids.
            List<EmojiInfo> distinctList = new ArrayList<>();
            for (EmojiInfo emojiInfo : emojiListCopy) {
                if (!distinctList.contains(emojiInfo)) {
                    distinctList.add(emojiInfo);
                }
            }
            // A non-empty stored list gets each pick moved or inserted at its front. An empty one
            // is built from the picks alone.
            if (emojiManageListCopy.size() != 0) {
                for (EmojiInfo emojiInfo : distinctList) {
                    // Example: stored A,B,C and picks D,A,D. distinctList is D,A. D is new and
                    // goes first, giving D,A,B,C; then A moves to the front, giving A,D,B,C, which
                    // is saved.
                    updateCacheRecentlyEmojiSingle(emojiInfo, emojiManageListCopy);
                }

                // Gson writes the list front to back, so the stored JSON starts with the most
                // recent emoji, the order getRecentlyEmojiFinalList reads back.
                String json = new Gson().toJson(emojiManageListCopy);
                SPUtil.put(context, "key_recentley_emotion_" + CacheManager.getInstance().getUserId(), json);
            } else {
                if (distinctList.size() != 0) {
                    // Reversing puts the newest pick first, matching the front-is-newest order of
                    // the other branch.
                    Collections.reverse(distinctList);
                    if (distinctList.size() > MAX_RECENTLY_LIST_CAPACITY) {
                        distinctList = distinctList.subList(0, MAX_RECENTLY_LIST_CAPACITY);
                    }
                    String json = new Gson().toJson(distinctList);
                    SPUtil.put(context, "key_recentley_emotion_" + CacheManager.getInstance().getUserId(), json);
                }

            }
        }
    }

    /**
     * 更新全部单个表情，依次入栈，保存顺序
     */
    private static void updateCacheRecentlyEmojiSingle(EmojiInfo info, LinkedList<EmojiInfo> sRecentlyEmojiManageList) {
        // The parameter shadows the static field of the same name, so this changes only the list
        // it is given. Its only caller passes the copy made in updateCacheRecentlyEmoji.
        if (sRecentlyEmojiManageList.contains(info)) {
            // remove drops the first equal entry and push adds at the head, so an emoji already
            // listed moves to the front and the size does not change.
            sRecentlyEmojiManageList.remove(info);
            sRecentlyEmojiManageList.push(info);
            return;
        } else {
            // A new emoji fills a free slot at the front while fewer than eight are listed.
            if (sRecentlyEmojiManageList.size() < MAX_RECENTLY_LIST_CAPACITY) {
                sRecentlyEmojiManageList.addFirst(info);
                return;
            } else {
                // At capacity the last entry, the oldest, is dropped before the new one is pushed,
                // so a list that starts at eight stays at eight.
                sRecentlyEmojiManageList.removeLast();
                sRecentlyEmojiManageList.push(info);
                return;
            }
        }
    }


    /**
     * 获取表情列表数据
     *
     * @return 表情对象列表
     */
    public static List<EmojiInfo> getEmojiList() {
        // Returns the shared list itself, not a copy. preloadEmojis clears and refills this same
        // object, so a held reference sees reloads.
        return sEmojiList;
    }

    /**
     * 获取最新表情列表数据
     *
     * @return 表情对象列表
     */
    public static List<EmojiInfo> getRecentlyEmojiList() {
        // Returns the current reference. Loading replaces the list object, so a reference fetched
        // before initRecently keeps pointing at the replaced list.
        return sRecentlyEmojiList;
    }

    public static boolean isBigEmoji(String emojiCode) {
        // True only for keys of sEmojiMap, the code-array texts. English or Chinese names from the
        // mapping tables return false here even though ensure renders them.
        return sEmojiMap != null && sEmojiMap.containsKey(emojiCode);
    }

    public static Drawable getEmojiDrawable(String emojiCode) {
        Drawable drawable = null;

        if (isBigEmoji(emojiCode)) {
            EmojiInfo emoji = sEmojiMap.get(emojiCode);
            // Needs mContext from preloadEmojis. The drawable comes from the image id of the
            // matched EmojiInfo.
            drawable = AndroidTextEmotionController.mContext.getResources().getDrawable(emoji.resId);
        }

        // null for any code that is not in sEmojiMap.
        return drawable;
    }

    public static ImageSpan getEmojiImageSpan(String emojiCode, float textSize) {
        Drawable drawable = getEmojiDrawable(emojiCode);
        // An unknown code gives no span rather than an empty one.
        if (drawable == null) {
            return null;
        }
        // Square bounds of textSize pixels, truncated to int: for example, 26.7 gives a 26 by 26
        // image.
        drawable.setBounds(0, 0, (int) (textSize), (int) (textSize));
        // ALIGN_CENTER centres the image vertically in the line, unlike EmojiImageSpan, which
        // places its image on the line bottom.
        return new ImageSpan(drawable, ImageSpan.ALIGN_CENTER);
    }

    /**
     * 实现文本转换成对应表情
     */
    public static SpannableStringBuilder ensure(String text) {
        // Null or empty text gives null rather than an empty builder, so callers must handle null.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // Spans are set on the builder in place, so the returned object is the one ensure filled.
        ensure(spannable);

        return spannable;
    }

    /**
     * Same as the single-argument form, but spans are sized from textSize pixels instead of the
     * 12dp default.
     */
    public static SpannableStringBuilder ensure(String text, float textSize) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        ensure(spannable, textSize);

        return spannable;
    }

    public static boolean isEmotion(String text) {
        // Looks only in sEmojiMap. An English or Chinese name from the mapping tables returns
        // false even though ensure would turn it into an image.
        if (sEmojiMap.containsKey(text)) {
            // 中文表情
            return true;
        }
        return false;
    }

    /**
     * 将文本中形如[表情描述]的表情代码替换为表情图片
     */
    public static void ensure(Spannable spannable, float textSize) {
        // Works on a String snapshot. setSpan never changes the characters, so the match offsets
        // stay valid for the whole loop.
        String text = spannable.toString();
        // Non-greedy match from a '[' to the nearest ']': in "hi [Smile][Wow]" it finds [Smile] at
        // 3 to 10 and [Wow] at 10 to 15. In "[a[Smile]" the single match is the whole token, which
        // is no key, so nothing is replaced. The dot does not cross a line break.
        String regex = "(\\[(.*?)])";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        
        // Each call adds new span objects, so running ensure twice on the same Spannable leaves
        // two spans over each emoji.
        while (matcher.find()) {
            String match = matcher.group();
            int start = matcher.start();
            int end = matcher.end();
            
            // 同时处理中英文表情
            // 首先尝试匹配中文表情（使用新的中文映射表）
            if (sZhEmojiMap.containsKey(matcher.group())) {
                // The three branches add the same span, so the order only decides which map is
                // checked first. The span then looks the token up again in its own order, code map
                // first.
                spannable.setSpan(
                    new EmojiImageSpan(match, textSize),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // 如果没有找到对应的中文表情，尝试匹配英文表情
            else if (sEnEmojiMap.containsKey(matcher.group())) {
                spannable.setSpan(
                    new EmojiImageSpan(match, textSize),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // 如果以上都没有找到，尝试直接通过originalCode匹配
            else if (sEmojiMap.containsKey(matcher.group())) {
                spannable.setSpan(
                    new EmojiImageSpan(match, textSize),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
    }

    public static void ensure(Spannable spannable) {
        // textSize 0 tells EmojiImageSpan to fall back to its 12dp default.
        ensure(spannable, 0);
    }
    /**
     * Height from the font's top to its descent, rounded up: with top -20.5 and descent 5.2 it
     * returns 26.
     */
    public static int getFontHeight(float fontSize ) {

        // One static Paint is reused by every call, so its text size is whatever the latest call
        // set.
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.top);
    }
    /**
     * Replaces the covered characters with a square drawable whose side is the font height for the
     * given text size. The image is drawn with its lower edge on the line bottom.
     */
    public static class EmojiImageSpan extends ReplacementSpan {
        private WeakReference<Drawable> mDrawableRef;
        Drawable mDrawable;

        /**
         * Passes textSize 0, so the span gets the 12dp default.
         */
        private EmojiImageSpan(String code) {
            this(code, 0);
        }

        public EmojiImageSpan(String code, float textSize) {
            // The code can be a code-array text or an English or Chinese name. findEmojiInfo tries
            // them in that order.
            EmojiInfo emoji = findEmojiInfo(code);
            // An unknown code leaves mDrawable null.
            if (emoji == null) return;
            // mContext must already have been set by preloadEmojis.
            mDrawable = mContext.getResources().getDrawable(emoji.resId);
            if(textSize == 0f){//未传textSize的情况下，默认给12dp
                textSize = RongUtils.dip2px(12);
            }
            // Square bounds sized by getFontHeight, so the image is as tall as a line of text at
            // that size.
            int height = getFontHeight(textSize);
            mDrawable.setBounds(0, 0, height, height);
        }

        /**
         * The first map that holds the code wins. An English and a Chinese text linked to one id
         * both resolve to the same EmojiInfo.
         */
        private EmojiInfo findEmojiInfo(String code) {
            // 中文表情
            if (sEmojiMap != null && sEmojiMap.containsKey(code)) {
                return sEmojiMap.get(code);
            }
            // 英文表情
            else if (sEnEmojiMap != null && sEnEmojiMap.containsKey(code)) {
                return sEnEmojiMap.get(code);
            }
            // 中文表情
            else if (sZhEmojiMap != null && sZhEmojiMap.containsKey(code)) {
                return sZhEmojiMap.get(code);
            }
            return null;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
        /**
         * Reports the drawable width as the span width. When metrics are requested, it sets ascent
         * and top to minus the drawable height and descent and bottom to 0, so the line reserves
         * the full image height above the baseline.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            final Drawable d = getCachedDrawable();
            Rect rect = d.getBounds();

            if (fm != null) {
                // With a 26 px drawable, ascent and top both become -26.
                fm.ascent = -rect.bottom;
                fm.descent = 0;

                fm.top = fm.ascent;
                fm.bottom = 0;
            }

            return rect.right;
        }
        public static final int ALIGN_BOTTOM = 0; // 底部对齐
        /**
         * Moves the canvas to the span's x and to bottom minus the drawable height, so the image's
         * lower edge lands on the line bottom. save and restore keep the translation from leaking
         * into later drawing.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getCachedDrawable();
            canvas.save();

            final int dh = b.getBounds().bottom;
            // Example: bottom 60 and a 26 px image put the image's top edge at 34.
            int transY = bottom - dh;

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
        /**
         * Returns the weakly held drawable. When it was never set or has been cleared, it fetches
         * mDrawable again and caches it in a new weak reference.
         */
        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<>(d);
            }

            return d;
        }
    }



    /**
     * Counts distinct code texts in sEmojiMap, while the index-based getters below read
     * sEmojiList.
     */
    @Override
    public int getEmojiSize() {
        return sEmojiMap.size();
    }

    /**
     * index must lie within sEmojiList; List.get throws IndexOutOfBoundsException otherwise.
     */
    @Override
    public int getEmojiCode(int index) {
        return sEmojiList.get(index).code;
    }

    /**
     * Returns the description string id from the same list position as getEmojiCode.
     */
    @Override
    public int getEmojiStrId(int index){return sEmojiList.get(index).strId;}

    /**
     * The image id comes from sEmojiList at that position.
     */
    @Override
    public int getEmojiDrawableId(Context context, int index){return sEmojiList.get(index).resId;}

    /**
     * Queues a pick for the next updateCacheRecentlyEmoji. Anything that is not an EmojiInfo,
     * including null, is ignored.
     */
    @Override
    public void addSelectedEmoji(Object emojiInfo) {
        if (emojiInfo instanceof EmojiInfo) {
            EmojiInfo temp = (EmojiInfo) emojiInfo;
            // Picks are appended oldest first. Repeats stay until updateCacheRecentlyEmoji removes
            // them.
            selectedRecentlyEmojiList.add(temp);
        }

    }

    /**
     * An instance method that writes a static field, so the last call on any instance decides
     * which listener initRecently notifies.
     */
    public void setRefreshListener(IRefreshListener refreshListener) {
        AndroidTextEmotionController.refreshListener = refreshListener;
    }

    /**
     * Looks only in sEmojiMap and returns null for an unknown code. Each call writes an
     * error-level log line containing the code.
     */
    public static EmojiInfo getEmojiByCode(String originalCode) {
        Log.e(TAG, "getEmojiByCode" + originalCode);

        return sEmojiMap.get(originalCode);
    }

    /**
     * Serializable, and turned to and from JSON by Gson through its three int fields. All three
     * hold resource ids.
     */
    public static class EmojiInfo implements Serializable{

        /**
         * Id of the string resource whose text is the bracketed code. Names in the mapping tables
         * are linked to an emoji by this id.
         */
        public int code;
        /**
         * Drawable id of the emoji image.
         */
        public int resId;

        /**
         * String id of the emoji's description.
         */
        public int strId;

        public EmojiInfo(int code, int resId, int strId) {
            this.code = code;
            this.resId = resId;
            this.strId = strId;
        }

        // 重写equals方法，用于比较两个EmojiInfo对象是否相等
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Requires an exact class match, so a subclass instance never equals an EmojiInfo even
            // when its ids match.
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final EmojiInfo other = (EmojiInfo) obj;
            // All three ids must match. contains, remove and indexOf in the recent-list code rely
            // on this, so objects parsed from stored JSON match the ones preloadEmojis created.
            return this.code == other.code &&
                    this.resId == other.resId  &&
                    this.strId == other.strId;
        }

    }
}
