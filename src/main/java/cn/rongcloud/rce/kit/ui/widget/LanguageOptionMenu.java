/*
 * Popup menu that lists language strings in a ListView. setLanguages swaps the adapter's list and
 * refreshes the rows, and tapping a row passes that row's string to the registered listener. The
 * popup wraps its content, has a transparent background, and is focusable and touchable outside,
 * so a touch outside closes it.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 提供选择语言菜单
 */
public class LanguageOptionMenu extends PopupWindow {
    private static final String LOCALE_EN = "en";
    private static final int LAYOUT_WIDTH_EN = 160;
    private final Context mContext;
    private final ListView listView;
    private final LanguagesAdapter languageAdapter;
    private OnClickLanguageItemListener onClickLanguageItemListener;
    private LayoutInflater inflater;

    public LanguageOptionMenu(Context context) {
        super(context);
        mContext = context;
        // 获取LayoutInflater实例
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 这里就是使用自定义的xml文件
        View view = inflater.inflate(R.layout.rce_language_pop_menu, null);

        setContentView(view);
        //设置弹窗口的宽度
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //这里对view里面的控件进行查找
        listView = view.findViewById(R.id.listView_language);
        // The adapter starts with an empty list, so the menu shows no rows until setLanguages is
        // called.
        languageAdapter = new LanguagesAdapter(mContext);
        listView.setAdapter(languageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onClickLanguageItemListener != null) {
                    // The adapter holds only Strings, so the cast matches, and the listener gets
                    // the exact string shown in the row, which may be empty.
                    onClickLanguageItemListener.OnClickLanguageItem((String) languageAdapter.getItem(position));
                }
            }
        });

        Locale.getDefault();
        // 设置弹窗口是否能点击
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * 更新菜单中语言选项
     */
    public void setLanguages(List<String> languages) {
        if (languageAdapter != null) {
            // The list is kept by reference and must not be null, because getCount calls size() on
            // it.
            languageAdapter.setLanguageList(languages);
        }
    }

    public void setOnClickLanguageItemListener(OnClickLanguageItemListener onClickLanguageItemListener) {
        this.onClickLanguageItemListener = onClickLanguageItemListener;
    }

    public interface OnClickLanguageItemListener {
        void OnClickLanguageItem(String language);
    }

    /**
     * Holds a row's TextView in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView languageName;
    }

    private static class LanguagesAdapter extends BaseAdapter {
        private List<String> languageList = new ArrayList<>();

        private final Context context;

        public LanguagesAdapter(Context context) {
            this.context = context;
        }

        public void setLanguageList(List<String> languageList) {
            this.languageList = languageList;
            // This makes the ListView query the count again and rebind the visible rows.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return languageList.size();
        }

        @Override
        public Object getItem(int i) {
            return languageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is simply its position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // The parent is passed so the row's layout params are resolved, but it is not
                // attached, since the ListView adds the row itself.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.layout_language_item, parent, false);
                holder.languageName = convertView.findViewById(R.id.tv_language_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(position, holder);
            return convertView;
        }

        /**
         * An empty or null entry hides the name with GONE, yet the row still exists and can be
         * clicked. For example, the list ["English", "", "French"] gives three rows, and the
         * middle one is blank and passes "" to the listener.
         */
        private void bindView(int position, ViewHolder holder) {
            String language = languageList.get(position);
            if (!TextUtils.isEmpty(language)) {
                holder.languageName.setVisibility(View.VISIBLE);
                holder.languageName.setText(language);
            } else {
                holder.languageName.setVisibility(View.GONE);
            }
        }
    }
}
