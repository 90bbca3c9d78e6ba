/*
 * Holds the server address source and the environment in one shared instance; both stay null until
 * their setters run. getWebBase reads the base server from the address source, so setServerAddress
 * must be called before it.
 */
package cn.rongcloud.common.manager;

import cn.rongcloud.common.net.service.IServerAddress;

public class ServerAddressManager {
    private IServerAddress serverAddress;
    private ServerAdressEnv env;
    public enum ServerAdressEnv{
        PRO,
        PRO_DEBUG,
        SIT,
        DEV,
        UAT
    }

    private ServerAddressManager() {
    }
   private static class ServerAddressHelper {
        private final static ServerAddressManager INSTANCE = new ServerAddressManager();

    }

   public static ServerAddressManager getInstance() {
        return ServerAddressHelper.INSTANCE;
    }

    public void setServerAddress(IServerAddress serverAddress) {
       this.serverAddress=serverAddress;

    }
    public IServerAddress getServerAddress(){
       return serverAddress;
    }

    /**
     * The web pages' root: the base server with only its last "api" removed.
     */
    public String getWebBase() {
        String base = serverAddress.getBaseServer();
        int index = base.lastIndexOf("api");
        // For example, "srv/api" becomes "srv/", and "api/v1/api" becomes "api/v1/". A base with
        // no "api" in it comes back unchanged.
        return index < 0 ? base : base.substring(0, index) + base.substring(index + 3);
    }


    public ServerAdressEnv getEnv() {
        return env;
    }

    public void setEnv(ServerAdressEnv env) {
        this.env = env;
    }
}
