/*
 * Holds the client's feature configuration: an expiry value, a version string and a tree of
 * per-feature settings objects. Gson's SerializedName annotations on the Features fields give the
 * external key for the fields whose key differs from the Java name. Defaults come from three
 * places: field initializers, the Features constructor, and null checks in a few getters. Fields
 * that get none of these stay null until a setter fills them. Callers reach every feature through
 * getFeatures(), which starts non-null because a Features instance is built with each ConfigInfo.
 */
package io.rong.imkit.rcelib.config;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.rcelib.config.model.BuglyInfo;
import io.rong.imkit.rcelib.config.model.Call;
import io.rong.imkit.rcelib.config.model.CustomerService;
import io.rong.imkit.rcelib.config.model.Device;
import io.rong.imkit.rcelib.config.model.EAB;
import io.rong.imkit.rcelib.config.model.Emoticon;
import io.rong.imkit.rcelib.config.model.FileTransferHelper;
import io.rong.imkit.rcelib.config.model.Friend;
import io.rong.imkit.rcelib.config.model.Group;
import io.rong.imkit.rcelib.config.model.LDAPLogin;
import io.rong.imkit.rcelib.config.model.Location;
import io.rong.imkit.rcelib.config.model.LockAccount;
import io.rong.imkit.rcelib.config.model.MediaServer;
import io.rong.imkit.rcelib.config.model.Moment;
import io.rong.imkit.rcelib.config.model.Monitor;
import io.rong.imkit.rcelib.config.model.NoticeRedDot;
import io.rong.imkit.rcelib.config.model.Organization;
import io.rong.imkit.rcelib.config.model.Password;
import io.rong.imkit.rcelib.config.model.Pin;
import io.rong.imkit.rcelib.config.model.Privacy;
import io.rong.imkit.rcelib.config.model.Push;
import io.rong.imkit.rcelib.config.model.QfinApp;
import io.rong.imkit.rcelib.config.model.QrCode;
import io.rong.imkit.rcelib.config.model.Rcsr;
import io.rong.imkit.rcelib.config.model.RedPacket;
import io.rong.imkit.rcelib.config.model.Registration;
import io.rong.imkit.rcelib.config.model.RemoteControl;
import io.rong.imkit.rcelib.config.model.Robot;
import io.rong.imkit.rcelib.config.model.RongIMInfo;
import io.rong.imkit.rcelib.config.model.RtcInfo;
import io.rong.imkit.rcelib.config.model.ScreenshotWatermark;
import io.rong.imkit.rcelib.config.model.Security;
import io.rong.imkit.rcelib.config.model.Sms;
import io.rong.imkit.rcelib.config.model.SystemInit;
import io.rong.imkit.rcelib.config.model.VoIP;
import io.rong.imkit.rcelib.config.model.VoiceInput;
import io.rong.imkit.rcelib.config.model.WaterMark;
import io.rong.imkit.rcelib.config.model.WhiteBoard;
import io.rong.imkit.rcelib.config.model.Work;

public class ConfigInfo {

    /**
     * Starts at -1 and keeps that value until setExpire replaces it. Because the type is a boxed
     * Long, setExpire(null) makes getExpire return null.
     */
    private Long expire = -1L;

    /**
     * Computed once per instance as the decimal digits of the current epoch milliseconds. Two
     * ConfigInfo objects created at different moments therefore start with different versions
     * until setVersion overrides one of them.
     */
    private String version = String.valueOf(System.currentTimeMillis());

    /**
     * Built through the inner-class constructor below, so it carries all the constructor defaults.
     * It becomes null only if setFeatures(null) is called.
     */
    private Features features = new Features();


