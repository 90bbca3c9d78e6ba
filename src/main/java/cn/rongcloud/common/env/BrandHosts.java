/*
 * Maps an environment code to one immutable Hosts set for the brand chosen at runtime. On each
 * call, of() asks Brand whether the current context is qteams. It then switches on the env code to
 * pick one of eight prebuilt Hosts constants: a teams and a qteams set for each of sit, dev, uat
 * and prod. Every Hosts value is built once at class load and shared by all callers, and nothing
 * changes after loading.
 */
package cn.rongcloud.common.env;

import cn.rongcloud.common.ContextManager;
import cn.rongcloud.common.net.service.IServerAddress;
import cn.rongcloud.common.util.Brand;

/**
 * Per-brand (teams / qteams), per-environment host mapping.
 */
public final class BrandHosts {
    // Qteams sentry DSN.
    private static final String QTEAMS_SENTRY = "https://SENTRY_PUBLIC_KEY@report.finplatform.example/rum/6";
    // Teams sentry DSN.
    private static final String TEAMS_SENTRY = "https://SENTRY_PUBLIC_KEY@report.finplatform.example/rum/6";

    /**
     * Hosts takes seven positional strings in the order im, sk, approval, doc, meeting, rules,
     * sentry, and swapping two of them still compiles, so the inline labels are the only check.
     * The im, sk and meeting entries are bare host names, while approval, doc and rules include
     * the https scheme.
     */
    private static final Hosts TEAMS_PROD = new Hosts(
            //im
            "im.workchat.example",
            //sk
            "sk.workchat.example",
            //approvalServer
            "https://approval.sk.finplatform.example",
            //docServer
            "https://doc.workchat.example",
            //meetingServer
            "cmeeting.workchat.example",
            // rulesServer
            "https://doc.workchat.example/space/NJkbEl8R5LUJRrqR",
            TEAMS_SENTRY);

    /**
     * The sit, dev and uat teams sets share one meeting host, and each of their other hosts
     * differs from prod by an environment prefix.
     */
    private static final Hosts TEAMS_SIT = new Hosts(
            //im
            "sit-im.workchat.example",
            //sk
            "sit-workchat.sk.finplatform.example",
            //approvalServer
            "https://sit-approval.sk.finplatform.example",
            //docServer
            "https://sit-doc.sk.finplatform.example",
            //meetingServer
            "api.51vmr.cn",
            // rulesServer
            "https://sit-doc.sk.finplatform.example/space/pmkxQYlZBJfgv0AN",
            TEAMS_SENTRY);

    private static final Hosts TEAMS_DEV = new Hosts(
            //im
            "dev-im.workchat.example",
            //sk
            "dev-workchat.sk.finplatform.example",
            //approvalServer
            "https://dev-approval.sk.finplatform.example",
            //docServer
            "https://dev-doc.sk.finplatform.example",
            //meetingServer
            "api.51vmr.cn",
            // rulesServer
            "https://dev-doc.sk.finplatform.example/space/pmkxQYlZBJfgv0AN",
            TEAMS_SENTRY);

    private static final Hosts TEAMS_UAT = new Hosts(
            "uat-im.workchat.example",
            //sk
            "uat-workchat.sk.finplatform.example",
            //approvalServer
            "https://uat-approval.sk.finplatform.example",
            //docServer
            "https://uat-doc.sk.finplatform.example",
            //meetingServer
            "api.51vmr.cn",
            // rulesServer
            "https://uat-doc.sk.finplatform.example/space/pmkxQYlZBJfgv0AN",
            TEAMS_SENTRY);

    /**
     * The qteams prod set differs from teams prod only in its im host.
     */
    private static final Hosts QTEAMS_PROD = new Hosts(
            //im
            "qchat.fingroup.example",
            //sk
            "sk.workchat.example",
            //approvalServer
            "https://approval.sk.finplatform.example",
            //docServer
            "https://doc.workchat.example",
            //meetingServer
            "cmeeting.workchat.example",
            // rulesServer
            "https://doc.workchat.example/space/NJkbEl8R5LUJRrqR",
            TEAMS_SENTRY);

