/*
 * Rewrites session description text in three steps: split it into a session block plus one line
 * list per media section, edit those lists in place, and join them back with CRLF line endings.
 * Each public method is a separate pass that takes plain text and returns plain text. The passes
 * reorder video payloads, replace the video bandwidth line, add an audio retransmission payload
 * and its ssrc group, renumber local video ssrcs to fixed bases, and bring the answer's remote
 * video ssrcs in line with a roster. Only the reorder passes read the shared static rtxEnabled
 * flag.
 */
package com.selbemex;

import com.selbemex.entities.Roster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites of session descriptions between the peer connection and the conference server.
 *
 * Codec names used in the payload orders: "H264_BASE" (H.264 baseline, packetization-mode=1),
 * "H264_BASE0" (H.264 baseline, single NAL mode), "H264_PROFILE" (H.264 high profile), "VP8",
 * "VP9", "H265".
 *
 * Local video senders get fixed ssrcs the bitrate settings address them by: 1000, 1001, ... for
 * the camera streams, 10000, 10001, ... for presentations.
 */
public class SDPTransform {

    /**
     * Every joined line ends with this, the last one included. split accepts both CRLF and bare
     * LF, so text with bare LF endings comes back with CRLF.
     */
    private static final String CRLF = "\r\n";
    /**
     * A renumbering pass gives its i-th primary sender base + i. For example, the third camera
     * sender gets 1002 and the second presentation sender gets 10001.
     */
    private static final long CAMERA_SSRC_BASE = 1000L;
    private static final long SCREEN_SSRC_BASE = 10000L;

    /**
     * Whether video offers keep their retransmission (rtx) payloads.
     */
    private static boolean rtxEnabled = true;

    /**
     * The flag is static, so it covers every later reorder in the process, offers and answers
     * alike, because both public reorder methods share one implementation. Payloads that were
     * already dropped do not come back.
     */
    public static void setRTXStatus(boolean enable) {
        rtxEnabled = enable;
    }

    // region parsing

