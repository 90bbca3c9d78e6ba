/*
 * Build step (run by exec-maven-plugin in generate-sources): turns the app's and the AARs' resources into R classes and
 * a resource package for Robolectric, with Debian's aapt (v1).
 *   1. unpacks each AAR of target/aar-files into target/aar/<name>, and its classes.jar and libs/*.jar into target/classes
 *      (META-INF left out, except the .kotlin_module files kotlinc needs for top-level functions);
 *   2. copies each AAR's res/ to target/aar-res/<name>, rewriting what aapt v1 cannot read (aapt2 <macro>s, <id>s and fraction dimens, the
 *      API 31 attribute android:lStar, an attribute declared twice in one styleable, forward @id references in layouts);
 *      folders for APIs newer than framework-res.apk (29) are left out;
 *   3. runs aapt package: R.java for the app package and target/resources.ap_;
 *   4. writes from it, without aapt's comments, the R classes of the packages the code imports (every field) and of
 *      each AAR's package (the fields of its R.txt; one that the rewrite dropped reads its stand-in: android:lStar
 *      reads the index of lStar);
 *   5. writes com/android/tools/test_config.properties, which points Robolectric at the manifest and resources.ap_.
 * AARs of scope provided (target/aar-provided) are compile-only: their classes go into target/classes here and are
 * taken out again after compiling (--remove-provided, in process-classes), so that tests run without them.
 * Usage: java build/AndroidResources.java <project dir> <build dir> [--remove-provided]
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /** R packages the code imports that are not the manifest's own. */
    static final String[] CODE_PACKAGES = {
        "cn.rongcloud.contact", "com.brivario.teams", "io.rong.imkit", "cn.rongcloud.common", "com.brivario.schedule",
        "io.rong.callkit", "com.brivario.teamslib", "com.brivario.microapplication", "com.brivario.biometric", "com.selbemex",
        "com.brivario.teamsui", "io.rong.sight", "com.qihoo.android.apps.token", "com.xuexiang.xui", "com.brivario.teams.qrcode",
        "cn.rongcloud.rce.lib", "cn.rongcloud.combine_bitmap", "com.brivario.resource", "com.bigkoo.pickerview",
        "com.quavetia.vpnclient.sdk"
    };
    static final String AAPT = "aapt";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), aarDir = target.resolve("aar"), resDir = target.resolve("aar-res");
        Files.createDirectories(classes);
        Path provided = target.resolve("aar-provided");
        if (Files.isDirectory(provided)) {
            try (Stream<Path> s = Files.list(provided)) {
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList())) {
                    Path out = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
                    if (!Files.exists(out.resolve("classes.jar"))) unzip(aar, out, null);
                    if (args.length > 2 && args[2].equals("--remove-provided")) {
                        for (String entry : entries(out.resolve("classes.jar"))) Files.deleteIfExists(classes.resolve(entry));
                    } else {
                        unzip(out.resolve("classes.jar"), classes, "META-INF/");
                    }
                }
            }
        }
        if (args.length > 2) return;
        List<Path> aars = new ArrayList<>();
        Path files = target.resolve("aar-files");
        if (Files.isDirectory(files)) {
            try (Stream<Path> s = Files.list(files)) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add); }
        }
        Map<String, Path> libRes = new TreeMap<>();
        Map<String, String> libPackage = new TreeMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path out = aarDir.resolve(name);
            Path stamp = out.resolve(".unpacked-2");
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                deleteTree(out);
                Files.deleteIfExists(resDir.resolve(name + ".done"));
                unzip(aar, out, null);
                Path jar = out.resolve("classes.jar");
                if (Files.exists(jar)) unzip(jar, classes, "META-INF/");
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path l : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(l, classes, "META-INF/");
                    }
                }
                Files.writeString(stamp, "");
            }
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            if (pkg != null) libPackage.put(name, pkg);
            Path res = out.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path copy = resDir.resolve(name);
                Path done = resDir.resolve(name + ".done");
                if (!Files.exists(done)) {
                    deleteTree(copy);
                    copyRes(res, copy);
                    Files.writeString(done, "");
                }
                libRes.put(name, copy);
            }
        }

        Path gen = target.resolve("generated-sources/r");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        String stampText = inputsStamp(manifest, appRes, assets, libRes.values());
        Path inputsStamp = target.resolve("aapt.stamp");
        if (Files.exists(inputsStamp) && Files.readString(inputsStamp).equals(stampText) && Files.exists(apk)) {
            System.out.println("aapt: resources unchanged");
        } else {
            deleteTree(gen);
            Files.createDirectories(gen);
            String appPackage = manifestPackage(manifest);
            List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-J", gen.toString(), "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString()));
            if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
            for (Path r : libRes.values()) { cmd.add("-S"); cmd.add(r.toString()); }
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
            Map<String, Map<String, String>> all = parseR(gen.resolve(appPackage.replace('.', '/')).resolve("R.java"));
            Set<String> codePackages = new TreeSet<>(Arrays.asList(CODE_PACKAGES));
            codePackages.add(appPackage);
            for (String pkg : codePackages) writeR(gen, pkg, all);
            for (Map.Entry<String, String> e : libPackage.entrySet()) {
                if (codePackages.contains(e.getValue())) continue;
                Path rtxt = aarDir.resolve(e.getKey()).resolve("R.txt");
                writeR(gen, e.getValue(), Files.exists(rtxt) ? libraryFields(rtxt, all) : new TreeMap<>());
            }
            Files.writeString(inputsStamp, stampText);
        }

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
            + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
            + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
            + "android_custom_package=" + manifestPackage(manifest) + "\n");
    }

    // ---- rewriting what aapt v1 cannot read ----

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR_NAME = Pattern.compile("<attr[^>]*\\bname=\"([^\"]+)\"");

    static void copyRes(Path res, Path copy) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> all;
        try (Stream<Path> s = Files.walk(res)) { all = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : all) {
            if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path f : all) {
            Matcher api = Pattern.compile("-v(\\d+)$").matcher(f.getParent().getFileName().toString());
            if (api.find() && Integer.parseInt(api.group(1)) > 29) continue; // newer than framework-res.apk
            Path dest = copy.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            text = MACRO.matcher(text).replaceAll("");
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
                m.appendTail(sb);
                text = sb.toString();
            }
            text = text.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            text = text.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            text = text.replace("android:lStar=", "lStar=");
            text = text.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (f.getParent().getFileName().toString().startsWith("layout")) text = text.replace("\"@id/", "\"@+id/");
            if (text.contains("<declare-styleable")) text = dedupeStyleables(text);
            Files.writeString(dest, text, StandardCharsets.UTF_8);
        }
    }

    /** Keeps the first of two declarations of one attribute in a declare-styleable. */
    static String dedupeStyleables(String text) {
        Matcher m = STYLEABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String body = m.group(2);
            Set<String> seen = new HashSet<>();
            StringBuilder nb = new StringBuilder();
            Matcher a = Pattern.compile("<attr\\b[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
            int last = 0;
            while (a.find()) {
                Matcher n = ATTR_NAME.matcher(a.group());
                String name = n.find() ? n.group(1) : a.group();
                nb.append(body, last, a.start());
                if (seen.add(name)) nb.append(a.group());
                last = a.end();
            }
            nb.append(body.substring(last));
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + nb + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- compact R classes: the code's packages get every field, each AAR's package the fields of its R.txt ----

    static final Pattern R_CLASS = Pattern.compile("^\\s*public static final class (\\w+) \\{");
    static final Pattern R_INT = Pattern.compile("^\\s*public static (?:final )?int (\\w+)\\s*=\\s*([^;]+);");
    static final Pattern R_ARRAY = Pattern.compile("^\\s*public static (?:final )?int\\[\\] (\\w+)\\s*=\\s*\\{");

    /** type -> field name -> value ("0x7f..", an index, or "{ .. }" for a styleable array) of aapt's R.java. */
    static Map<String, Map<String, String>> parseR(Path rJava) throws IOException {
        Map<String, Map<String, String>> out = new TreeMap<>();
        String type = null;
        StringBuilder array = null;
        String arrayName = null;
        for (String line : Files.readAllLines(rJava, StandardCharsets.UTF_8)) {
            if (array != null) {
                int end = line.indexOf("};");
                array.append(end < 0 ? line : line.substring(0, end));
                if (end >= 0) {
                    out.get(type).put(arrayName, "{" + array.toString().trim() + "}");
                    array = null;
                }
                continue;
            }
            Matcher m = R_CLASS.matcher(line);
            if (m.find()) { type = m.group(1); out.computeIfAbsent(type, k -> new TreeMap<>()); continue; }
            if (type == null) continue;
            m = R_ARRAY.matcher(line);
            if (m.find()) {
                arrayName = m.group(1);
                array = new StringBuilder();
                String rest = line.substring(m.end());
                int end = rest.indexOf("};");
                if (end >= 0) { out.get(type).put(arrayName, "{" + rest.substring(0, end).trim() + "}"); array = null; }
                else array.append(rest);
                continue;
            }
            m = R_INT.matcher(line);
            if (m.find()) out.get(type).put(m.group(1), m.group(2).trim());
        }
        return out;
    }

    /** The fields an AAR's R.txt names, valued from the merged table (a field the rewrite dropped reads its stand-in). */
    static Map<String, Map<String, String>> libraryFields(Path rtxt, Map<String, Map<String, String>> all) throws IOException {
        Map<String, Map<String, String>> out = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String type = parts[1], name = parts[2];
            Map<String, String> known = all.getOrDefault(type, Map.of());
            String value = known.get(name);
            if (value == null) {
                if (parts[0].equals("int[]")) value = "{}";
                else if (type.equals("styleable") && name.contains("_android_")) value = known.getOrDefault(name.replace("_android_", "_"), "0");
                else value = "0";
            }
            out.computeIfAbsent(type, k -> new TreeMap<>()).put(name, value);
        }
        return out;
    }

    static void writeR(Path gen, String pkg, Map<String, Map<String, String>> fields) throws IOException {
        StringBuilder sb = new StringBuilder("/* Made by build/AndroidResources.java from aapt's output. */\npackage ")
            .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> t : fields.entrySet()) {
            sb.append("    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                boolean array = f.getValue().startsWith("{");
                sb.append("        public static ").append(array ? "int[] " : "int ").append(f.getKey()).append(" = ")
                    .append(f.getValue()).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static String inputsStamp(Path manifest, Path appRes, Path assets, Collection<Path> libRes) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path root : List.of(manifest, appRes, assets, Paths.get("build/AndroidResources.java"))) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    sb.append(p).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append(' ').append(Files.size(p)).append('\n');
                }
            }
        }
        for (Path r : libRes) sb.append(r).append(' ')
            .append(Files.getLastModifiedTime(r.resolveSibling(r.getFileName() + ".done")).toMillis()).append('\n');
        return sb.toString();
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static List<String> entries(Path zip) throws IOException {
        List<String> out = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (!e.isDirectory()) out.add(e.getName());
        }
        return out;
    }

    static void unzip(Path zip, Path out, String skipPrefix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF stays out, but for Kotlin's module files: without them kotlinc can't see top-level functions
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix)
                        && !e.getName().endsWith(".kotlin_module"))) continue;
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
