/*
 * Builds the conversation's input bar in code as one horizontal row and drives it from its own
 * listeners. Taps on the toggles and the send button go to the owner's InputPanelListener, while
 * text edits, delete keys and hold-to-talk touches are handled here. bindConversation supplies the
 * conversation that the mention, typing and voice calls use, and unbind releases the mention state
 * and throws away any recording in progress. The voiceMode flag, together with the types allowed
 * by setMessageTypes, decides which of the text field, talk button, send button and "+" toggle are
 * visible. Holding the talk button records AMR audio into the cache, and releasing it sends that
 * audio as a voice message unless the take was cancelled or was too short.
 */
package io.rong.imkit.conversation.extension.component.inputpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.common.IconLabel;
import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The input bar of a conversation: the voice/keyboard toggle, the text field (or, in voice mode,
 * the hold-to-talk button), the emoticon toggle, and the "+" toggle that the send button replaces
 * while there is text. It keeps the mention manager told of edits, tells the other side that the
 * user is typing or speaking, and records and sends voice messages.
 */
public class InputPanel {

    /** What the panel asks of its owner (the extension). */
    public interface InputPanelListener {
        /**
         * The owner gets the field itself, and nothing in this panel clears it, so emptying it
         * after a send is the owner's job.
         */
        void onSendClick(EditText editText);

        void onEmoticonToggleClick(View v);

        void onPluginToggleClick(View v);

        /** The text field got focus or the voice mode was entered: boards close. */
        void onInputFocus();
    }

    /**
     * The shortest gap between two typing-status signals, measured on the elapsedRealtime clock.
     */
    private static final long TYPING_INTERVAL_MS = 6000;
    /**
     * Takes shorter than this many whole seconds are dropped with a toast instead of being sent.
     */
    private static final int MIN_VOICE_SECONDS = 1;
    /**
     * Caps the recorder's duration and also the duration that is reported in the sent message.
     */
    private static final int MAX_VOICE_SECONDS = 60;

    private final Context context;
    private final LinearLayout root;
    private final ImageView voiceToggle;
    private final TextView voiceWord;
    private final EditText editText;
    private final TextView voiceButton;
    private final ImageView emoticonToggle;
    private final ImageView pluginToggle;
    private final TextView sendButton;
    private final InputPanelListener listener;

    /**
     * Both stay null until bindConversation runs. Until then, sendTyping returns early and the
     * mention calls receive nulls.
     */
    private Conversation.ConversationType conversationType;
    private String targetId;
    private boolean voiceMode;
    private long lastTypingSent;
    /**
     * A private copy of the allowed object names, or null when every type is allowed.
     */
    private List<String> messageTypes;

    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * The elapsedRealtime when recording started; stopRecording subtracts it to get the length of
     * the take.
     */
    private long recordStart;
    /**
     * Set while the finger is dragged above the talk button, so releasing the finger there
     * discards the take.
     */
    private boolean recordCancelled;

