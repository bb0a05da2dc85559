/*
 * Build step called by pom.xml (exec-maven-plugin, phase generate-sources), run as a
 * single-file Java program: java tools/AndroidRes.java <basedir> <buildDir> <aapt> <framework-res.apk> <R package>
 *
 * 1. Unzips every .aar that maven-dependency-plugin copied to <buildDir>/aar-files/{main,test}
 *    into <buildDir>/aar/<name>/, and the classes of its classes.jar (+ libs/*.jar) into
 *    <buildDir>/classes (main) or <buildDir>/test-classes (test-only aars).
 * 2. Runs aapt (v1) on src/main/AndroidManifest.xml + src/main/res + every library res/ dir
 *    -> <buildDir>/resources.ap_ (the resource apk Robolectric loads) and <buildDir>/aapt/R.txt.
 * 3. Checks that the hand-written src/main/java/<R package>/R.java has the ids aapt assigned
 *    (the R package is the code's own, which may differ from the manifest package)
 *    (they are pinned by src/main/res/values/public.xml).
 * 4. Writes one R.java per library package (the symbols of that library's R.txt, with the
 *    final ids) into <buildDir>/generated-sources/r.
 *
 * Library resources that reference framework attributes newer than the framework-res.apk
 * given to aapt (API 29) are handled by removing those <attr name="android:X"/> entries
 * from the library's declare-styleable before aapt and adding them back (with their fixed
 * framework id) to the generated styleable arrays/indices. Only attributes listed in
 * NEWER_FRAMEWORK_ATTRS are handled; any other one makes aapt fail loudly.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidRes {
    /** framework attrs added after API 29 that androidx uses in declare-styleable -> public id */
    static final Map<String, Integer> NEWER_FRAMEWORK_ATTRS = Map.of(
            "lStar", 0x01010647 // API 31, used by androidx.core's ColorStateListItem
    );

    static Path base, build;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        build = Paths.get(a[1]).toAbsolutePath();
        String aapt = a[2];
        Path framework = Paths.get(a[3]);
        String rPackage = a[4];
        if (!Files.isRegularFile(framework))
            fail("framework-res.apk not found at " + framework + " (apt-get install -y aapt android-framework-res)");

        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        List<Path> mainAars = explodeAll(build.resolve("aar-files/main"), classes);
        explodeAll(build.resolve("aar-files/test"), testClasses);

        // ---- aapt
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path aaptOut = build.resolve("aapt");
        deleteTree(aaptOut);
        Files.createDirectories(aaptOut.resolve("gen"));
        // aapt gets a copy of the manifest, from which android: attributes that the API-29
        // framework does not know (e.g. dataExtractionRules), or whose value it does not know
        // (e.g. foregroundServiceType="remoteMessaging"), are removed; Robolectric reads the original.
        Path aaptManifest = aaptOut.resolve("AndroidManifest.xml");
        Files.copy(manifest, aaptManifest);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
                "-M", aaptManifest.toString(), "-I", framework.toString(),
                "-F", build.resolve("resources.ap_").toString(),
                "-m", "-J", aaptOut.resolve("gen").toString(),
                "--output-text-symbols", aaptOut.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Map<String, List<String>> stripped = new TreeMap<>(); // styleable -> framework attrs removed
        List<Path> assetDirs = new ArrayList<>();
        Path appAssets = base.resolve("src/main/assets");
        if (Files.isDirectory(appAssets)) assetDirs.add(appAssets);
        for (Path aar : mainAars) {
            Path res = aar.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                cmd.add("-S"); cmd.add(res.toString());
            }
            for (String line : Files.readAllLines(aar.resolve(".stripped-framework-attrs"))) {
                String[] sa = line.split(" ");
                if (sa.length == 2) stripped.computeIfAbsent(sa[0], k -> new ArrayList<>()).add(sa[1]);
            }
            Path assets = aar.resolve("assets");
            if (Files.isDirectory(assets) && hasFiles(assets)) assetDirs.add(assets);
        }
        for (Path d : assetDirs) { cmd.add("-A"); cmd.add(d.toString()); }
        Set<String> droppedManifestAttrs = new TreeSet<>();
        Pattern unknownAttr = Pattern.compile(Pattern.quote(aaptManifest.toString())
                + ":\\d+: error: (?:No resource identifier found for attribute '(\\w+)' in package 'android'"
                + "|Error: String types not allowed \\(at '(\\w+)' with value)");
        while (true) {
            String out = run(cmd, false);
            if (out == null) break;
            Matcher um = unknownAttr.matcher(out);
            Set<String> found = new TreeSet<>();
            while (um.find()) found.add(um.group(1) != null ? um.group(1) : um.group(2));
            found.removeAll(droppedManifestAttrs);
            if (found.isEmpty()) fail("aapt failed:\n" + out);
            String xml = Files.readString(aaptManifest, StandardCharsets.UTF_8);
            for (String attr : found) xml = xml.replaceAll("\\sandroid:" + attr + "\\s*=\\s*\"[^\"]*\"", "");
            Files.writeString(aaptManifest, xml, StandardCharsets.UTF_8);
            droppedManifestAttrs.addAll(found);
        }
        if (!droppedManifestAttrs.isEmpty())
            System.out.println("[android-res] note: manifest attributes unknown to the aapt framework, left out of resources.ap_: " + droppedManifestAttrs);

        // ---- symbols
        Symbols all = Symbols.read(aaptOut.resolve("R.txt"));
        for (Map.Entry<String, List<String>> e : stripped.entrySet())
            for (String attr : e.getValue()) all.addFrameworkAttrToStyleable(e.getKey(), attr, NEWER_FRAMEWORK_ATTRS.get(attr));

        checkHandWrittenR(all, rPackage);

        Path gen = build.resolve("generated-sources/r");
        deleteTree(gen);
        int n = 0;
        for (Path aar : mainAars) {
            Path rtxt = aar.resolve("R.txt");
            if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            Symbols lib = Symbols.read(rtxt);
            writeR(gen, pkg, lib, all);
            n++;
        }
        System.out.println("[android-res] " + mainAars.size() + " aars, resources.ap_ written, R classes for "
                + n + " library packages (" + skippedSymbols + " R.txt symbols absent from the table skipped)"
                + (stripped.isEmpty() ? "" : ", framework attrs re-added to styleables: " + stripped));
    }

    // ------------------------------------------------------------------ aar handling
    static List<Path> explodeAll(Path dir, Path classesOut) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        List<Path> aars;
        try (Stream<Path> s = Files.list(dir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(classesOut);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path target = build.resolve("aar").resolve(name);
            Path stamp = target.resolve(".exploded");
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                deleteTree(target);
                unzip(aar, target, n -> true);
                Map<String, List<String>> stripped = new TreeMap<>();
                if (Files.isDirectory(target.resolve("res"))) makeAapt1Compatible(target.resolve("res"), stripped);
                StringBuilder sb = new StringBuilder();
                stripped.forEach((k, v) -> v.forEach(attr -> sb.append(k).append(' ').append(attr).append('\n')));
                Files.writeString(target.resolve(".stripped-framework-attrs"), sb.toString());
                Files.writeString(stamp, "");
            }
            List<Path> jars = new ArrayList<>();
            if (Files.isRegularFile(target.resolve("classes.jar"))) jars.add(target.resolve("classes.jar"));
            Path libs = target.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) unzip(jar, classesOut, n -> !n.equals("META-INF/MANIFEST.MF"));
            out.add(target);
        }
        return out;
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> filter) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (!filter.test(e.getName())) continue;
                Path p = dest.resolve(e.getName()).normalize();
                if (!p.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt-v1 compatibility of library values: rewrites <id name=".."/> to <item type="id" ../>, and
     *  removes <attr name="android:X"/> (X newer than the aapt framework) from declare-styleables */
    static void makeAapt1Compatible(Path res, Map<String, List<String>> stripped) throws IOException {
        List<Path> values;
        try (Stream<Path> s = Files.walk(res)) {
            values = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Pattern styleable = Pattern.compile("(?s)<declare-styleable\\s+name=\"([^\"]+)\"[^>]*>(.*?)</declare-styleable>");
        for (Path f : values) {
            String xml = Files.readString(f, StandardCharsets.UTF_8);
            // aapt2 shorthand that aapt v1 rejects ("Found tag id where item is expected")
            String compat = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            if (!compat.equals(xml)) {
                xml = compat;
                Files.writeString(f, xml, StandardCharsets.UTF_8);
            }
            if (!xml.contains("declare-styleable")) continue;
            Matcher m = styleable.matcher(xml);
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            while (m.find()) {
                String body = m.group(2);
                for (String attr : NEWER_FRAMEWORK_ATTRS.keySet()) {
                    Pattern ap = Pattern.compile("<attr\\s+name=\"android:" + attr + "\"\\s*/>");
                    if (ap.matcher(body).find()) {
                        body = ap.matcher(body).replaceAll("");
                        List<String> l = stripped.computeIfAbsent(m.group(1).replace('.', '_'), k -> new ArrayList<>());
                        if (!l.contains(attr)) l.add(attr);
                        changed = true;
                    }
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(
                        xml.substring(m.start(), m.start(2)) + body + xml.substring(m.end(2), m.end())));
            }
            m.appendTail(sb);
            if (changed) Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ symbols (R.txt)
    static final class Symbols {
        /** "type name" -> value text ("0x7f010000" or "{ 0x..., 0x... }" or index) */
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        final Map<String, String> javaType = new HashMap<>();

        static Symbols read(Path rtxt) throws IOException {
            Symbols s = new Symbols();
            for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] p = line.split("\\s+", 4); // int[] styleable Name { ... } | int type name value
                String key = p[1] + " " + p[2];
                s.map.put(key, p[3]);
                s.javaType.put(key, p[0]);
            }
            return s;
        }

        void addFrameworkAttrToStyleable(String styleable, String attr, int id) {
            String arrKey = "styleable " + styleable;
            String arr = map.get(arrKey);
            if (arr == null) return;
            List<Integer> ids = new ArrayList<>();
            for (String v : arr.replaceAll("[{}\\s]", "").split(",")) if (!v.isEmpty()) ids.add(Integer.decode(v));
            if (ids.contains(id)) return;
            int pos = 0;
            while (pos < ids.size() && Integer.compareUnsigned(ids.get(pos), id) < 0) pos++;
            ids.add(pos, id);
            map.put(arrKey, "{ " + ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ")) + " }");
            String prefix = "styleable " + styleable + "_";
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getKey().startsWith(prefix) && "int".equals(javaType.get(e.getKey()))) {
                    int idx = Integer.parseInt(e.getValue());
                    if (idx >= pos) e.setValue(Integer.toString(idx + 1));
                }
            }
            map.put(prefix + "android_" + attr, Integer.toString(pos));
            javaType.put(prefix + "android_" + attr, "int");
        }
    }

    static int skippedSymbols = 0;

    static void writeR(Path genRoot, String pkg, Symbols lib, Symbols all) throws IOException {
        TreeMap<String, List<String>> byType = new TreeMap<>();
        for (String key : lib.map.keySet()) {
            String v = all.map.get(key);
            if (v == null) {
                // stale entries of old libraries' R.txt (symbols of their own compile classpath)
                skippedSymbols++;
                if (System.getenv("ANDROID_RES_VERBOSE") != null)
                    System.out.println("[android-res] skipped " + pkg + ".R." + key.replace(' ', '.') + ": not in resource table");
                continue;
            }
            String[] tn = key.split(" ");
            String jt = all.javaType.get(key);
            byType.computeIfAbsent(tn[0], k -> new ArrayList<>()).add(
                    "    public static " + jt + " " + tn[1] + " = " + v + ";");
        }
        // styleable indices that were added back (not in the library's own R.txt)
        for (String key : all.map.keySet()) {
            if (key.startsWith("styleable ") && !lib.map.containsKey(key) && key.contains("_android_")) {
                String arr = key.substring("styleable ".length(), key.indexOf("_android_"));
                if (lib.map.containsKey("styleable " + arr))
                    byType.computeIfAbsent("styleable", k -> new ArrayList<>()).add(
                            "    public static int " + key.substring("styleable ".length()) + " = " + all.map.get(key) + ";");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/* generated by tools/AndroidRes.java from aapt's R.txt; do not edit */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ")
              .append(e.getKey()).append("() {}\n");
            for (String l : e.getValue()) sb.append("  ").append(l).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path out = genRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
    }

    /** every "public static int name = 0x...;" of the hand-written app R must match aapt's id */
    static void checkHandWrittenR(Symbols all, String pkg) throws IOException {
        Path r = base.resolve("src/main/java").resolve(pkg.replace('.', '/')).resolve("R.java");
        if (!Files.isRegularFile(r)) return;
        String src = Files.readString(r, StandardCharsets.UTF_8);
        List<String> errors = new ArrayList<>();
        int checked = 0;
        // fields belong to the nearest preceding "class X"
        Matcher f = Pattern.compile("class\\s+(\\w+)|int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(src);
        String type = null;
        while (f.find()) {
            if (f.group(1) != null) { type = f.group(1); continue; }
            {
                String key = type + " " + f.group(2);
                String actual = all.map.get(key);
                checked++;
                if (actual == null) errors.add(key + ": not in the resource table");
                else if (Integer.decode(actual).intValue() != Integer.decode(f.group(3)).intValue())
                    errors.add(key + ": R.java has " + f.group(3) + ", aapt assigned " + actual
                            + " (pin it in res/values/public.xml)");
            }
        }
        if (!errors.isEmpty()) fail("hand-written R.java does not match the resource table:\n  " + String.join("\n  ", errors));
        System.out.println("[android-res] hand-written R.java: " + checked + " ids match the resource table");
    }

    // ------------------------------------------------------------------ misc
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        if (!m.find()) fail("no package attribute in " + manifest);
        return m.group(1);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /** runs the command; returns null on success, its output on failure */
    static String run(List<String> cmd, boolean failOnError) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            fail("cannot run " + cmd.get(0) + " (apt-get install -y aapt android-framework-res): " + e.getMessage());
            return "";
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            if (failOnError) fail("aapt failed (" + rc + "):\n" + out);
            return out;
        }
        if (!out.isBlank()) System.out.print(out.lines().map(l -> "[aapt] " + l + "\n").collect(Collectors.joining()));
        return null;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static void fail(String msg) {
        System.err.println("[android-res] ERROR: " + msg);
        System.exit(1);
    }
}
