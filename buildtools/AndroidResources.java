/*
 * Build step, not app code. Maven puts no AAR on a class path and has no Android resource
 * compiler, so this program, run by exec-maven-plugin before compiling:
 *  - unpacks each AAR's classes into target/classes (target/test-classes for test-only AARs),
 *  - rewrites what Debian's aapt (v1) can't read in the libraries' res,
 *  - links src/main/res with the libraries' res against framework-res.apk, keeping the numeric ids
 *    of the checked-in androidx.recyclerview and androidx.cardview R classes,
 *  - writes R for the app and for each library package, the resource APK and the config file
 *    that Robolectric reads.
 * Usage: java AndroidResources.java <project dir> <target dir> <framework-res.apk>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {

    /**
     * Packages whose R.java lives under src/main/java: pinnedIds reads their ids from those files,
     * and writeLibraryRs generates no second R for them.
     */
    static final Set<String> CHECKED_IN_R = new HashSet<>(Arrays.asList("androidx.recyclerview", "androidx.cardview"));
    /**
     * writeLibraryRs skips a library that declares this package, and writeTestConfig writes it as
     * android_custom_package.
     */
    static final String APP_PACKAGE = "ralleren.standstarter";

    /**
     * Set once in main and read by every helper. work is target/aar and is wiped at the start of
     * each full run.
     */
    static Path base, target, work;
    static String framework;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath().normalize();
        target = Paths.get(args[1]).toAbsolutePath().normalize();
        framework = args[2];
        work = target.resolve("aar");

        // Each list file holds AAR paths joined by the platform path separator.
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists stays only in the main list, so it is unpacked once, into classes.
        testAars.removeAll(mainAars);

        String stamp = stamp(mainAars, testAars);
        Path stampFile = work.resolve("stamp");
        // Besides a matching stamp, all three outputs must still exist, so a cleaned target
        // directory forces a rebuild.
        if (Files.exists(stampFile) && new String(Files.readAllBytes(stampFile), StandardCharsets.UTF_8).equals(stamp)
                && Files.exists(target.resolve("resources.ap_")) && Files.isDirectory(target.resolve("classes/androidx"))
                && Files.exists(target.resolve("test-classes/com/android/tools/test_config.properties"))) {
            System.out.println("Android resources are up to date");
            return;
        }
        // Starts from an empty work directory, so that the res of an AAR no longer listed is not
        // linked.
        deleteTree(work);
        Files.createDirectories(work);

        List<Lib> libs = new ArrayList<>();
        // Only main AARs become Libs whose res are linked and whose R classes are written; test
        // AARs add classes only.
        for (Path aar : mainAars) libs.add(unpack(aar, target.resolve("classes")));
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));
        // Material depends on most of the others; the first -S wins where two define one name.
        libs.sort(Comparator.comparing((Lib l) -> !l.pkg.equals("com.google.android.material")));
        // Libraries without res are left out of linking but stay in libs, since writeLibraryRs
        // decides from their R.txt.
        List<Lib> withRes = libs.stream().filter(l -> Files.isDirectory(l.res)).collect(Collectors.toList());
        // Edits only the unpacked copies under work, never the AARs themselves.
        for (Lib lib : withRes) fixResources(lib.res);

        // First pass: every resource name, then a public.xml that pins the checked-in ids.
        Path pass1 = work.resolve("pass1.ap_");
        // The first pass gets no public.xml and no output directory; it only serves to list every
        // resource name aapt produces.
        aapt(withRes, null, pass1, null);
        List<String[]> all = dumpResources(pass1);
        Path publicRes = work.resolve("public-res");
        // The pinned ids are written to work/aar/public-res/values; aapt takes that directory as
        // the first -S.
        writePublicXml(all, publicRes.resolve("values"));

        Path gen = target.resolve("generated-sources/r");
        // Emptied first, so the R of a package that has left the build does not stay on the source
        // path.
        deleteTree(gen);
        Files.createDirectories(gen);
        try {
            // The final pass writes the resource APK, R.java files into gen and R.txt into work.
            aapt(withRes, publicRes, target.resolve("resources.ap_"), gen);
        } catch (IOException e) {
            // Inline (aapt:attr) drawables get their names only while linking: leave them unpinned.
            Matcher m = Pattern.compile("Public symbol (\\w+/\\w+) declared here is not defined").matcher(e.getMessage());
            Set<String> inline = new HashSet<>();
            while (m.find()) inline.add(m.group(1));
            // Any other failure, one with no matching "Public symbol" lines, is rethrown
            // unchanged.
            if (inline.isEmpty()) throw e;
            Path pub = publicRes.resolve("values/public.xml");
            // Each public line is turned into type/name, e.g. type="drawable" name="x" gives
            // drawable/x, and dropped if aapt named it; lines that don't match keep their full
            // text and so survive.
            write(pub, Arrays.stream(read(pub).split("\n"))
                    .filter(l -> !inline.contains(l.replaceAll(".*type=\"(\\w+)\" name=\"([^\"]+)\".*", "$1/$2")))
                    .collect(Collectors.joining("\n")));
            // A single retry; if it also fails, the exception propagates.
            aapt(withRes, publicRes, target.resolve("resources.ap_"), gen);
        }

        Map<String, String> symbols = readSymbols(work.resolve("R.txt"));
        // Runs after linking to confirm that every pinned id came out as the checked-in R says.
        checkPins(symbols);
        writeLibraryRs(libs, symbols, gen);
        writeTestConfig();
        // The stamp is written last, so a run that fails partway leaves no stamp and the next run
        // starts over.
        Files.write(stampFile, stamp.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One unpacked main AAR: name is its file name without .aar, pkg comes from its manifest or is
     * "", and res and rtxt point into work/name even if the AAR had none.
     */
    static class Lib {
        String name, pkg;
        Path res, rtxt;
    }

    static List<Path> readList(Path file) throws IOException {
        // Trimmed first so that a trailing newline doesn't end up in the last path; an empty file
        // gives an empty list.
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        List<Path> list = new ArrayList<>();
        for (String s : text.split(File.pathSeparator)) if (!s.isEmpty()) list.add(Paths.get(s));
        return list;
    }

    /**
     * Records the AAR lists plus the path, size and modification time of every file under res and
     * assets, the manifest and this program, so any change to them forces a rebuild.
     */
    static String stamp(List<Path> mainAars, List<Path> testAars) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(mainAars).append('\n').append(testAars).append('\n');
        List<Path> inputs = new ArrayList<>();
        for (String dir : new String[]{"src/main/res", "src/main/assets"}) {
            Path d = base.resolve(dir);
            if (Files.isDirectory(d)) try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).forEach(inputs::add); }
        }
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        inputs.add(base.resolve("buildtools/AndroidResources.java"));
        // Sorted so that the order Files.walk happens to return cannot change the stamp.
        Collections.sort(inputs);
        // Files.size throws if the manifest is missing, which stops the build here.
        for (Path p : inputs) sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        return sb.toString();
    }

    static Lib unpack(Path aar, Path classesDir) throws IOException {
        Lib lib = new Lib();
        // The work directory is named from the file name alone, so two AARs with the same file
        // name would share one.
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(lib.name);
        lib.res = dir.resolve("res");
        lib.rtxt = dir.resolve("R.txt");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzip(in, classesDir); }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        Path manifest = dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            // The first package attribute in the manifest is taken as the library's package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
            if (m.find()) lib.pkg = m.group(1);
        }
        // "" instead of null lets callers call equals and isEmpty without a null check;
        // writeLibraryRs skips empty packages.
        if (lib.pkg == null) lib.pkg = "";
        return lib;
    }

    static void unzip(InputStream jar, Path into) throws IOException {
        // Not closed here: the caller's try closes the entry stream underneath.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path out = into.resolve(e.getName()).normalize();
            // An entry whose name resolves outside the target directory, such as one starting with
            // "../", is skipped.
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            // Copies from the current entry until its end, then getNextEntry moves on.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites, in the unpacked copy, the constructs that aapt v1 rejects. */
    static void fixResources(Path res) throws IOException {
        List<Path> files;
        // Every XML file under res, whatever its directory.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        // Matches a macro whose body has no tags, plus the whitespace after it, so that removing
        // it leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        // All macros from all files are collected before any use is replaced, so a file can use a
        // macro that another file defines.
        for (Path f : files) {
            String t = read(f);
            Matcher m = macro.matcher(t);
            boolean found = false;
            while (m.find()) { macros.put(m.group(1), m.group(2)); found = true; }
            if (found) write(f, macro.matcher(t).replaceAll(""));
        }
        for (Path f : files) {
            String t = read(f), o = t;
            // Each "@macro/name" is replaced by the macro's text in any XML file, not just in
            // values.
            for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey(), e.getValue());
            String dir = f.getParent().getFileName().toString();
            // Matches qualified directories too, such as values-v21.
            if (dir.startsWith("values")) {
                // Both the empty-element and the open-close forms of <id> become <item type="id">.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A percentage dimen such as 50% is rewritten as an item.
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // The format is dropped from attrs in the android namespace, whichever attribute
                // comes first.
                t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                // android:lStar is newer than the framework here: an app attribute keeps the
                // styleable index that core reads on SDK 31 and later.
                t = t.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            } else if (dir.startsWith("layout")) {
                // "@id/x" in a layout becomes "@+id/x", which creates the id if nothing else
                // declares it.
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Only files that changed are rewritten.
            if (!t.equals(o)) write(f, t);
        }
    }

    static void aapt(List<Lib> libs, Path publicRes, Path apk, Path gen) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "--max-res-version", "29", "-I", framework, "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-F", apk.toString()));
        // The R sources and R.txt are produced only on the final pass, which is the only one that
        // passes gen.
        if (gen != null) cmd.addAll(Arrays.asList("-m", "-J", gen.toString(), "--output-text-symbols", work.toString()));
        // Resource directories are given in priority order: the pinned public.xml, then the app's
        // res, then each library in sorted order with Material first.
        if (publicRes != null) cmd.addAll(Arrays.asList("-S", publicRes.toString()));
        cmd.addAll(Arrays.asList("-S", base.resolve("src/main/res").toString()));
        for (Lib lib : libs) cmd.addAll(Arrays.asList("-S", lib.res.toString()));
        Path assets = base.resolve("src/main/assets");
        // Assets are packaged only in the final APK.
        if (gen != null && Files.isDirectory(assets)) cmd.addAll(Arrays.asList("-A", assets.toString()));
        run(cmd);
    }

    static String run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so the exception text carries aapt's errors for main to
        // parse.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        try (InputStream in = p.getInputStream()) { in.transferTo(out); }
        String text = out.toString(StandardCharsets.UTF_8);
        // The message starts with the first two words of the command, e.g. "aapt package failed:",
        // followed by the output.
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + text);
        return text;
    }

    /** Each resource of the APK as {type, name}, names as written in the sources. */
    static List<String[]> dumpResources(Path apk) throws IOException, InterruptedException {
        String text = run(Arrays.asList("aapt", "dump", "resources", apk.toString()));
        // A line of the form "spec resource 0x… pkg:type/name:" yields {type, name}; each spec
        // line is one resource, whatever its configurations.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ [^:]+:([^/]+)/([^:\\s]+):").matcher(text);
        List<String[]> all = new ArrayList<>();
        while (m.find()) all.add(new String[]{m.group(1), m.group(2)});
        return all;
    }

    /** type/name to id, from the int fields of the checked-in R classes (styleables aside). */
    static Map<String, Integer> pinnedIds() throws IOException {
        Map<String, Integer> pins = new HashMap<>();
        for (String pkg : CHECKED_IN_R) {
            String type = null;
            // The path comes from the package, e.g. androidx.cardview gives
            // src/main/java/androidx/cardview/R.java.
            for (String line : Files.readAllLines(base.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java"))) {
                Matcher c = Pattern.compile("class (\\w+)").matcher(line);
                // type follows the latest "class X" line, so each field counts under the inner
                // class it follows.
                if (c.find()) type = c.group(1);
                Matcher f = Pattern.compile("static final int (\\w+) = (\\d+);").matcher(line);
                // Styleable ints are attribute indexes, not resource ids, so they are not pinned.
                if (f.find() && !"styleable".equals(type)) pins.put(type + "/" + f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return pins;
    }

    static void writePublicXml(List<String[]> all, Path valuesDir) throws IOException {
        Map<String, Integer> pins = pinnedIds();
        Map<String, List<String>> byType = new LinkedHashMap<>();
        // A LinkedHashMap keeps the dump's order of types and names, which sets the order in which
        // ids are handed out.
        for (String[] r : all) byType.computeIfAbsent(r[0], k -> new ArrayList<>()).add(r[1]);
        Map<String, Integer> typeIds = new HashMap<>();
        // A pinned type keeps the type byte of its ids, e.g. 0x7f0b0012 puts its type in slot
        // 0x0b.
        for (Map.Entry<String, Integer> e : pins.entrySet())
            typeIds.put(e.getKey().split("/")[0], (e.getValue() >> 16) & 0xff);
        // Slot 1 stays empty: aapt v1 wants attr there or nowhere.
        int nextType = 2;
        // Each unpinned type gets the lowest free slot counting up from 2, in dump order; if pins
        // take 3 and 4, the next types get 2, then 5.
        for (String type : byType.keySet()) {
            if (typeIds.containsKey(type)) continue;
            while (typeIds.containsValue(nextType)) nextType++;
            typeIds.put(type, nextType++);
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Set<String> pinned = new HashSet<>();
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            String type = e.getKey();
            // The first id of the type, 0x7f in the top byte and the slot in the next, e.g. slot 2
            // gives 0x7f020000.
            int typeId = 0x7f000000 | (typeIds.get(type) << 16);
            Set<Integer> used = new HashSet<>();
            Map<String, Integer> assigned = new LinkedHashMap<>();
            for (String name : e.getValue()) {
                // The name is compared in R field form, with ".", ":" and "-" turned into "_",
                // e.g. Theme.AppCompat matches Theme_AppCompat.
                Integer pin = pins.get(type + "/" + name.replaceAll("[.:-]", "_"));
                if (pin != null) { assigned.put(name, pin); used.add(pin); pinned.add(type + "/" + name.replaceAll("[.:-]", "_")); }
            }
            // The remaining names fill the free entries from the type's first id upward, skipping
            // pinned ones: with 0x7f0b0001 pinned, they get 0x7f0b0000, 0x7f0b0002 and so on.
            int next = typeId;
            for (String name : e.getValue()) {
                if (assigned.containsKey(name)) continue;
                while (used.contains(next)) next++;
                assigned.put(name, next);
                used.add(next);
            }
            for (Map.Entry<String, Integer> a : assigned.entrySet()) {
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, a.getKey(), a.getValue()));
                // Every id is also declared as an item in ids.xml, next to its public entry.
                if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(a.getKey()).append("\"/>\n");
            }
        }
        Set<String> missing = new TreeSet<>(pins.keySet());
        missing.removeAll(pinned);
        // Fails before linking if a pinned name matched no resource, listing every such name in
        // sorted order.
        if (!missing.isEmpty()) throw new IOException("checked-in R ids with no resource: " + missing);
        Files.createDirectories(valuesDir);
        write(valuesDir.resolve("public.xml"), pub.append("</resources>\n").toString());
        write(valuesDir.resolve("ids.xml"), ids.append("</resources>\n").toString());
    }

    /** "type name" to the value text of aapt's R.txt. */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // An R.txt line such as "int id foo 0x7f0b0001" becomes key "id foo" and value "int
            // 0x7f0b0001"; the limit of 4 keeps an int[] value with its spaces in one piece.
            String[] f = line.split(" ", 4);
            if (f.length == 4) symbols.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        return symbols;
    }

    static void checkPins(Map<String, String> symbols) throws IOException {
        for (Map.Entry<String, Integer> e : pinnedIds().entrySet()) {
            String[] tn = e.getKey().split("/");
            String v = symbols.get(tn[0] + " " + tn[1]);
            // Integer.decode reads the hex text; a missing symbol or a different id stops the
            // build.
            if (v == null || Integer.decode(v.split(" ")[1]).intValue() != e.getValue())
                throw new IOException("id of " + e.getKey() + " is " + v + ", the checked-in R says " + e.getValue());
        }
    }

    static void writeLibraryRs(List<Lib> libs, Map<String, String> symbols, Path gen) throws IOException {
        // TreeMap keyed by package, so two libraries with one package merge into one R, written in
        // package order.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Lib lib : libs) {
            if (!Files.exists(lib.rtxt) || lib.pkg.isEmpty() || lib.pkg.equals(APP_PACKAGE) || CHECKED_IN_R.contains(lib.pkg)) continue;
            Set<String> names = byPackage.computeIfAbsent(lib.pkg, k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(lib.rtxt)) {
                String[] f = line.split(" ", 4);
                // Only names that the final link also produced are kept, and their values come
                // from that link, not from the library's own R.txt.
                if (f.length == 4 && symbols.containsKey(f[1] + " " + f[2])) names.add(f[1] + " " + f[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            // A package none of whose names survived the link gets no R file.
            if (e.getValue().isEmpty()) continue;
            // TreeMap, so the inner classes come out sorted by type name.
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String key : e.getValue()) {
                String[] tn = key.split(" ");
                String[] value = symbols.get(key).split(" ", 2);
                // The braces of an int[] value are stripped and put back around the trimmed list,
                // e.g. "{ 0x7f010001,0x7f010002 }" gives "{ 0x7f010001,0x7f010002 }".
                String v = value[0].equals("int[]") ? "{ " + value[1].replaceAll("[{}]", "").trim() + " }" : value[1];
                classes.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("        public static final ").append(value[0]).append(' ').append(tn[1]).append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> c : classes.entrySet())
                src.append("    public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("    }\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            write(out, src.append("}\n").toString());
        }
    }

    static void writeTestConfig() throws IOException {
        // Written under test-classes, next to the classes of the test-only AARs.
        Path out = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(out.getParent());
        write(out, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    static void write(Path p, String s) throws IOException { Files.write(p, s.getBytes(StandardCharsets.UTF_8)); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path after its parent, so files and subdirectories are
            // deleted before the directory that holds them.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