    public InputPanel(Context context, InputPanelListener listener) {
        this.context = context;
        this.listener = listener;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // dp truncates to whole pixels. For example, 6 dp at density 1.5 is 9 px and at density 2
        // is 12 px.
        int padding = dp(6);
        root.setPadding(padding, padding, padding, padding);

        voiceToggle = icon(R.drawable.rc_ext_toggle_voice);
        // Only the voice toggle's word is kept, because switchVoiceMode swaps it between the voice
        // and keyboard labels.
        voiceWord = addWithWord(voiceToggle, R.string.favorites_search_voice_category);

        editText = new EditText(context);
        editText.setId(R.id.rc_edit_text);
        editText.setMaxLines(4);
        // The text field and the hidden talk button both have weight 1, so whichever one is
        // visible fills the space the icons leave.
        root.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        voiceButton = new TextView(context);
        voiceButton.setText(R.string.rc_voice_press_to_input);
        voiceButton.setGravity(Gravity.CENTER);
        voiceButton.setPadding(padding, dp(10), padding, dp(10));
        voiceButton.setVisibility(View.GONE);
        root.addView(voiceButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        emoticonToggle = icon(R.drawable.rc_ext_toggle_emoji);
        addWithWord(emoticonToggle, R.string.res_label_icon_emoji);
        pluginToggle = icon(R.drawable.rc_ext_toggle_plugin);
        addWithWord(pluginToggle, R.string.res_label_icon_plugin);

        sendButton = new TextView(context);
        sendButton.setText(R.string.rce_send);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setPadding(dp(10), dp(6), dp(10), dp(6));
        sendButton.setVisibility(View.GONE);
        root.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        wire();
    }

    private ImageView icon(int drawable) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    private LinearLayout.LayoutParams iconParams() {
        int size = dp(30);
        return new LinearLayout.LayoutParams(size, size);
    }

    /** The toggle's art is a placeholder: its word goes under it, shown while it is and taking its taps. */
    private TextView addWithWord(ImageView toggle, int word) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // The icon sits above its word in a vertical cell, and the cell, not the icon, is what
        // gets added to the row.
        cell.addView(toggle, iconParams());
        IconLabel label = new IconLabel(context);
        label.setText(word);
        label.setTextAppearance(R.style.IconWord);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(2), 0, dp(2), 0);
        label.setIcon(toggle);
        cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public View getRootView() {
        return root;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Binds the panel to the conversation the text goes to. */
    public void bindConversation(Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        RongMentionManager.getInstance().createInstance(conversationType, targetId, editText);
    }

    public void unbind() {
        // Passing true makes stopRecording delete any take still in progress rather than send it.
        RongMentionManager.getInstance().destroyInstance(conversationType, targetId, editText);
        stopRecording(true);
    }

    /** Only these message types may be sent here (a robot's chat); null allows all. */
    public void setMessageTypes(List<String> messageTypes) {
        // The list is copied, so later changes to the caller's list don't alter what this panel
        // allows.
        this.messageTypes = messageTypes == null ? null : new ArrayList<>(messageTypes);
        voiceToggle.setVisibility(allows("RC:VcMsg") ? View.VISIBLE : View.GONE);
        emoticonToggle.setVisibility(allows("RC:TxtMsg") ? View.VISIBLE : View.GONE);
        // The media types are not given a button of their own. Instead they are stored as a
        // Boolean tag on the "+" toggle, which editTextChangeUpdateUi reads.
        boolean anyMedia = allows("RC:ImgMsg") || allows("RC:FileMsg") || allows("RC:SightMsg") || allows("RC:LBSMsg");
        pluginToggle.setTag(anyMedia);
        // When voice messages stop being allowed, voice mode is left so the text field comes back
        // into view.
        if (!allows("RC:VcMsg") && voiceMode) {
            switchVoiceMode(false);
        }
        editTextChangeUpdateUi();
    }

    private boolean allows(String objectName) {
        return messageTypes == null || messageTypes.contains(objectName);
    }

    /** Shows the send button while there is text, else the "+" toggle (when media may be sent). */
    public void editTextChangeUpdateUi() {
        // Voice mode counts as having no text, even if the hidden field still holds some. This way
        // the talk button is never paired with the send button.
        boolean hasText = editText.getText() != null && editText.getText().length() > 0 && !voiceMode;
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // A null tag counts as allowed, because FALSE.equals(null) is false. Before
        // setMessageTypes has run, "+" shows whenever there is no text.
        boolean mediaAllowed = !Boolean.FALSE.equals(pluginToggle.getTag());
        pluginToggle.setVisibility(!hasText && mediaAllowed ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void wire() {
        sendButton.setOnClickListener(v -> listener.onSendClick(editText));
        emoticonToggle.setOnClickListener(v -> {
            // Voice mode is left first so the text field is visible before the owner opens the
            // emoticon board.
            if (voiceMode) {
                switchVoiceMode(false);
            }
            listener.onEmoticonToggleClick(v);
        });
        pluginToggle.setOnClickListener(listener::onPluginToggleClick);
        voiceToggle.setOnClickListener(v -> {
            switchVoiceMode(!voiceMode);
            listener.onInputFocus();
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.onInputFocus();
            }
        });
        editText.setOnClickListener(v -> listener.onInputFocus());
        editText.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event is passed on. The mention manager's answer decides whether
            // the delete is consumed, and false lets the field delete as usual.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                return RongMentionManager.getInstance().onDeleteClick(conversationType, targetId, editText,
                        editText.getSelectionStart());
            }
            return false;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RongMentionManager.getInstance().onTextChanged(conversationType, targetId, start, before, count,
                        s.toString());
                // A count above zero means characters were inserted. Pure deletions don't signal
                // typing.
                if (count > 0) {
                    sendTyping("RC:TxtMsg");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so emptying the field swaps the send button back to
                // "+".
                editTextChangeUpdateUi();
            }
        });
        voiceButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecording();
                    voiceButton.setText(R.string.rc_voice_release_to_send);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A y below 0 means the finger is above the button's top edge. Moving back
                    // down clears the flag before release.
                    recordCancelled = event.getY() < 0;
                    return true;
                case MotionEvent.ACTION_UP:
                    voiceButton.setText(R.string.rc_voice_press_to_input);
                    stopRecording(recordCancelled);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    voiceButton.setText(R.string.rc_voice_press_to_input);
                    // A cancelled gesture, for example one taken over by a parent view, always
                    // discards the take.
                    stopRecording(true);
                    return true;
                default:
                    return false;
            }
        });
    }

    private void switchVoiceMode(boolean voice) {
        voiceMode = voice;
        voiceToggle.setImageResource(voice ? R.drawable.rc_ext_toggle_keyboard : R.drawable.rc_ext_toggle_voice);
        voiceWord.setText(voice ? R.string.res_label_icon_keyboard : R.string.favorites_search_voice_category);
        editText.setVisibility(voice ? View.GONE : View.VISIBLE);
        voiceButton.setVisibility(voice ? View.VISIBLE : View.GONE);
        if (!voice) {
            // Requesting focus normally fires the focus listener, which calls onInputFocus.
            editText.requestFocus();
        }
        editTextChangeUpdateUi();
    }

    /** Tells the other side of a private chat that this user is typing (at most every few seconds). */
    private void sendTyping(String typingContentType) {
        if (conversationType != Conversation.ConversationType.PRIVATE || TextUtils.isEmpty(targetId)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: with a signal sent at 10,000 ms, an edit at 13,000 ms is skipped and one at
        // 16,500 ms sends again.
        if (now - lastTypingSent < TYPING_INTERVAL_MS) {
            return;
        }
        lastTypingSent = now;
        RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, typingContentType);
    }

    private void startRecording() {
        // Any take still running is discarded, so at most one recorder and one file exist at a
        // time.
        stopRecording(true);
        recordCancelled = false;
        try {
            File dir = new File(context.getCacheDir(), "voice");
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // A millisecond timestamp in the name gives each take its own file in the cache's
            // voice folder.
            voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setMaxDuration(MAX_VOICE_SECONDS * 1000);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The start time is taken only after start() succeeds. A failure before that goes to
            // the catch, which frees the recorder and leaves recordStart unchanged.
            recordStart = SystemClock.elapsedRealtime();
            sendTyping("RC:VcMsg");
        } catch (IOException | RuntimeException e) {
            RLog.e("InputPanel", "can't record", e);
            releaseRecorder();
            Toast.makeText(context, R.string.rc_record_error_hint, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording(boolean cancel) {
        if (recorder == null) {
            return;
        }
        // Whole seconds, truncated: 1.9 s gives 1 and is sent, while 0.9 s gives 0 and is rejected
        // as too short.
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // If stop() throws, the recorder's output can't be used, so the take is treated as
            // cancelled.
            cancel = true;
        }
        releaseRecorder();
        if (cancel || voiceFile == null) {
            deleteVoiceFile();
            return;
        }
        if (seconds < MIN_VOICE_SECONDS) {
            Toast.makeText(context, R.string.rc_voice_short, Toast.LENGTH_SHORT).show();
            deleteVoiceFile();
            return;
        }
        // The wall-clock length can exceed the recorder's cap, for example 75 s when the finger is
        // held past 60 s, so it is clamped to 60.
        sendVoice(voiceFile, Math.min(seconds, MAX_VOICE_SECONDS));
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void deleteVoiceFile() {
        if (voiceFile != null && voiceFile.exists() && !voiceFile.delete()) {
            RLog.i("InputPanel", "can't delete " + voiceFile);
        }
        // The path is cleared even when the delete fails, so the next take never reuses it.
        voiceFile = null;
    }

    /** The audio travels inside the message (Base64); the file stays for playing it back here. */
    private void sendVoice(File file, int seconds) {
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read into memory, sized by its length on disk.
            byte[] audio = new byte[(int) file.length()];
            int read = 0;
            while (read < audio.length) {
                // read() may return fewer bytes than asked for, so the loop keeps going until the
                // buffer is full or the stream ends (n < 0).
                int n = in.read(audio, read, audio.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONObject json = new JSONObject();
            // Only the bytes actually read are encoded. A file that turns out shorter than its
            // reported length still produces valid content.
            json.put("content", Base64.encodeToString(audio, 0, read, Base64.NO_WRAP));
            json.put("duration", seconds);
            // The VoiceMessage is built from the UTF-8 bytes of this JSON, which carries the audio
            // and its length in seconds.
            VoiceMessage voice = new VoiceMessage(json.toString().getBytes("UTF-8"));
            voice.setUri(Uri.fromFile(file));
            Message message = Message.obtain(targetId, conversationType, voice);
            IMCenter.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
        } catch (IOException | JSONException e) {
            // Read and JSON errors are only logged, so the take is not sent and its file is left
            // in the cache.
            RLog.e("InputPanel", "can't send the voice message", e);
        }
    }
}