    public Long getExpire() {
        return expire;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /**
     * Non-static inner class, so every Features is bound to an enclosing ConfigInfo. Code outside
     * this class must create one as outer.new Features(). Annotated fields use the name in
     * SerializedName as their key, and the other fields use their own Java name.
     */
    public class Features {
        /**
         * These four fields are filled by field initializers, which run before the constructor
         * body. The constructor below does not touch them.
         */
        @SerializedName("im") private RongIMInfo rongIMInfo = new RongIMInfo();
        @SerializedName("media") private MediaServer mediaServer = new MediaServer();
        @SerializedName("apm") private BuglyInfo bugly = new BuglyInfo();
        private EAB eab = new EAB();
        /**
         * The constructor fills every field from here down except robot, customerService,
         * password, whiteBoard, appOkr, appWeekly and qfinApp. Those seven stay null until their
         * setters are called.
         */
        private Call call;
        private Emoticon emoticon;
        private Robot robot;
        private Friend friend;
        private Location location;
        private Organization organization;
        private Pin pin;
        @SerializedName("moments")
        private Moment moment;
        @SerializedName("customer_service")
        private CustomerService customerService;
        @SerializedName("red_packet") private RedPacket redPacket;
        private Registration registration;
        @SerializedName("voice_input") private VoiceInput voiceInput;
        private Privacy privacy;
        private VoIP voip;
        private Work work;
        private Group group;
        @SerializedName("file") private FileTransferHelper fileTransferHelper;
        private Sms sms;
        @SerializedName("watermark") private WaterMark waterMark;
        private Push push;
        @SerializedName("qrcode") private QrCode qrCode;
        private Device device;
        @SerializedName("remote_control") private RemoteControl remoteControl;
        @SerializedName("password")
        private Password password;
        @SerializedName("lockaccount")
        private LockAccount lockAccount;
        private Security security;
        @SerializedName("ldap_login")
        private LDAPLogin ldapLogin;
        private Rcsr rcsr;
        @SerializedName("system")
        private SystemInit systemInit;
        @SerializedName("whiteboard")
        private WhiteBoard whiteBoard;

        @SerializedName("screenshot_watermark")
        private ScreenshotWatermark screenshotWatermark;
        private Monitor monitor;
        private RtcInfo rtc;
        @SerializedName("app_okr")
        private NoticeRedDot appOkr;
        @SerializedName("app_weekly")
        private NoticeRedDot appWeekly;
        @SerializedName("qfin_app")
        private QfinApp qfinApp;

        /**
         * Has no default and no null check, so it returns null until setRobot is called.
         */
        public Robot getRobot() {
            return robot;
        }

        /**
         * Returns null until setCustomerService is called, because neither an initializer nor the
         * constructor creates one.
         */
        public CustomerService getCustomerService() {
            return customerService;
        }

        public void setCustomerService(CustomerService customerService) {
            this.customerService = customerService;
        }

        public void setRobot(Robot robot) {
            this.robot = robot;
        }

        /**
         * No default exists, so this returns null unless setWhiteBoard has been called.
         */
        public WhiteBoard getWhiteBoard() {
            return whiteBoard;
        }

        public void setWhiteBoard(WhiteBoard whiteBoard) {
            this.whiteBoard = whiteBoard;
        }

        /**
         * Sets the starting value of each feature. Call allows staff and blocks visitors.
         * Registration starts disabled, and privacy starts showing the mobile number.
         */
        public Features() {
            call = new Call();
            //默认设置:内部通话打开，外部关闭
            call.setStaffEnable(true);
            call.setVisitorEnable(false);
            emoticon = new Emoticon();
            //默认设置:开放
            emoticon.setEnable(true);
            friend = new Friend();
            //默认设置:开放
            friend.setEnable(true);
            location = new Location();
            //默认设置:开放
            location.setEnable(true);
            organization = new Organization();
            //默认设置:开放
            organization.setEnable(true);
            pin = new Pin();
            //默认设置:开放
            pin.setEnable(true);
            // The Moment default is built with true here, but getMoment's null fallback builds
            // Moment(false). A moment that is later set to null therefore reads back with the
            // opposite flag.
            moment = new Moment(true);
            redPacket = new RedPacket();
            //默认设置:开放
            redPacket.setEnable(true);
            registration = new Registration();
            //默认设置:关闭
            registration.setEnable(false);
            voiceInput = new VoiceInput();
            //默认设置：开放
            voiceInput.setEnable(true);
            privacy = new Privacy();
            //默认设置:显示手机号
            privacy.setDisplayMobile(true);
            // VoIP and Work are switched on explicitly. Group, file transfer, QR code, device and
            // the objects after them rely on their own no-argument constructors for defaults.
            voip = new VoIP();
            voip.setEnable(true);
            work = new Work();
            work.setEnable(true);
            group = new Group();
            fileTransferHelper = new FileTransferHelper();
            // Sms, WaterMark and Push start with false and RemoteControl with true. Of these,
            // getSms's null fallback uses a different value (true) from this default.
            sms = new Sms(false);
            waterMark = new WaterMark(false);
            push = new Push(false);
            qrCode = new QrCode();
            device = new Device();
            remoteControl = new RemoteControl(true);
            lockAccount = new LockAccount();
            security = new Security();
            rtc = new RtcInfo();
            ldapLogin = new LDAPLogin();
            rcsr = new Rcsr();
            monitor = new Monitor();
            screenshotWatermark = new ScreenshotWatermark();
            systemInit = new SystemInit();
        }

        public RongIMInfo getRongIMInfo() {
            return rongIMInfo;
        }

        public void setRongIMInfo(RongIMInfo rongIMInfo) {
            this.rongIMInfo = rongIMInfo;
        }

        public MediaServer getMediaServer() {
            return mediaServer;
        }

        public void setMediaServer(MediaServer mediaServer) {
            this.mediaServer = mediaServer;
        }

        public BuglyInfo getBugly() {
            return bugly;
        }

        public void setBugly(BuglyInfo bugly) {
            this.bugly = bugly;
        }

        public EAB getEab() {
            return eab;
        }

        public void setEab(EAB eab) {
            this.eab = eab;
        }

        public Call getCall() {
            return call;
        }

        public void setCall(Call call) {
            this.call = call;
        }

        public Emoticon getEmoticon() {
            return emoticon;
        }

        public void setEmoticon(Emoticon emoticon) {
            this.emoticon = emoticon;
        }

        public Friend getFriend() {
            return friend;
        }

        public void setFriend(Friend friend) {
            this.friend = friend;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Organization getOrganization() {
            return organization;
        }

        public void setOrganization(Organization organization) {
            this.organization = organization;
        }

        public Pin getPin() {
            return pin;
        }

        public void setPin(Pin pin) {
            this.pin = pin;
        }

        /**
         * Lazily replaces a null field with Moment(false) and stores it. Later calls, and any
         * changes the caller makes to the returned object, therefore share that one instance.
         */
        public Moment getMoment() {
            if(moment == null){
                moment  = new Moment(false);
            }
            return moment;
        }

        public void setMoment(Moment moment) {
            this.moment = moment;
        }

        public RedPacket getRedPacket() {
            return redPacket;
        }

        public void setRedPacket(RedPacket redPacket) {
            this.redPacket = redPacket;
        }

        public Registration getRegistration() {
            return registration;
        }

        public void setRegistration(Registration registration) {
            this.registration = registration;
        }

        public VoiceInput getVoiceInput() {
            return voiceInput;
        }

        public void setVoiceInput(VoiceInput voiceInput) {
            this.voiceInput = voiceInput;
        }

        /**
         * Like getMoment, this stores the replacement, so the field is non-null after the first
         * call. It rebuilds the same display-mobile-true default the constructor uses.
         */
        public Privacy getPrivacy() {
            if (privacy == null) {
                privacy  = new Privacy();
                privacy.setDisplayMobile(true);
            }
            return privacy;
        }

        public void setPrivacy(Privacy privacy) {
            this.privacy = privacy;
        }

        public VoIP getVoip() {
            return voip;
        }

        public void setVoip(VoIP voip) {
            this.voip = voip;
        }

        public Work getWork() {
            return work;
        }

        public void setWork(Work work) {
            this.work = work;
        }

        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public FileTransferHelper getFileTransferHelper() {
            return fileTransferHelper;
        }

        public void setFileTransferHelper(FileTransferHelper fileTransferHelper) {
            this.fileTransferHelper = fileTransferHelper;
        }

        /**
         * When the field is null, each call returns a new Sms(true) without storing it. Edits to
         * that returned object are lost and the field stays null. The fallback is true, while the
         * constructor default is Sms(false).
         */
        public Sms getSms() {
            return sms==null?new Sms(true):sms;
        }

        public void setSms(Sms sms) {
            this.sms = sms;
        }

        /**
         * Uses the same non-storing fallback as getSms, here with false, which matches the
         * constructor default.
         */
        public WaterMark getWaterMark() {
            return waterMark==null?new WaterMark(false):waterMark;
        }

        public void setWaterMark(WaterMark waterMark) {
            this.waterMark = waterMark;
        }

        /**
         * Builds a fresh Push(false) on every call while the field is null. Nothing is cached.
         */
        public Push getPush() {
            return push==null?new Push(false):push;
        }

        public void setPush(Push push) {
            this.push = push;
        }

        public QrCode getQrCode() {
            return qrCode;
        }

        public void setQrCode(QrCode qrCode) {
            this.qrCode = qrCode;
        }

        public Device getDevice() {
            return device;
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        /**
         * Uses a non-storing fallback of RemoteControl(true), which matches the value the
         * constructor passes.
         */
        public RemoteControl getRemoteControl() {
            return remoteControl==null?new RemoteControl(true):remoteControl;
        }

        public void setRemoteControl(RemoteControl remoteControl) {
            this.remoteControl = remoteControl;
        }

        /**
         * Has no default, so this returns null unless setPassword has been called.
         */
        public Password getPassword() {
            return password;
        }

        public void setPassword(Password password) {
            this.password = password;
        }

        public LockAccount getLockAccount() {
            return lockAccount;
        }

        public void setLockAccount(LockAccount lockAccount) {
            this.lockAccount = lockAccount;
        }

        public Security getSecurity() {
            return security;
        }

        public void setSecurity(Security security) {
            this.security = security;
        }

        public LDAPLogin getLdapLogin() {
            return ldapLogin;
        }

        public void setLdapLogin(LDAPLogin ldapLogin) {
            this.ldapLogin = ldapLogin;
        }

        public Rcsr getRcsr() {
            return rcsr;
        }

        public void setRcsr(Rcsr rcsr) {
            this.rcsr = rcsr;
        }

        public Monitor getMonitor() {
            return monitor;
        }

        public void setMonitor(Monitor monitor) {
            this.monitor = monitor;
        }

        public ScreenshotWatermark getScreenshotWatermark() {
            return screenshotWatermark;
        }

        public void setScreenshotWatermark(ScreenshotWatermark screenshotWatermark) {
            this.screenshotWatermark = screenshotWatermark;
        }

        public SystemInit getSystemInit() {
            return systemInit;
        }

        public void setSystemInit(SystemInit systemInit) {
            this.systemInit = systemInit;
        }

        public RtcInfo getRtc() {
            return rtc;
        }

        public void setRtc(RtcInfo rtc) {
            this.rtc = rtc;
        }

        /**
         * appOkr and appWeekly share the NoticeRedDot type but are independent fields. Both are
         * null until set.
         */
        public NoticeRedDot getAppOkr() {
            return appOkr;
        }

        public void setAppOkr(NoticeRedDot appOkr) {
            this.appOkr = appOkr;
        }

        public NoticeRedDot getAppWeekly() {
            return appWeekly;
        }

        public void setAppWeekly(NoticeRedDot appWeekly) {
            this.appWeekly = appWeekly;
        }

        /**
         * No default is created, so callers must handle null until setQfinApp runs.
         */
        public QfinApp getQfinApp() {
            return qfinApp;
        }

        public void setQfinApp(QfinApp qfinApp) {
            this.qfinApp = qfinApp;
        }
    }
}
