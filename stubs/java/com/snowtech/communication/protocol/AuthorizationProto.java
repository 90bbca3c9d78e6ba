// Stand-in for com.snowtech.communication.protocol.AuthorizationProto (generated protobuf classes of the VPN management
// protocol, not served): the authorization messages of the VPN management channel. Built on ProtoMessage.
package com.snowtech.communication.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import xuenuo.google.protobuf.Any;

/**
 * Imitates generated protobuf classes for the authorization messages of the VPN management
 * channel. Each message keeps its fields in the values map inherited from ProtoMessage, keyed by
 * field number. Each message hands ProtoMessage a FIELDS table of field numbers and kinds through
 * fields(). Each Builder fills a private message, and build copies that map into a new message.
 */
public final class AuthorizationProto {

    private AuthorizationProto() {
    }

    /**
     * A command of the management channel.
     */
    public enum Commands implements ProtoMessage.ProtoEnum {
        AUTH_TOKEN(0),
        AUTH_TOKEN_RESP(1),
        RECONNECT_NOTIFY(2),
        BASELINE_RES_UPDATE(3),
        APP_RES_UPDATE(4),
        TERMINAL_SECURITY_POLICY_UPDATE(5),
        INTERRUPT_USER(6),
        UNRECOGNIZED(-1);

        private final int number;

        Commands(int number) {
            this.number = number;
        }

        /**
         * UNRECOGNIZED returns -1 here, while the getNumber of generated protobuf enums throws
         * IllegalArgumentException for UNRECOGNIZED; ClientType and KickoffType do the same as
         * this stub.
         */
        @Override
        public int getNumber() {
            return number;
        }

        /**
         * An unknown number gives UNRECOGNIZED here, and so does -1, whereas generated protobuf
         * forNumber methods return null for any number without a constant; the forNumber of
         * ClientType and KickoffType differs in the same way.
         */
        public static Commands forNumber(int number) {
            for (Commands value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return UNRECOGNIZED;
        }
    }

    /**
     * The kind of client.
     */
    public enum ClientType implements ProtoMessage.ProtoEnum {
        android(0),
        UNRECOGNIZED(-1);

        private final int number;

        ClientType(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }

        public static ClientType forNumber(int number) {
            for (ClientType value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return UNRECOGNIZED;
        }
    }

    /**
     * What a kick-off ends: the user session or only the tunnel.
     */
    public enum KickoffType implements ProtoMessage.ProtoEnum {
        KickOff(0),
        KICKOFF_TUNNEL(1),
        UNRECOGNIZED(-1);

        private final int number;

        KickoffType(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }

        public static KickoffType forNumber(int number) {
            for (KickoffType value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return UNRECOGNIZED;
        }
    }

    /**
     * The token a client authorizes with, and facts about the client.
     */
    public static final class AuthToken extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.of(1, Kind.STRING),
                Field.of(2, Kind.STRING),
                Field.of(3, Kind.STRING),
                Field.of(4, Kind.STRING),
                Field.of(5, Kind.STRING),
                Field.of(6, Kind.STRING),
                Field.of(7, Kind.STRING)
        };

        private AuthToken() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static AuthToken parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new AuthToken(), data);
        }

