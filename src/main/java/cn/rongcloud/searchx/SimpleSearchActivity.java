/*
 * Generic search screen that hosts one searchable module chosen by the caller. The launcher stores
 * the module's class name in the intent, and on creation the activity reads it back and builds the
 * module by reflection through its no-argument constructor. If no module can be built, resolving
 * it throws.
 */
package cn.rongcloud.searchx;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.contact.R;

public class SimpleSearchActivity extends BaseSearchActivity {

    private String searchableClazz;

    /**
     * Same as the four-argument launcher with a null keyword.
     */
    public static void startSearchActivity(Context context, View parent, Class<? extends SearchableModule> searchableClazz) {
        startSearchActivity(context, parent, searchableClazz, null);
    }

    public static void startSearchActivity(Context context, View parent, Class<? extends SearchableModule> clazz, String keyword) {

        Intent intent = new Intent(context, SimpleSearchActivity.class);
        // Only the class name travels in the intent, and the module is rebuilt later, so the class
        // needs an accessible no-argument constructor.
        intent.putExtra("searchableClazz", clazz.getName());
        intent.putExtra("keyword", keyword);
        ActivityOptions op = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        context.startActivity(intent, op.toBundle());
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Assigned before super.createApp so the field is already set if the base class resolves
        // the module during creation.
        searchableClazz = getIntent().getStringExtra("searchableClazz");
        super.createApp(savedInstanceState);
    }

    @Override
    public SearchableModule onResolveSearchableModule() {

        if (TextUtils.isEmpty(searchableClazz)) {
            throw new IllegalStateException("searchableClazz must not be null");
        }
        SearchableModule searchableModule = null;

        try {
            // A reflection failure is only printed; the module stays null and falls through to the
            // exception below.
            searchableModule = (SearchableModule) Class.forName(searchableClazz).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        if (searchableModule != null) {
            return searchableModule;
        }
        throw new IllegalStateException("onResolveSearchModule failed");
    }
}
