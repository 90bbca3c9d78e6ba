/*
 * Declares the two Retrofit calls for the pendant screen: a GET that fetches the pendant list and
 * a POST that sends a map body and gets back a Boolean result. Each call takes its full address
 * through @Url, from the constants below.
 */
package cn.rongcloud.rce.kit.ui.me.pendants;

import cn.rongcloud.common.bean.PendantsListBean;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IPendantsService {

    /**
     * Built once, when the interface is first loaded, from the RCE server then configured.
     */
    String GET_MY_PENDANTS_LIST = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/avatarAccessory/app/list";

    String POST_WEAR_OR_NO_PENDANT = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/avatarAccessory/app/wear";

    @GET
    Call<BaseResult<PendantsListBean>> requestMyPendantsList(@Url String url);

    @POST
    Call<BaseResult<Boolean>> requestWearOrNoPendant(@Url String url, @Body Map<String, Object> body);

}
