/*
 * Shows the languages known to LanguageUtil in a list, marks the current one with a check icon,
 * and on a tap to a different language applies that locale, sets the push language and restarts
 * the app. The static selectLanguage field is the shared state: the intent extra seeds it, item
 * clicks overwrite it, and the static LanguagesAdapter reads it in bindView to decide which row
 * shows the check icon. createApp must inflate the layout and run initView before initData,
 * because initData attaches the adapter and click listener to listView.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.bean.LocaleLanguage;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.utils.language.RongConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingMultiLanguageActivity extends BaseActivity {

    private LanguagesAdapter languageAdapter;
    private ListView         listView;
    private LocaleLanguage curLanguage;
    /**
     * Static so the static nested LanguagesAdapter can read it without an activity reference; if
     * the intent carries no language, whatever value it already held in this process is kept.
     */
    private static String selectLanguage;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rce_activity_set_multi_language_layout);
        initView();
        initData();
    }

    private void initView() {
        listView = findViewById(R.id.rc_list_language);
    }


    private void initData() {
        if (getIntent() != null) {
            // The extra is optional; when it is missing or null, selectLanguage is left unchanged.
            curLanguage = (LocaleLanguage)getIntent().getSerializableExtra("selectedLanguage");
            if (curLanguage != null) {
                selectLanguage = curLanguage.keyName;
            }
        }
        HashMap<String, LocaleLanguage> hashMap = LanguageUtil.getInstance().getLanguageHashMap();
        // HashMap iteration order is not insertion order, so the row order is the map's internal
        // order, reversed.
        List<LocaleLanguage> allLanguageList = new ArrayList<>(hashMap.values());
        Collections.reverse(allLanguageList);

        languageAdapter = new LanguagesAdapter(this);
        listView.setAdapter(languageAdapter);
        languageAdapter.setLanguageList(allLanguageList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocaleLanguage language = (LocaleLanguage) languageAdapter.getItem(position);
                if (language == null || TextUtils.isEmpty(language.keyName)) {
                    return;
                }
                // A tap on the already selected language does nothing; otherwise the field is
                // updated before notifyDataSetChanged so the redraw moves the check icon to the
                // tapped row.
                if (!TextUtils.equals(language.keyName, selectLanguage)) {
                    selectLanguage = language.keyName;
                    Log.d(TAG, "切换语言onItemClick: selectedLanguage：" + selectLanguage);
                    languageAdapter.notifyDataSetChanged();

                    // keyName is parsed as a BCP 47 language tag, so the same string drives both
                    // the Locale built here and the push language code set later.
                    switchLanguageWork(Locale.forLanguageTag(language.keyName));
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);

        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView iconBackgroundView = view.findViewById(R.id.ibtn_back);
        iconBackgroundView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
                // Called right after finish so the slide animation replaces the default close
                // transition.
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(cn.rongcloud.rce.kit.R.string.rce_setting_language);
    }

    /**
     * Nothing follows if LanguageUtil.setLocale returns false. On success the push language is set
     * from the raw keyName in selectLanguage, then a task posted to the UI thread relaunches the
     * launcher activity in a cleared task. It then ends the process with exit(0), so the whole app
     * restarts and reloads its resources under the new locale.
     */
    private void switchLanguageWork(Locale locale) {
        Log.d(TAG, "切换语言locale switchLanguageWork: ");
        if (LanguageUtil.getInstance().setLocale(locale)) {
            Log.d(TAG, "切换语言locale switchLanguageWork: 成功");

            if (!TextUtils.isEmpty(selectLanguage)) {
                // 设置消息推送语言
                RongConfigurationManager.setPushLanguageCode(selectLanguage);
            }

            ThreadManager.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
                    startActivity(intent);
                    Runtime.getRuntime().exit(0);
                }
            });
        }

    }

    /**
     * Rows come from a list that setLanguageList replaces outright; item ids are just positions,
     * so they change whenever the list changes.
     */
    private static class LanguagesAdapter extends BaseAdapter {
        private List<LocaleLanguage> languageList = new ArrayList<>();
        private final Context        context;

        public LanguagesAdapter(Context context) {
            this.context = context;
        }

        public void setLanguageList(List<LocaleLanguage> languageList) {
            this.languageList = languageList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return languageList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView;
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag instead of looking its child
            // views up again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                contentView = LayoutInflater.from(context).inflate(R.layout.layout_language_item, parent, false);
                viewHolder.languageName = contentView.findViewById(R.id.tv_language_name);
                viewHolder.rlLanguageItem = contentView.findViewById(R.id.rl_language_item);
                viewHolder.ivSelectLanguage = contentView.findViewById(R.id.iv_selected_language);
                contentView.setTag(viewHolder);
            } else {
                contentView = convertView;
                viewHolder = (ViewHolder) contentView.getTag();
            }
            bindView(position, viewHolder);
            return contentView;
        }

        private void bindView(int position, ViewHolder viewHolder) {
            LocaleLanguage language = languageList.get(position);
            // A null entry hides the whole row instead of binding it; otherwise the check icon is
            // shown only when the row's keyName equals the static selectLanguage.
            if (language != null) {
                viewHolder.rlLanguageItem.setVisibility(View.VISIBLE);
                viewHolder.languageName.setText(language.firstLevelTitle);
                viewHolder.ivSelectLanguage.setVisibility(TextUtils.equals(language.keyName, selectLanguage) ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.rlLanguageItem.setVisibility(View.GONE);
            }
        }
    }

    private static class ViewHolder {
        TextView     languageName;
        RelativeLayout rlLanguageItem;
        ImageView ivSelectLanguage;
    }

}
