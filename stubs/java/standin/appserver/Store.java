/*
 * Stand-in for the app's backend (not served; it can't be had here): the in-memory state of the server, seeded
 * from stubs/resources/standin/appserver/seed.json, and the JSON shapes the app's model classes read.
 * Every change takes a new revision; the diff paths answer what changed after the revision the app sends.
 */
package standin.appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    static final String SEED = "/standin/appserver/seed.json";

    /** OrganizationType values: a node of the organisation tree is a staff, a department or a company. */
    static final int NODE_STAFF = 0;
    static final int NODE_DEPARTMENT = 1;
    static final int NODE_COMPANY = 2;

    /** StaffState / member_state / state of departments and companies: 2 is deleted. */
    static final int STATE_DELETED = 2;
    /** GroupStatus: 0 normal, 2 dismissed. */
    static final int GROUP_DISMISSED = 2;

    private static final long CODE_TTL_MILLIS = 5 * 60 * 1000L;

    // ---- seed shapes (field names as in seed.json) ----

    static final class Company {
        String id;
        String name;
        String full_name;
        String address;
        String phone;
        String email;
        int rev = 1;
    }

    static final class Department {
        String id;
        String name;
        String parent_id;
        String manager_id;
        int order;
        int state;
        int rev = 1;
    }

    static final class Staff {
        String id;
        String code;
        String name;
        String area_code;
        String mobile;
        String email;
        String domain_account;
        String depart_id;
        String duty_name;
        String staff_no;
        String supervisor_id;
        String portrait_url;
        String portrait_big_url;
        boolean executive;
        int order;
        int state;
        int rev = 1;
        int user_type;
        String extra;
    }

    static final class SeedGroup {
        String id;
        String name;
        String creator_id;
        List<String> members;
    }

    static final class SeedFriendRequest {
        String from;
        String content;
    }

    static final class Seed {
        Company company;
        List<Department> departments;
        List<Staff> staff;
        List<SeedGroup> groups;
        Map<String, List<String>> favGroups;
        Map<String, List<String>> starContacts;
        Map<String, List<String>> friends;
        Map<String, List<SeedFriendRequest>> friendRequests;
        /** Avatar accessories and medals: recordId, categoryId, categoryName, kind, name, imgUrl, description. */
        JsonArray pendants;
        /** Job tags one may apply for: id, name. */
        JsonArray jobTags;
        JsonArray permissions;
        JsonArray countryCodes;
        JsonObject appVersion;
        /** The "me" side: status templates, security passwords, QR code accounts, daily tasks (MeApi). */
        JsonObject me;
        JsonObject contactPermission;
        JsonObject commonSetting;
        JsonObject teamsConfig;
        JsonObject configuration;
        /** Meeting rooms one can book (RoomApi): id, name, area, floor, location, capacity. */
        JsonArray meetingRooms;
        /** By user id: the apps a chat with that user offers as entries (AppEntryPermission's apps). */
        JsonObject appEntries;
        /** Public-service accounts and, by user id, the accounts each user follows (PublicServiceApi). */
        JsonObject publicServices;
        /** By user id, the job tags the user holds: id, labelName, status (2 approved, 1 under review). */
        Map<String, List<JsonObject>> userJobTags;
        /** The company's approval-centre entries (WebEntriesApi): code (1 listed, 0 non-listed), label, url. */
        JsonArray approvalCentres;
    }

    // ---- live state ----

    static final class Member {
        final String id;
        String alias = "";
        final long createDt;
        long updateDt;
        int mute;

        Member(String id, long createDt) {
            this.id = id;
            this.createDt = createDt;
            this.updateDt = createDt;
        }
    }

    static final class Group {
        String id;
        String name;
        String portraitUrl = "";
        int type;
        String creatorId;
        String managerId;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        long createDt;
        long updateDt;
        int status;
        int rev;
        int allMute;
        int needJoinPermit;
        int inviteMember = 7;
        int publishNotice = 7;
        /** GroupNoticeInfo {content, creator_id, create_dt, ext}, or null for none. */
        JsonObject notice;
        final List<JoinRequest> joinRequests = new ArrayList<>();
    }

    /** A request to join a group that needs the manager's approval (GroupJoinApprovalInfo). */
    static final class JoinRequest {
        String id;
        String groupId;
        String requesterId;
        String receiverId;
        String joinInfo;
        int status;
        long createDt;
        long updateDt;
        boolean read;
        boolean cleared;
    }

    /** A friend request one user sent another (FriendRequestInfo); state 0 waits, 1 accepted. */
    static final class FriendRequest {
        String id;
        String from;
        String to;
        String content;
        int state;
        int readState;
        long createDt;
        long updateDt;
        int rev;
    }

    /** A favourite group, a star contact or a friend of one user. */
    static final class Relation {
        final String id;
        final long createDt;
        long updateDt;
        int rev;
        boolean removed;

        Relation(String id, long createDt, int rev) {
            this.id = id;
            this.createDt = createDt;
            this.updateDt = createDt;
            this.rev = rev;
        }
    }

    static final class Session {
        final String userId;
        final Set<String> gatewayTokens = new HashSet<>();
        String sessionId;

        Session(String userId) {
            this.userId = userId;
        }
    }

    /** The user's other devices: the desktop client (PC or web) and the settings of the phone beside it. */
    static final class Devices {
        /** "Login_Status_PC" or "Login_Status_Web" while a desktop client is logged in, else null. */
        String desktop;
        boolean desktopLocked;
        boolean mobileNotify = true;
    }

    /** A login a desktop client asks for with a QR code, until the phone confirms it or it is reset. */
    static final class DesktopLogin {
        final String token;
        final boolean zeroTrust;
        String confirmedBy;
        boolean reset;

        DesktopLogin(String token, boolean zeroTrust) {
            this.token = token;
            this.zeroTrust = zeroTrust;
        }
    }

    private static final class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    final String base;
    final Seed seed;
    private final Company company;
    private final LinkedHashMap<String, Department> departments = new LinkedHashMap<>();
    private final LinkedHashMap<String, Staff> staff = new LinkedHashMap<>();
    private final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<String, Relation>> favGroups = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Relation>> starContacts = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Relation>> friends = new HashMap<>();
    final List<FriendRequest> friendRequests = new ArrayList<>();
    /** Per user, the people they pay special attention to, by user id, with the conversation type. */
    final Map<String, LinkedHashMap<String, Integer>> attention = new HashMap<>();
    /** Per user, the recordId of the avatar accessory worn. */
    final Map<String, Integer> wornPendant = new HashMap<>();
    /** The media file service: uploaded files by key (AppServer, /standin/media). */
    final Map<String, byte[]> media = new HashMap<>();
    /** Each user's conversation settings (io.rong.imkit.model.ConversationInfo as JSON) by "type:targetId". */
    final Map<String, LinkedHashMap<String, JsonObject>> conversationSettings = new HashMap<>();
    int conversationVersion;
    /** Red packets by code (ChatApi). */
    final Map<String, ChatApi.RedPacket> redPackets = new HashMap<>();
    /** Users whose wallet has a payment account bound (ChatApi): only they can grab a packet. None at the start. */
    final Set<String> walletBound = new HashSet<>();
    /** The public-service article messages each user read, as "userId messageUid" (PublicServiceApi). */
    final Set<String> articleReads = new HashSet<>();
    /** Each user's own stickers, newest first, as FavoritesEmotionInfo JSON (StickersApi). */
    final Map<String, List<JsonObject>> stickers = new HashMap<>();
    long nextStickerId = 1;
    /** Cloud docs by guid (ChatApi). */
    final Map<String, ChatApi.Doc> docs = new LinkedHashMap<>();
    /** What each voice recording says, by its Base64 audio, as the speech engine hears it (ChatApi). */
    final Map<String, String> speech = new HashMap<>();
    /** Uploaded client logs (ChatApi). */
    final List<String> clientLogs = new ArrayList<>();
    /** The assistant's answers users rated: "{feedbackType} {messageUId} {feedbackContent}". */
    final List<String> assistantFeedback = new ArrayList<>();
    /** Per user, the job tags applied for, as JobTagListRepo.LabelData {id, labelName, status}. */
    final Map<String, List<JsonObject>> userJobTags = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Session> byGatewayToken = new HashMap<>();
    private final Map<String, Session> bySessionId = new HashMap<>();
    private final Map<String, Devices> devices = new HashMap<>();
    private final Map<String, DesktopLogin> desktopLogins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long seededAt = System.currentTimeMillis();
    private int revision = 1;

    Store(String base) {
        this.base = base;
        this.seed = readSeed(base);
        this.company = seed.company;
        for (Department d : seed.departments) {
            departments.put(d.id, d);
        }
        for (Staff s : seed.staff) {
            staff.put(s.id, s);
        }
        for (SeedGroup g : seed.groups) {
            Group group = new Group();
            group.id = g.id;
            group.name = g.name;
            group.creatorId = g.creator_id;
            group.managerId = g.creator_id;
            group.createDt = seededAt;
            group.updateDt = seededAt;
            group.rev = 1;
            for (String memberId : g.members) {
                group.members.put(memberId, new Member(memberId, seededAt));
            }
            groups.put(group.id, group);
        }
        if (seed.userJobTags != null) {
            seed.userJobTags.forEach((id, tags) -> userJobTags.put(id, new ArrayList<>(tags)));
        }
        seedRelations(seed.favGroups, favGroups);
        seedRelations(seed.starContacts, starContacts);
        seedRelations(seed.friends, friends);
        if (seed.friendRequests != null) {
            for (Map.Entry<String, List<SeedFriendRequest>> e : seed.friendRequests.entrySet()) {
                for (SeedFriendRequest r : e.getValue()) {
                    addFriendRequest(r.from, e.getKey(), r.content);
                }
            }
        }
    }

    private void seedRelations(Map<String, List<String>> from, Map<String, LinkedHashMap<String, Relation>> to) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, List<String>> e : from.entrySet()) {
            LinkedHashMap<String, Relation> list = relations(to, e.getKey());
            for (String id : e.getValue()) {
                list.put(id, new Relation(id, seededAt, 1));
            }
        }
    }

    /** seed.json with "${base}" replaced by the server's base, e.g. "http://127.0.0.1:40123". */
    private static Seed readSeed(String base) {
        try (InputStream in = Store.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException("missing class-path resource " + SEED);
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) != -1; ) {
                text.append(buf, 0, n);
            }
            return new Gson().fromJson(text.toString().replace("${base}", base), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + SEED, e);
        }
    }

    synchronized int revision() {
        return revision;
    }

    private int nextRevision() {
        return ++revision;
    }

    // ---- accounts, codes and sessions ----

    synchronized Staff staff(String id) {
        return id == null ? null : staff.get(id);
    }

    synchronized Staff staffByMobile(String mobile, String areaCode) {
        String area = areaCode == null ? "" : areaCode.replace("+", "").trim();
        for (Staff s : staff.values()) {
            if (s.state != STATE_DELETED && s.mobile != null && s.mobile.equals(mobile)
                    && (area.isEmpty() || area.equals(s.area_code))) {
                return s;
            }
        }
        return null;
    }

    synchronized Staff staffByEmail(String email) {
        for (Staff s : staff.values()) {
            if (s.state != STATE_DELETED && s.email != null && s.email.equalsIgnoreCase(email)) {
                return s;
            }
        }
        return null;
    }

    synchronized Staff staffByCode(String code) {
        for (Staff s : staff.values()) {
            if (s.state != STATE_DELETED && s.code != null && s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }

    static String codeKey(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
    }

    /** A new random 6-digit code for a mobile number or e-mail address; it replaces the one sent before. */
    synchronized String issueCode(String account) {
        String value = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(codeKey(account), new Code(value, System.currentTimeMillis() + CODE_TTL_MILLIS));
        return value;
    }

    synchronized String lastCode(String account) {
        Code code = codes.get(codeKey(account));
        return code == null ? null : code.value;
    }

    /** True when the code is the one last sent to the account and still valid; a used code is gone. */
    synchronized boolean useCode(String account, String value) {
        Code code = codes.get(codeKey(account));
        if (code == null || value == null || code.expires < System.currentTimeMillis()
                || !code.value.equals(value.trim())) {
            return false;
        }
        codes.remove(codeKey(account));
        return true;
    }

    /** A gateway login: a new session holding a new gateway token. */
    synchronized Session gatewayLogin(Staff s) {
        Session session = new Session(s.id);
        addGatewayToken(session);
        return session;
    }

    synchronized String addGatewayToken(Session session) {
        String token = "gw-" + UUID.randomUUID();
        session.gatewayTokens.add(token);
        byGatewayToken.put(token, session);
        return token;
    }

    synchronized Session sessionByGatewayToken(String token) {
        return token == null ? null : byGatewayToken.get(token);
    }

    synchronized Session sessionById(String sessionId) {
        return sessionId == null ? null : bySessionId.get(sessionId);
    }

    /** The RCE login on top of a gateway session: a new session id. */
    synchronized String startRceSession(Session session) {
        if (session.sessionId != null) {
            bySessionId.remove(session.sessionId);
        }
        session.sessionId = "sid-" + UUID.randomUUID();
        bySessionId.put(session.sessionId, session);
        return session.sessionId;
    }

    synchronized void endGatewayLogin(Session session) {
        for (String token : session.gatewayTokens) {
            byGatewayToken.remove(token);
        }
        session.gatewayTokens.clear();
    }

    synchronized void endRceSession(Session session) {
        if (session.sessionId != null) {
            bySessionId.remove(session.sessionId);
            session.sessionId = null;
        }
    }

    /** The user's RCE sessions reach the end of their lifetime. */
    synchronized void expireRceSessions(String userId) {
        for (Session session : new ArrayList<>(bySessionId.values())) {
            if (session.userId.equals(userId)) {
                endRceSession(session);
            }
        }
    }

    // ---- other devices ----

    synchronized Devices devices(String userId) {
        return devices.computeIfAbsent(userId, id -> new Devices());
    }

    /** A desktop client shows a QR code for its login; zeroTrust for the zero-trust (VPN) login of a PC. */
    synchronized DesktopLogin newDesktopLogin(boolean zeroTrust) {
        DesktopLogin login = new DesktopLogin((zeroTrust ? "zt-" : "qr-") + UUID.randomUUID(), zeroTrust);
        desktopLogins.put(login.token, login);
        return login;
    }

    synchronized DesktopLogin desktopLogin(String token) {
        return token == null ? null : desktopLogins.get(token);
    }

    // ---- staff, departments, company ----

    synchronized List<Staff> staffChangedSince(long version) {
        List<Staff> list = new ArrayList<>();
        for (Staff s : staff.values()) {
            if (version <= 0 ? s.state != STATE_DELETED : s.rev > version) {
                list.add(s);
            }
        }
        return list;
    }

    synchronized List<Department> departmentsChangedSince(long version) {
        List<Department> list = new ArrayList<>();
        for (Department d : departments.values()) {
            if (version <= 0 ? d.state != STATE_DELETED : d.rev > version) {
                list.add(d);
            }
        }
        return list;
    }

    synchronized boolean companyChangedSince(long version) {
        return version <= 0 || company.rev > version;
    }

    synchronized Department department(String id) {
        return id == null ? null : departments.get(id);
    }

    synchronized Company company(String id) {
        return company.id.equals(id) ? company : null;
    }

    /** A staff's own portrait, as the profile editor sets it; the staff shows in the next diff. */
    synchronized int rename(Staff s, String name) {
        s.name = name;
        s.rev = nextRevision();
        return s.rev;
    }

    /** An administrator removes the staff from the directory; the next diff carries it as deleted. */
    synchronized void remove(Staff s) {
        s.state = STATE_DELETED;
        s.rev = nextRevision();
    }

    synchronized int updatePortrait(Staff s, String portraitUrl, String portraitBigUrl) {
        s.portrait_url = portraitUrl == null ? "" : portraitUrl;
        s.portrait_big_url = portraitBigUrl == null ? "" : portraitBigUrl;
        s.rev = nextRevision();
        return s.rev;
    }

    /** Departments from the top one down to the given one. */
    private List<Department> departmentChain(String departId) {
        List<Department> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Department d = departments.get(departId);
        while (d != null && seen.add(d.id)) {
            chain.add(0, d);
            d = departments.get(d.parent_id);
        }
        return chain;
    }

    /** The departments from the top down to the given one. */
    synchronized List<Department> departmentPath(String departId) {
        return departmentChain(departId);
    }

    private boolean inSubtree(String departId, String rootId) {
        for (Department d : departmentChain(departId)) {
            if (d.id.equals(rootId)) {
                return true;
            }
        }
        return false;
    }

    private int memberCount(String departId) {
        int count = 0;
        for (Staff s : staff.values()) {
            if (s.state != STATE_DELETED && s.user_type == 0 && (departId == null || inSubtree(s.depart_id, departId))) {
                count++;
            }
        }
        return count;
    }

    // ---- JSON of the app's model classes ----

    /** io.rong.imkit.model.StaffInfo. */
    synchronized JsonObject staffJson(Staff s) {
        JsonObject o = new JsonObject();
        Department d = departments.get(s.depart_id);
        Staff supervisor = staff.get(s.supervisor_id);
        o.addProperty("id", s.id);
        o.addProperty("code", str(s.code));
        o.addProperty("name", str(s.name));
        o.addProperty("email", str(s.email));
        o.addProperty("mobile", str(s.mobile));
        o.addProperty("tel", "");
        o.addProperty("portrait_url", str(s.portrait_url));
        o.addProperty("portrait_big_url", str(s.portrait_big_url));
        o.addProperty("depart_id", str(s.depart_id));
        o.addProperty("depart_name", d == null ? "" : str(d.name));
        o.addProperty("company_id", company.id);
        o.addProperty("duty_name", str(s.duty_name));
        o.addProperty("version", s.rev);
        o.addProperty("state", s.state);
        o.addProperty("supervisor_id", str(s.supervisor_id));
        o.addProperty("supervisor_name", supervisor == null ? "" : str(supervisor.name));
        o.addProperty("user_type", s.user_type);
        o.addProperty("order", s.order);
        o.addProperty("is_executive", s.executive ? 1 : 0);
        o.addProperty("int_p1", 0);
        o.addProperty("int_p2", 0);
        o.addProperty("vchar_p3", "");
        o.addProperty("extra", str(s.extra));
        o.addProperty("staff_no", str(s.staff_no));
        o.addProperty("job_tag", "");
        o.addProperty("display_mobile", 1);
        return o;
    }

    /** DepartmentInfo (a model the tree misses; names follow StaffInfo's). */
    synchronized JsonObject departmentJson(Department d) {
        JsonObject o = new JsonObject();
        StringBuilder path = new StringBuilder();
        StringBuilder fullName = new StringBuilder(company.name);
        for (Department step : departmentChain(d.id)) {
            path.append(step.id).append(";;;");
            fullName.append('/').append(step.name);
        }
        o.addProperty("id", d.id);
        o.addProperty("name", str(d.name));
        o.addProperty("full_name", fullName.toString());
        o.addProperty("parent_id", str(d.parent_id));
        o.addProperty("company_id", company.id);
        o.addProperty("manager_id", str(d.manager_id));
        o.addProperty("member_count", memberCount(d.id));
        o.addProperty("depart_path", path.toString());
        o.addProperty("portrait_url", "");
        o.addProperty("create_dt", seededAt);
        o.addProperty("update_dt", seededAt);
        o.addProperty("version", d.rev);
        o.addProperty("state", d.state);
        o.addProperty("int_p1", 0);
        o.addProperty("int_p2", 0);
        o.addProperty("vchar_p3", "");
        return o;
    }

    /** CompanyInfo (a model the tree misses); type is CompanyType's value, 0 a normal company. */
    synchronized JsonObject companyJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", company.id);
        o.addProperty("name", str(company.name));
        o.addProperty("full_name", str(company.full_name));
        o.addProperty("address", str(company.address));
        o.addProperty("phone", str(company.phone));
        o.addProperty("email", str(company.email));
        o.addProperty("portrait_url", "");
        o.addProperty("member_count", memberCount(null));
        o.addProperty("parent_id", "");
        o.addProperty("group_id", "");
        o.addProperty("group_manager_id", "");
        o.addProperty("level", 0);
        o.addProperty("hidden", 0);
        o.addProperty("int_p1", 0);
        o.addProperty("int_p2", 0);
        o.addProperty("vchar_p3", "");
        o.addProperty("type", 0);
        o.addProperty("version", company.rev);
        o.addProperty("state", 0);
        return o;
    }

    /**
     * The organisation tree as InternalOrganizationNodeInfo entries changed after the version: the company, its
     * departments and its staff, each under its parent with the path from the company down to that parent.
     */
    synchronized JsonArray organizationChangedSince(long version) {
        JsonArray nodes = new JsonArray();
        if (version <= 0 || company.rev > version) {
            nodes.add(node("", 0, company.id, NODE_COMPANY, 0, 0, new JsonArray()));
        }
        for (Department d : departments.values()) {
            if (version <= 0 ? d.state == STATE_DELETED : d.rev <= version) {
                continue;
            }
            Department parent = departments.get(d.parent_id);
            nodes.add(parent == null
                    ? node(company.id, NODE_COMPANY, d.id, NODE_DEPARTMENT, d.state, d.order, pathTo(null))
                    : node(parent.id, NODE_DEPARTMENT, d.id, NODE_DEPARTMENT, d.state, d.order, pathTo(parent.id)));
        }
        for (Staff s : staff.values()) {
            if (s.user_type != 0 || (version <= 0 ? s.state == STATE_DELETED : s.rev <= version)) {
                continue;
            }
            nodes.add(node(s.depart_id, NODE_DEPARTMENT, s.id, NODE_STAFF, s.state, s.order, pathTo(s.depart_id)));
        }
        return nodes;
    }

    /** OrganizationPathInfo entries from the company down to (and with) the given department. */
    private JsonArray pathTo(String departId) {
        JsonArray path = new JsonArray();
        path.add(pathStep(company.id, NODE_COMPANY, company.name));
        if (departId != null) {
            for (Department d : departmentChain(departId)) {
                path.add(pathStep(d.id, NODE_DEPARTMENT, d.name));
            }
        }
        return path;
    }

    private static JsonObject pathStep(String id, int type, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("name", str(name));
        return o;
    }

    private JsonObject node(String parentId, int parentType, String memberId, int memberType, int state, int order,
                            JsonArray path) {
        JsonObject o = new JsonObject();
        o.addProperty("parent_uid", parentId);
        o.addProperty("parent_type", parentType);
        o.addProperty("member_uid", memberId);
        o.addProperty("member_type", memberType);
        o.addProperty("member_state", state);
        o.addProperty("relation_type", 0);
        o.addProperty("create_dt", seededAt);
        o.addProperty("update_dt", seededAt);
        o.addProperty("order", order);
        o.add("path", path);
        return o;
    }

    // ---- groups ----

    synchronized Group group(String id) {
        return id == null ? null : groups.get(id);
    }

    synchronized Group createGroup(String creatorId, String name, String portraitUrl, int type, List<String> memberIds) {
        long now = System.currentTimeMillis();
        Group group = new Group();
        group.id = "grp-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        group.name = name;
        group.portraitUrl = str(portraitUrl);
        group.type = type;
        group.creatorId = creatorId;
        group.managerId = creatorId;
        group.createDt = now;
        group.updateDt = now;
        group.members.put(creatorId, new Member(creatorId, now));
        for (String id : memberIds) {
            if (!group.members.containsKey(id)) {
                group.members.put(id, new Member(id, now));
            }
        }
        group.rev = nextRevision();
        groups.put(group.id, group);
        // the creator finds the group among the groups saved to the contacts
        addFavGroup(creatorId, group.id);
        return group;
    }

    synchronized void renameGroup(Group group, String name) {
        group.name = name;
        touch(group);
    }

    synchronized void setGroupPortrait(Group group, String portraitUrl) {
        group.portraitUrl = str(portraitUrl);
        touch(group);
    }

    synchronized void addMembers(Group group, List<String> ids) {
        long now = System.currentTimeMillis();
        for (String id : ids) {
            if (!group.members.containsKey(id)) {
                group.members.put(id, new Member(id, now));
            }
        }
        touch(group);
    }

    /** Removes members; when the manager leaves, the longest-standing member manages; an empty group ends. */
    synchronized void removeMembers(Group group, List<String> ids) {
        for (String id : ids) {
            group.members.remove(id);
            removeFavGroup(id, group.id);
        }
        if (group.members.isEmpty()) {
            group.status = GROUP_DISMISSED;
        } else if (!group.members.containsKey(group.managerId)) {
            group.managerId = group.members.keySet().iterator().next();
        }
        touch(group);
    }

    synchronized void dismissGroup(Group group) {
        for (String id : group.members.keySet()) {
            removeFavGroup(id, group.id);
        }
        group.status = GROUP_DISMISSED;
        touch(group);
    }

    void touch(Group group) {
        group.updateDt = System.currentTimeMillis();
        group.rev = nextRevision();
    }

    synchronized boolean isMember(Group group, String userId) {
        return group.members.containsKey(userId);
    }

    /** One member as GroupSingleMemberInfo {mid, gid, status (1: a member), ...}, or null for none. */
    synchronized JsonObject memberJson(Group group, String memberId) {
        int index = 0;
        for (String id : group.members.keySet()) {
            if (id.equals(memberId)) {
                JsonObject o = membersJson(group, index, 1).get(0).getAsJsonObject();
                o.addProperty("mid", memberId);
                o.addProperty("gid", group.id);
                o.addProperty("status", "1");
                return o;
            }
            index++;
        }
        return null;
    }

    /** io.rong.imkit.model.GroupInfo, with its members when asked. */
    synchronized JsonObject groupJson(Group g, boolean withMembers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", str(g.name));
        o.addProperty("portrait_url", str(g.portraitUrl));
        o.addProperty("type", g.type);
        o.addProperty("depart_id", "");
        o.addProperty("member_count", g.members.size());
        o.addProperty("max_count", 500);
        o.addProperty("manager_id", str(g.managerId));
        o.addProperty("creator_id", str(g.creatorId));
        o.addProperty("create_dt", g.createDt);
        o.addProperty("update_dt", g.updateDt);
        o.addProperty("organization_id", company.id);
        // the app keeps the group's notice as the notice's JSON (GroupNoticeInfo), as the notice path answers it
        o.addProperty("notice", g.notice == null ? "" : g.notice.toString());
        o.addProperty("notice_update_dt", g.notice == null ? 0 : g.notice.get("create_dt").getAsLong());
        o.addProperty("version", g.rev);
        o.addProperty("is_all_mute", g.allMute);
        o.addProperty("need_join_permit", g.needJoinPermit);
        o.addProperty("group_status", g.status);
        o.addProperty("invite_member", g.inviteMember);
        o.addProperty("publish_group_notice", g.publishNotice);
        if (withMembers) {
            o.add("members", membersJson(g, 0, Integer.MAX_VALUE));
        }
        return o;
    }

    /** io.rong.imkit.model.GroupMemberInfo entries, in joining order, one page of them. */
    synchronized JsonArray membersJson(Group g, int offset, int limit) {
        JsonArray list = new JsonArray();
        int index = 0;
        for (Member m : g.members.values()) {
            if (index++ < offset) {
                continue;
            }
            if (list.size() >= limit) {
                break;
            }
            Staff s = staff.get(m.id);
            Department d = s == null ? null : departments.get(s.depart_id);
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("name", s == null ? "" : str(s.name));
            o.addProperty("portrait_url", s == null ? "" : str(s.portrait_url));
            o.addProperty("alias", str(m.alias));
            o.addProperty("gorder", index);
            o.addProperty("departName", d == null ? "" : str(d.name));
            o.addProperty("departPath", d == null ? "" : departmentJson(d).get("full_name").getAsString());
            o.addProperty("mobile", s == null ? "" : str(s.mobile));
            o.addProperty("user_type", 0);
            o.addProperty("extra", "");
            o.addProperty("create_dt", m.createDt);
            o.addProperty("update_dt", m.updateDt);
            o.addProperty("isExecutive", s != null && s.executive);
            o.addProperty("mute_status", m.mute);
            list.add(o);
        }
        return list;
    }

    // ---- favourite groups, star contacts, friends ----

    private static LinkedHashMap<String, Relation> relations(Map<String, LinkedHashMap<String, Relation>> all,
                                                            String userId) {
        return all.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    synchronized void addFavGroup(String userId, String groupId) {
        Relation r = relations(favGroups, userId).get(groupId);
        if (r == null) {
            relations(favGroups, userId).put(groupId, new Relation(groupId, System.currentTimeMillis(), nextRevision()));
        } else if (r.removed) {
            r.removed = false;
            r.updateDt = System.currentTimeMillis();
            r.rev = nextRevision();
        }
    }

    synchronized boolean isFavGroup(String userId, String groupId) {
        Relation r = relations(favGroups, userId).get(groupId);
        return r != null && !r.removed;
    }

    synchronized boolean removeFavGroup(String userId, String groupId) {
        Relation r = relations(favGroups, userId).get(groupId);
        if (r == null || r.removed) {
            return false;
        }
        r.removed = true;
        r.updateDt = System.currentTimeMillis();
        r.rev = nextRevision();
        return true;
    }

    /** The saved groups added after the version (the app keeps what it has and adds these). */
    synchronized JsonArray favGroupsChangedSince(String userId, long version) {
        JsonArray list = new JsonArray();
        for (Relation r : relations(favGroups, userId).values()) {
            Group g = groups.get(r.id);
            if (!r.removed && r.rev > version && g != null && g.status != GROUP_DISMISSED) {
                list.add(relationJson(r));
            }
        }
        return list;
    }

    synchronized void addStarContacts(String userId, List<String> ids) {
        for (String id : ids) {
            Relation r = relations(starContacts, userId).get(id);
            if (r == null) {
                relations(starContacts, userId).put(id, new Relation(id, System.currentTimeMillis(), nextRevision()));
            } else if (r.removed) {
                r.removed = false;
                r.updateDt = System.currentTimeMillis();
                r.rev = nextRevision();
            }
        }
    }

    synchronized boolean removeStarContact(String userId, String id) {
        Relation r = relations(starContacts, userId).get(id);
        if (r == null || r.removed) {
            return false;
        }
        r.removed = true;
        r.updateDt = System.currentTimeMillis();
        r.rev = nextRevision();
        return true;
    }

    /** All star contacts: the app replaces its list with this one. */
    synchronized JsonArray starContactsJson(String userId) {
        JsonArray list = new JsonArray();
        for (Relation r : relations(starContacts, userId).values()) {
            Staff s = staff.get(r.id);
            if (!r.removed && s != null && s.state != STATE_DELETED) {
                list.add(relationJson(r));
            }
        }
        return list;
    }

    /** The newest revision of one user's relations of a kind: the version the list is at. */
    synchronized int relationVersion(String kind, String userId) {
        Map<String, LinkedHashMap<String, Relation>> all =
                "star".equals(kind) ? starContacts : "fav".equals(kind) ? favGroups : friends;
        int version = 1;
        for (Relation r : relations(all, userId).values()) {
            version = Math.max(version, r.rev);
        }
        return version;
    }

    synchronized FriendRequest addFriendRequest(String from, String to, String content) {
        long now = System.currentTimeMillis();
        FriendRequest r = new FriendRequest();
        r.id = "fr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        r.from = from;
        r.to = to;
        r.content = str(content);
        r.createDt = now;
        r.updateDt = now;
        r.rev = nextRevision();
        friendRequests.add(r);
        return r;
    }

    /** The two users become each other's friends. */
    synchronized void addFriends(String userId, String otherId) {
        for (String[] pair : new String[][] {{userId, otherId}, {otherId, userId}}) {
            Relation r = relations(friends, pair[0]).get(pair[1]);
            if (r == null) {
                relations(friends, pair[0]).put(pair[1], new Relation(pair[1], System.currentTimeMillis(), nextRevision()));
            } else if (r.removed) {
                r.removed = false;
                r.updateDt = System.currentTimeMillis();
                r.rev = nextRevision();
            }
        }
    }

    synchronized boolean isFriend(String userId, String otherId) {
        Relation r = relations(friends, userId).get(otherId);
        return r != null && !r.removed;
    }

    synchronized int nextRev() {
        return nextRevision();
    }

    synchronized List<Group> allGroups() {
        return new ArrayList<>(groups.values());
    }

    synchronized List<Staff> allStaff() {
        return new ArrayList<>(staff.values());
    }

    /** All friends as io.rong.imkit.model.FriendInfo: the app replaces its list with this one. */
    synchronized JsonArray friendsJson(String userId) {
        JsonArray list = new JsonArray();
        for (Relation r : relations(friends, userId).values()) {
            Staff s = staff.get(r.id);
            if (r.removed || s == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("name", str(s.name));
            o.addProperty("portrait_url", str(s.portrait_url));
            o.addProperty("tel", str(s.mobile));
            o.addProperty("user_type", 0);
            o.addProperty("create_dt", r.createDt);
            o.addProperty("update_dt", r.updateDt);
            o.addProperty("is_both_friend", relations(friends, s.id).containsKey(userId));
            list.add(o);
        }
        return list;
    }

    private static JsonObject relationJson(Relation r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("create_dt", r.createDt);
        o.addProperty("update_dt", r.updateDt);
        return o;
    }

    // ---- helpers ----

    static String str(String s) {
        return s == null ? "" : s;
    }

    static List<String> strings(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive()) {
                list.add(item.getAsString());
            }
        }
        return list;
    }
}
