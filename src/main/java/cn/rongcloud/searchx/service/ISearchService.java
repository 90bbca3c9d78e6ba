/*
 * Declares Retrofit POST calls for four server-side searches: message context around a cloud
 * search hit, workbench apps, team documents and weekly reports. Each call takes its full address
 * through @Url, normally one of the constants here, and sends the map as the JSON-converted
 * request body. The result is wrapped in BaseResult. The constants are built when the interface is
 * initialized, by reading the server address from ServerAddressManager, so that address must
 * already be set by then.
 */
package cn.rongcloud.searchx.service;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;

import io.rong.imkit.model.WorkspaceAppInfo;
import io.rong.imkit.model.internal.InternaCloudSearchContextInfo;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.model.internal.InternaWeekSearchInfo;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ISearchService {

    /**
     * Each address is the RCE server base plus a fixed path, and it is fixed for the rest of the
     * process once it has been computed.
     */
    String CLOUD_HISTORY_CONTEXT =
            ServerAddressManager.getInstance().getServerAddress().getRceServer()
                    + "/rce-app/search/cloud/message/context";
    String WORKSPACE_APP_SEARCH =
            ServerAddressManager.getInstance().getServerAddress().getRceServer()
                    + "/rce-app/workbench/app/platform/search";

    String CLOUD_DOC_SEARCH =
            ServerAddressManager.getInstance().getServerAddress().getRceServer()
                    + "/rce-app/teams_doc/searchByKeyword";
    String WEEKLY_SEARCH =
            ServerAddressManager.getInstance().getServerAddress().getRceServer()
                    + "/rce-app/weekly/search";

    /**
     * SearchViewModel calls this with a map holding sendTime, targetId, conversationType, start,
     * end and an optional direct, all as plain values.
     */
    @POST
    Call<BaseResult<InternaCloudSearchContextInfo>> requestCloudSearchContext(
            @Url String url, @Body Map<String, Object> map);

    @POST
    Call<BaseResult<List<WorkspaceAppInfo>>> searchWorkspaceApp(
            @Url String url, @Body Map<String, Object> map);

    @POST
    Call<BaseResult<List<InternaSearchCloudDocInfo>>> searchCloudDoc(
            @Url String url, @Body Map<String, Object> map);

    @POST
    Call<BaseResult<List<InternaWeekSearchInfo>>> searchWeekly(
            @Url String url, @Body Map<String, Object> map);
}