    private static final Hosts QTEAMS_SIT = new Hosts(
            //im
            "sit-qchat.sk.portal.example",
            //sk
            "sit-workchat.sk.finplatform.example",
            //approvalServer
            "https://sit-approval.sk.finplatform.example",
            //docServer
            "https://sit-doc.sk.finplatform.example",
            //meetingServer
            "api.51vmr.cn",
            // rulesServer
            "https://sit-doc.sk.finplatform.example/space/pmkxQYlZBJfgv0AN",
            TEAMS_SENTRY);

    // Placeholder qteams dev hosts.
    private static final String QTEAMS_DEV_IM = "dev-im.qteams.example";
    private static final String QTEAMS_DEV_SK = "dev-sk.qteams.example";
    private static final String QTEAMS_DEV_APPR = "https://dev-approval.qteams.example";
    private static final String QTEAMS_DEV_DOC = "https://dev-doc.qteams.example";
    private static final String QTEAMS_DEV_MEETING = "dev-meeting.qteams.example";
    private static final String QTEAMS_DEV_RULES = "https://dev-doc.qteams.example/space/placeholder";
    /**
     * This set reads its six host fields from the named constants above rather than inline
     * literals, so editing one of those constants changes only this set.
     */
    private static final Hosts QTEAMS_DEV = new Hosts(
            QTEAMS_DEV_IM,
            QTEAMS_DEV_SK,
            QTEAMS_DEV_APPR,
            QTEAMS_DEV_DOC,
            QTEAMS_DEV_MEETING,
            QTEAMS_DEV_RULES, TEAMS_SENTRY);

    // Placeholder qteams uat hosts.
    private static final Hosts QTEAMS_UAT = new Hosts(
            "uat-im.qteams.example",
            "uat-sk.qteams.example",
            "https://uat-approval.qteams.example",
            "https://uat-doc.qteams.example",
            "uat-meeting.qteams.example",
            "https://uat-doc.qteams.example/space/placeholder", TEAMS_SENTRY);

    /**
     * The private constructor leaves only the static lookups usable.
     */
    private BrandHosts() {
    }

    /**
     * The brand is read from the global context on every call, so the result follows a brand
     * change with no caching.
     */
    private static boolean isQteams() {
        // Follows the brand selected at runtime.
        return Brand.isQteams(ContextManager.getContext());
    }

    /**
     * For example, with the qteams brand of(uat) returns QTEAMS_UAT, and with the teams brand the
     * same call returns TEAMS_UAT.
     */
    public static Hosts of(IServerAddress.EnvCode envCode) {
        boolean q = isQteams();
        // A null envCode throws NullPointerException here, because switching on an enum reads its
        // ordinal.
        switch (envCode) {
            case sit:
                return q ? QTEAMS_SIT : TEAMS_SIT;
            case dev:
                return q ? QTEAMS_DEV : TEAMS_DEV;
            case uat:
                return q ? QTEAMS_UAT : TEAMS_UAT;
            case prod:
            // Any env code not matched above falls through to the prod set, so a new enum constant
            // resolves to prod until it gets its own case.
            default:
                return q ? QTEAMS_PROD : TEAMS_PROD;
        }
    }

    /**
     * URL set for one brand and environment.
     */
    public static final class Hosts {
        /**
         * All fields are public final and set once in the constructor, so a Hosts value cannot
         * change after it is created.
         */
        public final String imHost;
        public final String skHost;
        public final String approvalServer;
        public final String docServer;
        public final String meetingServer;
        public final String rulesServer;
        public final String sentryDsn;

        /**
         * The constructor is package-private, so only code in this package can build new Hosts
         * sets.
         */
        Hosts(String imHost, String skHost, String approvalServer, String docServer,
              String meetingServer, String rulesServer, String sentryDsn) {
            this.imHost = imHost;
            this.skHost = skHost;
            this.approvalServer = approvalServer;
            this.docServer = docServer;
            this.meetingServer = meetingServer;
            this.rulesServer = rulesServer;
            this.sentryDsn = sentryDsn;
        }
    }
}