        public static AuthToken parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new AuthToken(), ByteString.copyFrom(data));
        }

        public String getToken() {
            return string(1);
        }

        public String getMachineId() {
            return string(2);
        }

        public String getPlatform() {
            return string(3);
        }

        public String getClientVersion() {
            return string(4);
        }

        public String getHostName() {
            return string(5);
        }

        public String getAppId() {
            return string(6);
        }

        public String getMacAddr() {
            return string(7);
        }

        public static final class Builder {
            private final AuthToken message = new AuthToken();

            private Builder() {
            }

            /**
             * A null argument is stored as given, whereas generated protobuf setters throw
             * NullPointerException on null; the same holds for each setter and add method of these
             * builders that takes an object.
             */
            public Builder setToken(String value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setMachineId(String value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setPlatform(String value) {
                message.values.put(3, value);
                return this;
            }

            public Builder setClientVersion(String value) {
                message.values.put(4, value);
                return this;
            }

            public Builder setHostName(String value) {
                message.values.put(5, value);
                return this;
            }

            public Builder setAppId(String value) {
                message.values.put(6, value);
                return this;
            }

            public Builder setMacAddr(String value) {
                message.values.put(7, value);
                return this;
            }

            public AuthToken build() {
                AuthToken built = new AuthToken();
                built.values.putAll(message.values);
                return built;
            }
        }
    }

    /**
     * A command with its data packed in an Any.
     */
    public static final class BaseCommand extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.ofEnum(1, Commands::forNumber),
                Field.of(2, Kind.STRING),
                Field.of(3, Kind.INT32),
                Field.ofEnum(4, ClientType::forNumber),
                Field.of(5, Kind.ANY),
                Field.of(6, Kind.STRING),
                Field.of(7, Kind.STRING)
        };

        private BaseCommand() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static BaseCommand parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new BaseCommand(), data);
        }

        public static BaseCommand parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new BaseCommand(), ByteString.copyFrom(data));
        }

        public Commands getCommand() {
            return enumValue(1, Commands.AUTH_TOKEN);
        }

        public String getToken() {
            return string(2);
        }

        public int getReqNo() {
            return int32(3);
        }

        public ClientType getClientType() {
            return enumValue(4, ClientType.android);
        }

        public Any getData() {
            Any value = message(5);
            return value != null ? value : Any.getDefaultInstance();
        }

        public String getUserAgent() {
            return string(6);
        }

        public String getBrowerVersion() {
            return string(7);
        }

        public static final class Builder {
            private final BaseCommand message = new BaseCommand();

            private Builder() {
            }

            public Builder setCommand(Commands value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setToken(String value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setReqNo(int value) {
                message.values.put(3, value);
                return this;
            }

            public Builder setClientType(ClientType value) {
                message.values.put(4, value);
                return this;
            }

            public Builder setData(Any value) {
                message.values.put(5, value);
                return this;
            }

            public Builder setUserAgent(String value) {
                message.values.put(6, value);
                return this;
            }

            public Builder setBrowerVersion(String value) {
                message.values.put(7, value);
                return this;
            }

            public BaseCommand build() {
                BaseCommand built = new BaseCommand();
                built.values.putAll(message.values);
                return built;
            }
        }
    }

    /**
     * The data of an INTERRUPT_USER command.
     */
    public static final class KickoffUser extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.ofEnum(1, KickoffType::forNumber)
        };

        private KickoffUser() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static KickoffUser parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new KickoffUser(), data);
        }

        public static KickoffUser parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new KickoffUser(), ByteString.copyFrom(data));
        }

        public KickoffType getType() {
            return enumValue(1, KickoffType.KickOff);
        }

        public static final class Builder {
            private final KickoffUser message = new KickoffUser();

            private Builder() {
            }

            public Builder setType(KickoffType value) {
                message.values.put(1, value);
                return this;
            }

            public KickoffUser build() {
                KickoffUser built = new KickoffUser();
                built.values.putAll(message.values);
                return built;
            }
        }
    }

    /**
     * The tunnel settings of an authorization answer.
     */
    public static final class Config extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.of(1, Kind.STRING),
                Field.of(2, Kind.STRING),
                Field.of(3, Kind.STRING)
        };

        private Config() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static Config parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new Config(), data);
        }

        public static Config parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Config(), ByteString.copyFrom(data));
        }

        public String getGwAddress() {
            return string(1);
        }

        public String getApps() {
            return string(2);
        }

        public String getClientAddress() {
            return string(3);
        }

        public static final class Builder {
            private final Config message = new Config();

            private Builder() {
            }

            public Builder setGwAddress(String value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setApps(String value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setClientAddress(String value) {
                message.values.put(3, value);
                return this;
            }

            public Config build() {
                Config built = new Config();
                built.values.putAll(message.values);
                return built;
            }
        }
    }

    /**
     * A device baseline rule and its check result.
     */
    public static final class BaselineItem extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.of(1, Kind.STRING),
                Field.of(2, Kind.STRING),
                Field.of(3, Kind.STRING),
                Field.of(4, Kind.STRING),
                Field.of(5, Kind.STRING),
                Field.of(6, Kind.BOOL),
                Field.of(7, Kind.BOOL),
                Field.of(8, Kind.REPEATED_STRING)
        };

        private BaselineItem() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static BaselineItem parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new BaselineItem(), data);
        }

        public static BaselineItem parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new BaselineItem(), ByteString.copyFrom(data));
        }

        public String getRuleId() {
            return string(1);
        }

        public String getName() {
            return string(2);
        }

        public String getGroup() {
            return string(3);
        }

        public String getSubgroup() {
            return string(4);
        }

        public String getDescription() {
            return string(5);
        }

        public boolean getRepair() {
            return bool(6);
        }

        public boolean getResult() {
            return bool(7);
        }

        public List<String> getOsList() {
            return list(8);
        }

        public static final class Builder {
            private final BaselineItem message = new BaselineItem();

            private Builder() {
            }

            public Builder setRuleId(String value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setName(String value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setGroup(String value) {
                message.values.put(3, value);
                return this;
            }

            public Builder setSubgroup(String value) {
                message.values.put(4, value);
                return this;
            }

            public Builder setDescription(String value) {
                message.values.put(5, value);
                return this;
            }

            public Builder setRepair(boolean value) {
                message.values.put(6, value);
                return this;
            }

            public Builder setResult(boolean value) {
                message.values.put(7, value);
                return this;
            }

            public Builder addOs(String value) {
                message.add(8, value);
                return this;
            }

            public BaselineItem build() {
                BaselineItem built = new BaselineItem();
                built.values.putAll(message.values);
                return built;
            }
        }
    }

    /**
     * The answer to an authorization: tunnel settings, keys, security policy and baseline rules.
     */
    public static final class AuthTokenResp extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.ofMessage(1, Kind.MESSAGE, Config::new),
                Field.of(2, Kind.STRING),
                Field.of(3, Kind.STRING),
                Field.of(4, Kind.STRING),
                Field.of(5, Kind.STRING),
                Field.of(6, Kind.STRING),
                Field.ofMessage(7, Kind.REPEATED_MESSAGE, BaselineItem::new)
        };

        private AuthTokenResp() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static AuthTokenResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new AuthTokenResp(), data);
        }

        public static AuthTokenResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new AuthTokenResp(), ByteString.copyFrom(data));
        }

        /**
         * Null when the answer has none.
         */
        public Config getConfig() {
            // Returns whatever message(1) yields, with no default-instance fallback such as
            // getData has, whereas a generated protobuf getter returns Config.getDefaultInstance()
            // when the field is unset.
            return message(1);
        }

        public String getVpnClientCert() {
            return string(2);
        }

        public String getVpnClientKey() {
            return string(3);
        }

        public String getVpnServerTaKey() {
            return string(4);
        }

        public String getVpnServerCaCert() {
            return string(5);
        }

        public String getTerminalSecuritypolicy() {
            return string(6);
        }

        public List<BaselineItem> getBaselineList() {
            return list(7);
        }

        public static final class Builder {
            private final AuthTokenResp message = new AuthTokenResp();

            private Builder() {
            }

            public Builder setConfig(Config value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setVpnClientCert(String value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setVpnClientKey(String value) {
                message.values.put(3, value);
                return this;
            }

            public Builder setVpnServerTaKey(String value) {
                message.values.put(4, value);
                return this;
            }

            public Builder setVpnServerCaCert(String value) {
                message.values.put(5, value);
                return this;
            }

            public Builder setTerminalSecuritypolicy(String value) {
                message.values.put(6, value);
                return this;
            }

            public Builder addBaseline(BaselineItem value) {
                message.add(7, value);
                return this;
            }

            public AuthTokenResp build() {
                AuthTokenResp built = new AuthTokenResp();
                built.values.putAll(message.values);
                return built;
            }
        }
    }
}