    /**
     * The lines before the first m= line, then one list per media section (its m= line first).
     */
    private static List<List<String>> split(String sdp) {
        // The session block is always present, even for null or empty input. So index 0 never
        // holds an m= line, and joining the result of a null input gives an empty string.
        List<List<String>> sections = new ArrayList<>();
        List<String> current = new ArrayList<>();
        sections.add(current);
        if (sdp == null) {
            return sections;
        }
        for (String line : sdp.split("\r?\n")) {
            // Blank lines, such as one left by a trailing line break, are dropped instead of being
            // kept as empty entries.
            if (line.isEmpty()) {
                continue;
            }
            // An m= line opens a new section and becomes its first entry. isVideo, isAudio and the
            // payload helpers rely on that position.
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sections.add(current);
            }
            current.add(line);
        }
        return sections;
    }

    private static String join(List<List<String>> sections) {
        StringBuilder sb = new StringBuilder();
        for (List<String> section : sections) {
            for (String line : section) {
                sb.append(line).append(CRLF);
            }
        }
        return sb.toString();
    }

    private static boolean isVideo(List<String> section) {
        // Only the first line is checked, so the session block at index 0 never counts as a media
        // section.
        return !section.isEmpty() && section.get(0).startsWith("m=video");
    }

    private static boolean isAudio(List<String> section) {
        return !section.isEmpty() && section.get(0).startsWith("m=audio");
    }

    /**
     * The payload types listed on the m= line, in order.
     */
    private static List<String> payloads(String mLine) {
        String[] fields = mLine.split(" ");
        List<String> list = new ArrayList<>();
        // Fields 0 to 2 are media, port and protocol. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96
        // 97" gives [96, 97].
        for (int i = 3; i < fields.length; i++) {
            list.add(fields[i]);
        }
        return list;
    }

    private static String mLine(String mLine, List<String> payloads) {
        String[] fields = mLine.split(" ");
        StringBuilder sb = new StringBuilder();
        // Keeps media, port and protocol and replaces the whole payload list, so any payload left
        // out of the list is gone from the m= line. Math.min handles a line with fewer than three
        // fields.
        for (int i = 0; i < Math.min(3, fields.length); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(fields[i]);
        }
        for (String pt : payloads) {
            sb.append(' ').append(pt);
        }
        return sb.toString();
    }

    /**
     * The value of an "a=<attribute>:<pt> <value>" line for the payload, or null.
     */
    private static String attribute(List<String> section, String attribute, String pt) {
        // The trailing space keeps payload 9 from matching "a=rtpmap:96 ...". Only the first
        // matching line counts.
        String prefix = "a=" + attribute + ":" + pt + " ";
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * The codec name of one payload of a video section (see the class comment), "rtx" for
     * retransmission, or the rtpmap encoding name for anything else.
     */
    private static String codecName(List<String> section, String pt) {
        String rtpmap = attribute(section, "rtpmap", pt);
        if (rtpmap == null) {
            // A payload without an rtpmap line gets an empty name. No codec in an order list
            // matches it, so it stays among the trailing payloads.
            return "";
        }
        // Upper-cased so "h264" and "H264" name the same codec. Everything after the first slash,
        // such as clock rate and channels, is ignored.
        String encoding = rtpmap.split("/")[0].toUpperCase();
        String fmtp = attribute(section, "fmtp", pt);
        switch (encoding) {
            case "H264": {
                String profile = "42";
                if (fmtp != null) {
                    int idx = fmtp.indexOf("profile-level-id=");
                    // The two characters after "profile-level-id=" (17 characters long) are the
                    // profile byte, so "profile-level-id=640c1f" gives "64". With no fmtp, or a
                    // value too short, the baseline value "42" is kept.
                    if (idx >= 0 && fmtp.length() >= idx + 19) {
                        profile = fmtp.substring(idx + 17, idx + 19);
                    }
                }
                // Only profile byte 64 counts as high profile. Any other value, for example 4d, is
                // treated as baseline and split by packetization mode: "packetization-mode=1"
                // gives H264_BASE, and anything else (or no fmtp) gives H264_BASE0.
                if ("64".equals(profile)) {
                    return "H264_PROFILE";
                }
                return fmtp != null && fmtp.contains("packetization-mode=1") ? "H264_BASE" : "H264_BASE0";
            }
            case "HEVC":
                return "H265";
            case "RTX":
                return "rtx";
            default:
                // Other codecs keep their upper-cased encoding name. For example, "vp8/90000"
                // gives "VP8" and "red/90000" gives "RED".
                return encoding;
        }
    }

    private static String ssrcOf(String line) {
        // "a=ssrc:1234 cname:x" -> "1234"
        int end = line.indexOf(' ');
        // 7 is the length of "a=ssrc:". A line with no space gives everything after the prefix.
        return end > 7 ? line.substring(7, end) : line.substring(7);
    }

    // endregion

    // region codec order

    /**
     * Puts the video payloads of the offer in the given codec order; payloads of other codecs
     * (retransmission, red, fec) follow in their old order. Without rtx, retransmission payloads
     * are dropped.
     */
    public static String uniformOfferSDPCodecsPayload(String sdp, List<String> codecs) {
        return reorderVideoPayloads(sdp, codecs);
    }

    /**
     * The same order for the server's answer, so its payloads line up with the offer's.
     */
    public static String rearrangeAnswerPayloadOrder(String sdp, List<String> codecs) {
        // Because both methods share reorderVideoPayloads, retransmission payloads are dropped
        // from the answer as well when rtx is off.
        return reorderVideoPayloads(sdp, codecs);
    }

    private static String reorderVideoPayloads(String sdp, List<String> codecs) {
        List<List<String>> sections = split(sdp);
        for (List<String> section : sections) {
            if (!isVideo(section)) {
                continue;
            }
            List<String> old = payloads(section.get(0));
            List<String> ordered = new ArrayList<>();
            // Codecs are taken in list order, and payloads of the same codec keep their m= line
            // order. Example: payloads [96 VP8, 97 rtx, 98 H264_BASE, 99 rtx] with order
            // [H264_BASE, VP8] give [98, 96], and then 97 and 99 follow.
            for (String codec : codecs) {
                for (String pt : old) {
                    // The contains check stops a payload from being listed twice when the order
                    // names the same codec more than once.
                    if (!ordered.contains(pt) && codec.equals(codecName(section, pt))) {
                        ordered.add(pt);
                    }
                }
            }
            Set<String> dropped = new HashSet<>();
            for (String pt : old) {
                if (ordered.contains(pt)) {
                    continue;
                }
                // With rtx off, 97 and 99 from the example are dropped and the m= line becomes
                // [98, 96]. A payload whose codec is neither in the order nor rtx stays at the
                // end.
                if (!rtxEnabled && "rtx".equals(codecName(section, pt))) {
                    dropped.add(pt);
                } else {
                    ordered.add(pt);
                }
            }
            // The m= line is rewritten in every video section, even when the order does not
            // change.
            section.set(0, mLine(section.get(0), ordered));
            if (!dropped.isEmpty()) {
                // Only the rtpmap, fmtp and rtcp-fb lines of a dropped payload are removed. Other
                // lines that mention it stay.
                section.removeIf(line -> {
                    for (String pt : dropped) {
                        if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")
                                || line.startsWith("a=rtcp-fb:" + pt + " ")) {
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
        return join(sections);
    }

    // endregion

    // region bandwidth

    /**
     * Sets the total video bandwidth (kbit/s) of every video section: b=AS, after the c= line.
     */
    public static String changeDownTotalBandwidth(String sdp, int bandwidth) {
        List<List<String>> sections = split(sdp);
        for (List<String> section : sections) {
            if (!isVideo(section)) {
                continue;
            }
            // Existing b=AS and b=TIAS lines are removed first, so the section ends up with
            // exactly one bandwidth line, the new b=AS.
            section.removeIf(line -> line.startsWith("b=AS:") || line.startsWith("b=TIAS:"));
            // The new line goes right after the section's first c= line, or at index 1 (directly
            // after the m= line) when there is no c= line. For example, [m=, c=, a=...] puts b=AS
            // at index 2. The value is written as given, and audio sections keep their own
            // bandwidth lines.
            int at = 1;
            for (int i = 1; i < section.size(); i++) {
                if (section.get(i).startsWith("c=")) {
                    at = i + 1;
                    break;
                }
            }
            section.add(at, "b=AS:" + bandwidth);
        }
        return join(sections);
    }

    // endregion

    // region audio retransmission

    /**
     * Adds a retransmission payload for the audio codec (opus) to the audio section, unless it
     * has one.
     */
    public static String insertAudioRTX(String sdp) {
        List<List<String>> sections = split(sdp);
        // Payload numbers from every m= line are collected, so the new payload cannot clash with a
        // number used in another section.
        Set<String> used = new HashSet<>();
        for (List<String> section : sections) {
            if (!section.isEmpty() && section.get(0).startsWith("m=")) {
                used.addAll(payloads(section.get(0)));
            }
        }
        for (List<String> section : sections) {
            if (!isAudio(section)) {
                continue;
            }
            List<String> pts = payloads(section.get(0));
            String opus = null;
            // The first payload whose rtpmap starts with "opus/" (any case) is the one that gets
            // retransmission. A section without opus is left unchanged.
            for (String pt : pts) {
                String rtpmap = attribute(section, "rtpmap", pt);
                if (rtpmap != null && rtpmap.toLowerCase().startsWith("opus/")) {
                    opus = pt;
                    break;
                }
            }
            if (opus == null) {
                continue;
            }
            // Any existing rtx payload leaves the section as it is, so a second run adds nothing.
            boolean hasRtx = false;
            for (String pt : pts) {
                String rtpmap = attribute(section, "rtpmap", pt);
                if (rtpmap != null && rtpmap.toLowerCase().startsWith("rtx/")) {
                    hasRtx = true;
                    break;
                }
            }
            if (hasRtx) {
                continue;
            }
            String rtx = null;
            // The lowest free number in the dynamic range 96 to 127 is taken; with 96 and 97
            // already used, it is 98. When all 32 numbers are taken, the section is left as it is.
            for (int candidate = 96; candidate <= 127; candidate++) {
                if (!used.contains(String.valueOf(candidate))) {
                    rtx = String.valueOf(candidate);
                    break;
                }
            }
            if (rtx == null) {
                continue;
            }
            // Recorded as used so that a second audio section gets a different number.
            used.add(rtx);
            pts.add(rtx);
            section.set(0, mLine(section.get(0), pts));
            // The new lines go after the last rtpmap, fmtp or rtcp-fb line of the opus payload.
            // The opus rtpmap line always exists at this point, so the loop always moves at.
            int at = section.size();
            for (int i = 0; i < section.size(); i++) {
                if (section.get(i).startsWith("a=rtpmap:" + opus + " ")) {
                    at = i + 1;
                }
                if (section.get(i).startsWith("a=fmtp:" + opus + " ") || section.get(i).startsWith("a=rtcp-fb:" + opus + " ")) {
                    at = i + 1;
                }
            }
            // Both lines are inserted at the same index, so the rtpmap line, added second, ends up
            // above the fmtp line. For opus 111 this gives "a=rtpmap:98 rtx/48000" followed by
            // "a=fmtp:98 apt=111".
            section.add(at, "a=fmtp:" + rtx + " apt=" + opus);
            section.add(at, "a=rtpmap:" + rtx + " rtx/48000");
        }
        return join(sections);
    }

    /**
     * Gives the audio sender a retransmission ssrc (FID group) when the audio section has a
     * retransmission payload and no group yet. Only the copy sent to the server carries it.
     */
    public static String insertOfferAudioSsreGroup(String sdp) {
        List<List<String>> sections = split(sdp);
        // Ssrcs from every section count as used, so the new retransmission ssrc is unique across
        // the whole description. Lines whose id is not a number are skipped.
        Set<Long> usedSsrcs = new HashSet<>();
        for (List<String> section : sections) {
            for (String line : section) {
                if (line.startsWith("a=ssrc:")) {
                    try {
                        usedSsrcs.add(Long.parseLong(ssrcOf(line)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        for (List<String> section : sections) {
            if (!isAudio(section)) {
                continue;
            }
            boolean hasRtx = false;
            for (String pt : payloads(section.get(0))) {
                String rtpmap = attribute(section, "rtpmap", pt);
                if (rtpmap != null && rtpmap.toLowerCase().startsWith("rtx/")) {
                    hasRtx = true;
                }
            }
            boolean hasGroup = false;
            String primary = null;
            List<String> primaryLines = new ArrayList<>();
            for (String line : section) {
                if (line.startsWith("a=ssrc-group:FID")) {
                    hasGroup = true;
                }
                // The first ssrc line of the section names the sender. All lines for that id are
                // gathered so that each one can be copied for the retransmission ssrc.
                if (line.startsWith("a=ssrc:")) {
                    if (primary == null) {
                        primary = ssrcOf(line);
                    }
                    if (ssrcOf(line).equals(primary)) {
                        primaryLines.add(line);
                    }
                }
            }
            // Nothing is added when there is no rtx payload, when an FID group already exists, or
            // when the section has no ssrc line.
            if (!hasRtx || hasGroup || primary == null) {
                continue;
            }
            long rtxSsrc;
            try {
                // The new ssrc is the primary plus one, raised past any used value. For example,
                // primary 1111 with 1112 taken gives 1113. A primary that is not a number leaves
                // the section unchanged.
                rtxSsrc = Long.parseLong(primary) + 1;
            } catch (NumberFormatException e) {
                continue;
            }
            while (usedSsrcs.contains(rtxSsrc)) {
                rtxSsrc++;
            }
            usedSsrcs.add(rtxSsrc);
            int at = section.indexOf(primaryLines.get(0));
            // The group line goes directly above the first line of the primary ssrc.
            section.add(at, "a=ssrc-group:FID " + primary + " " + rtxSsrc);
            // The end index is looked up after the group line is inserted, so it already includes
            // that shift. Each copy keeps the text after the id and the same order: "a=ssrc:1111
            // cname:x" gives "a=ssrc:1113 cname:x".
            int end = section.indexOf(primaryLines.get(primaryLines.size() - 1)) + 1;
            for (String line : primaryLines) {
                section.add(end++, "a=ssrc:" + rtxSsrc + line.substring(7 + primary.length()));
            }
        }
        return join(sections);
    }

    // endregion

    // region ssrcs

    /**
     * Gives the local camera streams the fixed ssrcs 1000, 1001, ... in the order they appear.
     */
    public static String modifySdpVideoSsrcLines(String sdp) {
        return renumberLocalVideoSsrcs(sdp, CAMERA_SSRC_BASE);
    }

    /**
     * Gives a presentation sender the fixed ssrc 10000 (and following for further streams).
     */
    public static String modifySdpScreenSendSsrcLines(String sdp) {
        return renumberLocalVideoSsrcs(sdp, SCREEN_SSRC_BASE);
    }

    private static String renumberLocalVideoSsrcs(String sdp, long base) {
        List<List<String>> sections = split(sdp);
        // The primary ssrc of each sender: the first of a FID group, or a plain ssrc of its own.
        List<String> primaries = new ArrayList<>();
        // These are the second and later ids of FID groups. They keep their values and never get a
        // fixed ssrc.
        Set<String> retransmissions = new HashSet<>();
        for (List<String> section : sections) {
            if (!isVideo(section)) {
                continue;
            }
            // All group lines of a section are scanned before its plain ssrc lines, so a
            // retransmission ssrc is recognised as one wherever its group line sits within the
            // section.
            for (String line : section) {
                if (line.startsWith("a=ssrc-group:FID ")) {
                    String[] ids = line.substring("a=ssrc-group:FID ".length()).split(" ");
                    if (ids.length > 0 && !primaries.contains(ids[0])) {
                        primaries.add(ids[0]);
                    }
                    for (int i = 1; i < ids.length; i++) {
                        retransmissions.add(ids[i]);
                    }
                }
            }
            // A plain ssrc that is in no group seen so far becomes a primary of its own, placed
            // after that section's group primaries. Primaries keep first-seen order across video
            // sections.
            for (String line : section) {
                if (line.startsWith("a=ssrc:")) {
                    String id = ssrcOf(line);
                    if (!primaries.contains(id) && !retransmissions.contains(id)) {
                        primaries.add(id);
                    }
                }
            }
        }
        // Example with base 1000, a group "FID 555 666" and a lone ssrc 777: 555 becomes 1000, 777
        // becomes 1001, and 666 stays 666, giving "a=ssrc-group:FID 1000 666".
        Map<String, String> renumber = new HashMap<>();
        for (int i = 0; i < primaries.size(); i++) {
            renumber.put(primaries.get(i), String.valueOf(base + i));
        }
        for (List<String> section : sections) {
            if (!isVideo(section)) {
                continue;
            }
            for (int i = 0; i < section.size(); i++) {
                String line = section.get(i);
                if (line.startsWith("a=ssrc:")) {
                    String id = ssrcOf(line);
                    if (renumber.containsKey(id)) {
                        section.set(i, "a=ssrc:" + renumber.get(id) + line.substring(7 + id.length()));
                    }
                } else if (line.startsWith("a=ssrc-group:")) {
                    String[] fields = line.split(" ");
                    StringBuilder sb = new StringBuilder(fields[0]);
                    for (int f = 1; f < fields.length; f++) {
                        sb.append(' ').append(renumber.containsKey(fields[f]) ? renumber.get(fields[f]) : fields[f]);
                    }
                    section.set(i, sb.toString());
                }
            }
        }
        return join(sections);
    }

    /**
     * Brings the server's answer in line with the current layout: the streams of the removed
     * ssrcs (and their retransmission ssrcs) leave the first video section, and each added ssrc
     * gets its own remote stream there. Its stream id is recorded in the roster slot that holds
     * the ssrc, so the stream that then arrives can be matched to the participant.
     */
    public static String modifySdpSsrcRtxSsrcLines(String sdp, List<Long> addSsrcList, List<Long> removedSsrcList,
                                                   Map<String, Roster> rosters) {
        List<List<String>> sections = split(sdp);
        List<String> video = null;
        for (List<String> section : sections) {
            if (isVideo(section)) {
                video = section;
                break;
            }
        }
        // Only the first video section is edited. Without one, the input is returned exactly as
        // given, without the CRLF normalisation the other paths apply.
        if (video == null) {
            return sdp;
        }
        if (removedSsrcList != null && !removedSsrcList.isEmpty()) {
            Set<String> gone = new HashSet<>();
            for (Long ssrc : removedSsrcList) {
                gone.add(String.valueOf(ssrc));
            }
            // Removing a primary takes its whole FID group with it: every id of a group whose
            // first id is removed joins the set. For example, removing 2001 with "FID 2001 2002"
            // removes 2002 too.
            for (String line : video) {
                if (line.startsWith("a=ssrc-group:FID ")) {
                    String[] ids = line.substring("a=ssrc-group:FID ".length()).split(" ");
                    if (ids.length > 0 && gone.contains(ids[0])) {
                        for (String id : ids) {
                            gone.add(id);
                        }
                    }
                }
            }
            // Ssrc lines of any removed id are deleted, but a group line is deleted only when its
            // first id is removed.
            video.removeIf(line -> {
                if (line.startsWith("a=ssrc:")) {
                    return gone.contains(ssrcOf(line));
                }
                if (line.startsWith("a=ssrc-group:FID ")) {
                    String[] ids = line.substring("a=ssrc-group:FID ".length()).split(" ");
                    return ids.length > 0 && gone.contains(ids[0]);
                }
                return false;
            });
        }
        if (addSsrcList != null) {
            // Streams with a nonzero ssrc from all rosters, keyed by ssrc, with the roster's map
            // key recorded as owner. A later roster with the same ssrc replaces the earlier entry.
            Map<Long, Roster.Stream> slots = new LinkedHashMap<>();
            Map<Long, String> owners = new HashMap<>();
            if (rosters != null) {
                for (Map.Entry<String, Roster> entry : rosters.entrySet()) {
                    for (Roster.Stream stream : entry.getValue().getStreams()) {
                        if (stream.getSsrc() != 0) {
                            slots.put(stream.getSsrc(), stream);
                            owners.put(stream.getSsrc(), entry.getKey());
                        }
                    }
                }
            }
            for (Long ssrc : addSsrcList) {
                if (ssrc == null) {
                    continue;
                }
                Roster.Stream slot = slots.get(ssrc);
                // Example: roster key "u1" holding ssrc 2001 with rtx 2002 gives stream id
                // "u1_2001" and track "u1_2001_video". An ssrc found in no roster gets ids like
                // "stream_3001", gets no retransmission lines, and updates no roster.
                String owner = owners.containsKey(ssrc) ? owners.get(ssrc) : "stream";
                String streamId = owner + "_" + ssrc;
                String trackId = streamId + "_video";
                if (slot != null) {
                    // Writes into the caller's roster object; this is how the stream that arrives
                    // later is tied to its participant.
                    slot.setStreamId(streamId);
                }
                long rtx = slot != null ? slot.getRtxSsrc() : 0;
                if (rtx != 0) {
                    // The group line comes before both ssrcs' lines, and all of them are appended
                    // at the end of the video section.
                    video.add("a=ssrc-group:FID " + ssrc + " " + rtx);
                }
                addSsrcLines(video, ssrc, streamId, trackId);
                if (rtx != 0) {
                    addSsrcLines(video, rtx, streamId, trackId);
                }
            }
        }
        return join(sections);
    }

    private static void addSsrcLines(List<String> section, long ssrc, String streamId, String trackId) {
        // The primary and its retransmission ssrc get the same four lines, with the same stream
        // and track ids.
        section.add("a=ssrc:" + ssrc + " cname:" + streamId);
        section.add("a=ssrc:" + ssrc + " msid:" + streamId + " " + trackId);
        section.add("a=ssrc:" + ssrc + " mslabel:" + streamId);
        section.add("a=ssrc:" + ssrc + " label:" + trackId);
    }

    // endregion
}
