/*
 * Supplies the base search center with seven favorite search modules in a fixed order: text,
 * sight/image, rich content, file, location, voice, then delta. FavoritesSearchPortalFragment
 * picks modules by index 0–5, so if it receives this list, the order decides which entry maps to
 * which module and the delta module gets no entry.
 */
package com.brivario.teams.favorites.fragment;

import cn.rongcloud.searchx.SearchableModule;

import com.brivario.teams.favorites.module.DeltaMessageSearchModule;
import com.brivario.teams.favorites.module.FileMessageSearchModule;
import com.brivario.teams.favorites.module.LocationMessageSearchModule;
import com.brivario.teams.favorites.module.RichContentMessageSearchModule;
import com.brivario.teams.favorites.module.SightAndImageMessageSearchModule;
import com.brivario.teams.favorites.module.TextMessageSearchModule;
import com.brivario.teams.favorites.module.VoiceMessageSearchModule;

import java.util.ArrayList;
import java.util.List;

public class FavoritesSearchCenterFragment extends FavoritesBaseSearchCenterFragment {
    /**
     * 7种搜索模块
     */
    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(new TextMessageSearchModule());
        modules.add(new SightAndImageMessageSearchModule());
        modules.add(new RichContentMessageSearchModule());
        modules.add(new FileMessageSearchModule());
        modules.add(new LocationMessageSearchModule());
        modules.add(new VoiceMessageSearchModule());
        modules.add(new DeltaMessageSearchModule());
        return modules;
    }
}
