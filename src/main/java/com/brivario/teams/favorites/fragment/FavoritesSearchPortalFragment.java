/*
 * Shows one entry view per favorite type and turns a tap into a choice of search module. A tap
 * picks the module at the entry's fixed index in the list given to init and passes it to the
 * search center through setCheckedtSearchModule. init must run before onCreateView; otherwise
 * initView returns without wiring any click. Only as many entries get a listener as the list has
 * modules, up to six.
 */
package com.brivario.teams.favorites.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.UnderlineTextView;

import com.brivario.teams.R;

import java.util.List;

public class FavoritesSearchPortalFragment extends Fragment implements NoDoubleClickListener, View.OnTouchListener {
    /**
     * Read by position: the text, sight/image, hyperlink, file, location and voice entries map to
     * indexes 0 through 5.
     */
    private List<SearchableModule> primarySearchModules;
    private SearchableModule defaultSearchModule;
    private FavoritesBaseSearchCenterFragment searchManagerFragment;

    public FavoritesSearchPortalFragment() {
    }

    /**
     * Stores the list reference and the center fragment, which onNoDoubleClick later informs.
     */
    public void init(List<SearchableModule> searchModules, FavoritesBaseSearchCenterFragment searchManagerFragment) {
        this.primarySearchModules = searchModules;
        this.searchManagerFragment = searchManagerFragment;
    }

    public void setDefaultSearchModule(SearchableModule defaultSearchModule) {
        this.defaultSearchModule = defaultSearchModule;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_favorites_search_fragment_portal, container, false);
        view.setOnTouchListener(this);
        initView(view);
        return view;
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.utv_text) {
            defaultSearchModule = primarySearchModules.get(0);
        } else if (v.getId() == R.id.utv_sight_image) {
            defaultSearchModule = primarySearchModules.get(1);
        } else if (v.getId() == R.id.utv_hyperlink) {
            defaultSearchModule = primarySearchModules.get(2);
        } else if (v.getId() == R.id.utv_file) {
            defaultSearchModule = primarySearchModules.get(3);
        } else if (v.getId() == R.id.utv_location) {
            defaultSearchModule = primarySearchModules.get(4);
        } else if (v.getId() == R.id.utv_voice) {
            defaultSearchModule = primarySearchModules.get(5);
        }
        if (defaultSearchModule != null) {
            searchManagerFragment.setCheckedtSearchModule(defaultSearchModule);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initView(View view) {
        // Each entry is wired only when the list is long enough. With 4 modules, text,
        // sight/image, hyperlink and file get listeners while location and voice stay inert. This
        // keeps the index lookups in onNoDoubleClick within range.
        if (primarySearchModules == null) {
            return;
        }
        if (primarySearchModules.size() > 0) {
            UnderlineTextView textSearchEntryView = view.findViewById(R.id.utv_text);
            primarySearchModules.get(0);
            textSearchEntryView.setOnClickListener(this);
        }
        if (primarySearchModules.size() > 1) {
            UnderlineTextView picSearchEntryView = view.findViewById(R.id.utv_sight_image);
            primarySearchModules.get(1);
            picSearchEntryView.setOnClickListener(this);
        }

        if (primarySearchModules.size() > 2) {
            UnderlineTextView hyperlinkSearchEntryView = view.findViewById(R.id.utv_hyperlink);
            primarySearchModules.get(2);
            hyperlinkSearchEntryView.setOnClickListener(this);
        }

        if (primarySearchModules.size() > 3) {
            UnderlineTextView fileSearchEntryView = view.findViewById(R.id.utv_file);
            primarySearchModules.get(3);
            fileSearchEntryView.setOnClickListener(this);
        }

        if (primarySearchModules.size() > 4) {
            UnderlineTextView locationSearchEntryView = view.findViewById(R.id.utv_location);
            primarySearchModules.get(4);
            locationSearchEntryView.setOnClickListener(this);
        }

        if (primarySearchModules.size() > 5) {
            UnderlineTextView voiceSearchEntryView = view.findViewById(R.id.utv_voice);
            primarySearchModules.get(5);
            voiceSearchEntryView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
