/*
 * Declares the two Retrofit POST calls for red packet data. One fetches a packet's detail info and
 * the other opens the packet; each posts a string map as the body and gets a BaseResult wrapper
 * back. The default URLs come from the companion constants.
 */
package cn.rongcloud.rce.kit.ui.redPacket

import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.BaseResult
import io.rong.imkit.model.redpacket.RedPacketDetailInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface IRedPacketService {

    @POST
    fun requsetRedDetailInfo(
        @Url url: String = RED_PACKET_INFO_GET,
        @Body infoBody: Map<String, String?>?
    ): Call<BaseResult<RedPacketDetailInfo?>?>?

    @POST
    fun requsetOpenRedPacket(
        @Url url: String? = RED_PACKET_OPEN,
        @Body infoBody: Map<String, String?>?
    ): Call<BaseResult<String?>?>?


    companion object {

        // Both URLs are built once, when the companion is first used, from the server address
        // current at that moment.
        val RED_PACKET_INFO_GET =
            ServerAddressManager.getInstance().serverAddress
                .rceServer + "/rce-app/wallet/red/packet/grab"

        val RED_PACKET_OPEN =
            ServerAddressManager.getInstance().serverAddress
                .rceServer + "/rce-app/wallet/red/packet/open"

    }
}
