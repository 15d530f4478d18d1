/*
 * Prepares an Android project for a plain Maven build and Robolectric tests, in steps chosen by
 * the first argument. The unshade step copies a jar entry by entry and runs each class file
 * through relocateClass, which rewrites package prefixes inside the constant pool using replace
 * and indexOf. The aars step unpacks AARs into a classes dir and a work dir, rewrites some
 * resource XML through fixResource, and runs aapt once over all resources. It then turns aapt's
 * text symbols, read by Symbols, into R.java files with writeR and writes a Robolectric config.
 * Both steps return early when their outputs are newer than, or stamped with, the current inputs,
 * and patchedResources is static state filled during an aars run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build helper for compiling an Android app with plain Maven and testing it with Robolectric.
 * Run with the JDK's single-file source launcher (Java 11+), no dependencies:
 *
 * <pre>
 *   java tools/AndroidPrep.java unshade in=&lt;kotlin-android-extensions.jar&gt; out=&lt;jar&gt;
 *   java tools/AndroidPrep.java aars aarList=&lt;file&gt; manifest=... res=... [assets=...]
 *        framework=&lt;framework-res.apk&gt; aapt=aapt classes=&lt;dir&gt; work=&lt;dir&gt; gen=&lt;dir&gt;
 *        apk=&lt;file&gt; testConfig=&lt;file&gt; [extraPackages=&lt;pkg:pkg&gt;]
 *   java tools/AndroidPrep.java prepare kaeIn=... kaeOut=... (plus all the aars arguments)
 * </pre>
 *
 * unshade: kotlin-android-extensions on Maven Central is built for kotlin-compiler-embeddable
 * (IntelliJ classes relocated to org.jetbrains.kotlin.com.intellij), but kotlin-maven-plugin runs
 * the unrelocated kotlin-compiler. This rewrites the class files' constant pools back to com.intellij.
 *
 * aars: unpacks every AAR (classes.jar and libs/*.jar into the classes dir, res/, R.txt and
 * assets/ into the work dir), patches the few resource constructs that aapt1 rejects, runs aapt
 * once over the app's and all AARs' resources (compiled resources apk for Robolectric + text
 * symbols), writes R.java for the app package (all symbols) and for every library package (the
 * symbols of that AAR's R.txt), all final and with the ids of that one aapt run (aapt's own R for
 * each of extraPackages=a.b:c.d, e.g. a second app package that some sources name), and writes
 * Robolectric's com/android/tools/test_config.properties. Skips all of it when nothing changed.
 */
public class AndroidPrep {

    /**
     * Arguments after the command become an ordered map split at the first '=', so "aapt=/opt/a=b"
     * gives key aapt and value "/opt/a=b", and a repeated key keeps its last value.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: AndroidPrep unshade|aars|prepare key=value...");
        }
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key=value: " + args[i]);
            o.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // prepare runs unshade only when kaeIn is given and then always runs aars, so it needs
        // every aars argument as well.
        switch (args[0]) {
            case "unshade": unshade(Paths.get(req(o, "in")), Paths.get(req(o, "out"))); break;
            case "aars": aars(o); break;
            case "prepare": // both steps in one JVM (saves a source-launcher start)
                if (o.containsKey("kaeIn")) unshade(Paths.get(req(o, "kaeIn")), Paths.get(req(o, "kaeOut")));
                aars(o);
                break;
            default: throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    /**
     * Returns a required option; an absent key and an empty value such as "apk=" both fail and
     * name the key.
     */
    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + k + "=");
        return v;
    }

    // ------------------------------------------------------------------ unshade

    static final byte[][][] RELOCATIONS = {
        {ascii("org/jetbrains/kotlin/com/intellij/"), ascii("com/intellij/")},
        {ascii("org.jetbrains.kotlin.com.intellij."), ascii("com.intellij.")},
    };

    /**
     * US-ASCII bytes equal the constant pool's modified UTF-8 here because the relocation prefixes
     * hold only ASCII characters.
     */
    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    static void unshade(Path in, Path out) throws IOException {
        // The step is skipped when out's modification time is at least that of in.
        if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) {
            return; // up to date
        }
        Files.createDirectories(out.toAbsolutePath().getParent());
        // Output goes to a ".tmp" sibling that is moved over out at the end, so an interrupted run
        // never leaves a partial out whose newer time would pass the check above.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        int changed = 0;
        try (ZipFile zin = new ZipFile(in.toFile());
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
            // Every entry, directories and non-class files included, is copied in zip order under
            // its own name and time; only non-directory .class entries go through relocateClass.
            for (Enumeration<? extends ZipEntry> en = zin.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] data;
                try (InputStream is = zin.getInputStream(e)) { data = is.readAllBytes(); }
                if (!e.isDirectory() && e.getName().endsWith(".class")) {
                    byte[] nd = relocateClass(data);
                    // relocateClass returns the very same array when nothing matched, so this
                    // identity test counts only rewritten classes.
                    if (nd != data) changed++;
                    data = nd;
                }
                // A new entry carrying only the name and time is written, so sizes recorded for
                // the old entry, which no longer fit rewritten data, are not carried over.
                ZipEntry ne = new ZipEntry(e.getName());
                ne.setTime(e.getTime());
                zout.putNextEntry(ne);
                zout.write(data);
                zout.closeEntry();
            }
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[AndroidPrep] unshaded " + changed + " classes -> " + out);
    }

    /** Rewrites CONSTANT_Utf8 entries; everything after the constant pool is copied unchanged. */
    static byte[] relocateClass(byte[] b) throws IOException {
        // Reads the header and the constant pool in class file order and writes each field back.
        // Only Utf8 entries can change length, and later structures refer to the pool by index, so
        // the rest stays valid byte for byte.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(in.readInt()); // magic
        out.writeShort(in.readUnsignedShort()); // minor
        out.writeShort(in.readUnsignedShort()); // major
        // The pool count is one more than the number of slots because slot 0 is unused, hence the
        // loop starts at 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // Tag 1 is a Utf8 entry: a two-byte length, then that many bytes. Both relocations
                // run in turn, so "Lorg/jetbrains/kotlin/com/intellij/a/B;" becomes
                // "Lcom/intellij/a/B;", and the length is written from the new array.
                case 1: {
                    int len = in.readUnsignedShort();
                    byte[] s = new byte[len];
                    in.readFully(s);
                    byte[] r = s;
                    for (byte[][] rel : RELOCATIONS) r = replace(r, rel[0], rel[1]);
                    if (r != s) changed = true;
                    out.writeShort(r.length);
                    out.write(r);
                    break;
                }
                // Integer and float constants are four bytes.
                case 3: case 4: out.writeInt(in.readInt()); break;
                // Long and double constants are eight bytes and occupy two pool slots, so the
                // index advances once more.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                // Class, String, MethodType, Module and Package entries hold one two-byte index.
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                // Field, method and interface method refs, NameAndType, Dynamic and InvokeDynamic
                // entries hold two two-byte indexes, copied here as one int.
                case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                // A method handle is a one-byte kind followed by a two-byte index.
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                // An unknown tag stops the walk, because the size of that entry, and so the
                // position of the next one, cannot be known.
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        // When nothing matched, the partly written output is dropped and the input array itself is
        // returned, which unshade relies on.
        if (!changed) return b;
        // Everything after the pool (access flags, fields, methods, attributes) is copied
        // unchanged.
        in.transferTo(out);
        out.flush();
        return bos.toByteArray();
    }

    /**
     * Replaces every non-overlapping occurrence of from, scanning left to right and resuming just
     * after each match. It returns s itself, not a copy, when from does not occur, which is how
     * relocateClass detects a change.
     */
    static byte[] replace(byte[] s, byte[] from, byte[] to) {
        int idx = indexOf(s, from, 0);
        if (idx < 0) return s;
        ByteArrayOutputStream r = new ByteArrayOutputStream(s.length);
        int start = 0;
        while (idx >= 0) {
            r.write(s, start, idx - start);
            r.write(to, 0, to.length);
            start = idx + from.length;
            idx = indexOf(s, from, start);
        }
        r.write(s, start, s.length - start);
        return r.toByteArray();
    }

    /**
     * Brute-force byte search starting at from; it gives -1 when p does not occur or is longer
     * than the rest of s.
     */
    static int indexOf(byte[] s, byte[] p, int from) {
        outer:
        for (int i = from; i <= s.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (s[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ aars + aapt

    static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
    /**
     * Matches an empty id element in either form, <id name="x"/> or <id name="x"></id>, capturing
     * the name; any other attribute before name prevents a match.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches each opening or self-closing attr tag with its attributes, not its body.
     */
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
    /**
     * Matches a format attribute together with its leading whitespace, so removing it leaves no
     * doubled space.
     */
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

    /**
     * Order matters here. App assets are copied before any AAR's, AARs are unpacked in list order,
     * and aapt runs only once every res dir is known. The stamp is written last and work is
     * deleted at the start, so any failure leaves no stamp and the next run redoes everything.
     */
    static void aars(Map<String, String> o) throws Exception {
        Path aarList = Paths.get(req(o, "aarList"));
        Path manifest = Paths.get(req(o, "manifest"));
        Path appRes = Paths.get(req(o, "res"));
        // assets is optional; a missing or non-directory path counts as no app assets below.
        Path appAssets = o.containsKey("assets") ? Paths.get(o.get("assets")) : null;
        Path framework = Paths.get(req(o, "framework"));
        String aapt = o.getOrDefault("aapt", "aapt");
        Path classes = Paths.get(req(o, "classes"));
        Path work = Paths.get(req(o, "work"));
        Path gen = Paths.get(req(o, "gen"));
        Path apk = Paths.get(req(o, "apk"));
        Path testConfig = Paths.get(req(o, "testConfig"));
        // more packages (colon-separated) that get an R class with the app's symbols and ids
        String extraPackages = o.getOrDefault("extraPackages", "");

        if (!Files.isRegularFile(framework)) {
            throw new IOException("Android framework resources not found: " + framework
                + " (apt-get install android-framework-res aapt)");
        }
        List<Path> aars = new ArrayList<>();
        // The list file holds paths joined by the platform path separator (':' on Unix); entries
        // not ending in .aar, such as plain jars, are ignored.
        for (String s : Files.readString(aarList).trim().split(Pattern.quote(File.pathSeparator))) {
            if (s.endsWith(".aar")) aars.add(Paths.get(s));
        }

        // Up-to-date check: the list of AARs plus every app resource / manifest / asset file.
        String stamp = stamp(aars, manifest, appRes, appAssets, framework) + "extraPackages=" + extraPackages + "\n";
        // A run is skipped only if the stamp is unchanged and all four outputs exist; the markers
        // catch outputs removed separately, such as a classes dir emptied while work kept its
        // stamp.
        Path stampFile = work.resolve("stamp.txt");
        Path rMarker = gen.resolve(".done");
        Path classesMarker = classes.resolve("META-INF/android-prep-aar-classes.txt");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(apk) && Files.exists(rMarker) && Files.exists(testConfig)
                && Files.exists(classesMarker)) {
            System.out.println("[AndroidPrep] resources up to date");
            return;
        }

        // work and gen are rebuilt from scratch, but classes is only created, not cleared: files
        // already in it stay, and unpacked AAR classes replace files of the same name.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        Files.createDirectories(classes);
        Path mergedAssets = work.resolve("assets");

        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libSymbols = new LinkedHashMap<>(); // library package -> its R.txt
        String appPackage = packageOf(Files.readString(manifest), manifest.toString());
        int n = 0, classCount = 0;
        // App assets enter the merged dir first; AAR assets are added later only where no file
        // exists yet.
        if (appAssets != null && Files.isDirectory(appAssets)) copyTree(appAssets, mergedAssets, false);
        for (Path aar : aars) {
            String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // A two-digit index prefix gives each AAR its own dir even when two AARs share a base
            // name, and keeps them in list order.
            Path dir = work.resolve(String.format("%02d-%s", n++, base));
            Files.createDirectories(dir);
            String pkg = null;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream is = z.getInputStream(e)) { classCount += unzipClasses(is, classes); }
                    } else if (name.startsWith("res/")) {
                        Path target = safeResolve(dir, name);
                        Files.createDirectories(target.getParent());
                        byte[] data;
                        try (InputStream is = z.getInputStream(e)) { data = is.readAllBytes(); }
                        // fixResource appends the bare entry name when it changes a file;
                        // overwriting that new last element adds the AAR's dir, giving for example
                        // "03-lib/res/values/values.xml".
                        int before = patchedResources.size();
                        Files.write(target, fixResource(name, data));
                        if (patchedResources.size() > before) {
                            patchedResources.set(before, dir.getFileName() + "/" + name);
                        }
                    } else if (name.startsWith("assets/")) {
                        Path target = safeResolve(mergedAssets, name.substring("assets/".length()));
                        if (!Files.exists(target)) { // app (and earlier libraries) win
                            Files.createDirectories(target.getParent());
                            try (InputStream is = z.getInputStream(e)) { Files.copy(is, target); }
                        }
                    } else if (name.equals("AndroidManifest.xml")) {
                        try (InputStream is = z.getInputStream(e)) {
                            Matcher m = PACKAGE.matcher(new String(is.readAllBytes(), StandardCharsets.UTF_8));
                            pkg = m.find() ? m.group(1) : null; // no package: no R class for it
                        }
                    } else if (name.equals("R.txt")) {
                        try (InputStream is = z.getInputStream(e)) { Files.copy(is, dir.resolve("R.txt")); }
                    }
                }
            }
            Path res = dir.resolve("res");
            // A res dir that holds only empty subdirectories is left out of the aapt run.
            if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
            Path rTxt = dir.resolve("R.txt");
            // Library R classes are made only for AARs that declare a package different from the
            // app's and ship a non-empty R.txt; the app's own R comes from the merged symbols
            // below.
            if (pkg != null && !pkg.equals(appPackage) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // the same package can come from two artifacts: R gets the union of their symbols
                Path prev = libSymbols.get(pkg);
                if (prev != null) {
                    // The append goes to the first artifact's copy in the work dir, never to an
                    // AAR.
                    Files.writeString(prev, Files.readString(rTxt), java.nio.file.StandardOpenOption.APPEND);
                } else {
                    libSymbols.put(pkg, rTxt);
                }
            }
        }

        // The list of rewritten resource files is written only when at least one file was
        // rewritten.
        if (!patchedResources.isEmpty()) {
            Files.write(work.resolve("patched-resources.txt"), patchedResources);
        }

        // One aapt run over app res + every AAR's res (first -S wins), compiled into the apk that
        // Robolectric loads; the ids are written as text symbols (R.txt) for the R classes below.
        Path aaptOut = work.resolve("aapt");
        Files.createDirectories(aaptOut);
        // -f overwrites an existing apk, -m places R.java under package dirs in the -J dir, -I
        // makes framework resources referable, --output-text-symbols writes R.txt into aaptOut,
        // --auto-add-overlay admits resources found only in later -S dirs, and -F names the
        // resource apk.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m",
            "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest.toString(), "-I", framework.toString(),
            "-J", aaptOut.toString(), "--output-text-symbols", aaptOut.toString(),
            "-F", apk.toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extraPackages); }
        // The app's res is passed first, so its resources take precedence over any AAR's; AAR dirs
        // follow in list order.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(mergedAssets)) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
        Files.createDirectories(apk.toAbsolutePath().getParent());
        Files.writeString(work.resolve("aapt-command.txt"), String.join("\n", cmd) + "\n");
        // Output is read to the end before waitFor, so aapt cannot stall on a full pipe; stderr is
        // merged into it and shown on stderr on failure, otherwise on stdout when not blank.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(outText);
            throw new IOException("aapt failed with exit code " + rc + " (command in " + work.resolve("aapt-command.txt") + ")");
        }
        if (!outText.isBlank()) System.out.println(outText.trim());

        // R classes: the app's has every symbol; each library's has the symbols of its own R.txt
        // (what its compiled code reads), all with the ids of this one aapt run.
        Symbols all = Symbols.read(aaptOut.resolve("R.txt"));
        // The app's R gets every symbol aapt produced, in aapt's order.
        writeR(gen, appPackage, all, null);
        // Each extra package gets aapt's own R.java, copied from aaptOut; an empty element, such
        // as the one the default "" yields, is skipped.
        for (String pkg : extraPackages.split(":")) {
            if (pkg.isEmpty()) continue;
            Path rJava = Paths.get(pkg.replace('.', '/'), "R.java"); // written by aapt's --extra-packages
            Files.createDirectories(gen.resolve(rJava).getParent());
            Files.copy(aaptOut.resolve(rJava), gen.resolve(rJava), StandardCopyOption.REPLACE_EXISTING);
        }
        int missing = 0;
        // Each library's R lists only its own names but uses the merged ids, so library code and
        // app code see the same id for a shared resource; missing totals the names aapt did not
        // produce.
        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            missing += writeR(gen, lib.getKey(), all, Symbols.readNames(lib.getValue()));
        }

        Files.createDirectories(testConfig.toAbsolutePath().getParent());
        // The three properties point Robolectric at the manifest, the compiled resource apk and
        // the app package, all using absolute paths.
        String props = "# generated by tools/AndroidPrep.java: read by Robolectric (binary resources mode)\n"
            + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
            + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
            + "android_custom_package=" + appPackage + "\n";
        Files.writeString(testConfig, props);
        // The marker lists the library packages that got an R class, one per line.
        Files.writeString(rMarker, String.join("\n", libSymbols.keySet()) + "\n");
        Files.createDirectories(classesMarker.getParent());
        Files.writeString(classesMarker, aars.stream().map(Path::toString).collect(Collectors.joining("\n")) + "\n");
        // The stamp is written only after every other output exists.
        Files.writeString(stampFile, stamp);
        System.out.println("[AndroidPrep] " + aars.size() + " AARs, " + classCount + " classes unpacked, "
            + resDirs.size() + " resource dirs, R for " + appPackage + " + " + libSymbols.size()
            + " library packages, " + patchedResources.size() + " AAR resource files patched for aapt1"
            + (missing > 0 ? " (" + missing + " library symbols not in the merged resources)" : ""));
    }

    /** Text symbols as written by aapt --output-text-symbols / found in AARs' R.txt. */
    static final class Symbols {
        /** type -> (name -> "int" value or "int[]" initializer), in file order */
        final Map<String, Map<String, String[]>> byType = new LinkedHashMap<>();

        /**
         * Each line is "javaType type name value", such as "int string app_name 0x7f0e001b" or
         * "int[] styleable Foo { 0x7f040001, 0x7f040002 }"; the split limit of 4 keeps a spaced
         * array initializer whole. Blank lines are skipped, a line with fewer fields throws, and a
         * repeated type and name keeps the last value.
         */
        static Symbols read(Path rTxt) throws IOException {
            Symbols s = new Symbols();
            for (String line : Files.readAllLines(rTxt)) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ", 4); // javaType type name value
                if (parts.length < 4) throw new IOException("bad symbol line in " + rTxt + ": " + line);
                s.byType.computeIfAbsent(parts[1], k -> new LinkedHashMap<>())
                    .put(parts[2], new String[] {parts[0], parts[3]});
            }
            return s;
        }

        /**
         * Keeps only type and name, to choose which merged symbols a library's R gets. Short
         * lines, blank ones included, are skipped rather than rejected, and the sets merge
         * duplicates such as those from an appended R.txt.
         */
        static Map<String, Set<String>> readNames(Path rTxt) throws IOException {
            Map<String, Set<String>> names = new LinkedHashMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.trim().split(" ", 4);
                if (parts.length < 3) continue;
                names.computeIfAbsent(parts[1], k -> new LinkedHashSet<>()).add(parts[2]);
            }
            return names;
        }
    }

    /** Writes pkg/R.java with final fields; only the given names if {@code only} is not null. */
    static int writeR(Path gen, String pkg, Symbols all, Map<String, Set<String>> only) throws IOException {
        // Emits one nested class per type of the merged symbols. With only set, types the library
        // does not list are skipped, and names follow the library's order rather than aapt's.
        StringBuilder sb = new StringBuilder(1 << 16);
        sb.append("/* Generated by tools/AndroidPrep.java from aapt's text symbols. */\n");
        sb.append("package ").append(pkg).append(";\n\n");
        sb.append("public final class R {\n    private R() {}\n");
        int missing = 0;
        for (Map.Entry<String, Map<String, String[]>> type : all.byType.entrySet()) {
            Set<String> wanted = only == null ? null : only.get(type.getKey());
            if (only != null && wanted == null) continue;
            sb.append("    public static final class ").append(type.getKey()).append(" {\n        private ")
              .append(type.getKey()).append("() {}\n");
            Iterable<String> names = wanted != null ? wanted : type.getValue().keySet();
            for (String name : names) {
                String[] v = type.getValue().get(name);
                // For example, a library R.txt with string/foo and string/bar, checked against
                // merged symbols holding only string/foo, yields R.string.foo alone and adds 1 to
                // missing.
                if (v == null) { missing++; continue; }
                sb.append("        public static final ").append(v[0]).append(' ').append(name).append(" = ")
                  .append(v[1]).append(";\n");
            }
            sb.append("    }\n");
        }
        // A type the library lists but the merged symbols lack entirely is never visited above, so
        // every name in it counts as missing here.
        if (only != null) {
            for (Map.Entry<String, Set<String>> t : only.entrySet()) {
                if (!all.byType.containsKey(t.getKey())) missing += t.getValue().size();
            }
        }
        sb.append("}\n");
        // The file goes to gen/<package with dots as slashes>/R.java, such as
        // gen/com/example/lib/R.java, replacing any earlier one.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
        return missing;
    }

    /**
     * The app manifest must name a package, since the app's R needs one, so this throws; AAR
     * manifests without a package are tolerated instead.
     */
    static String packageOf(String manifestXml, String where) {
        Matcher m = PACKAGE.matcher(manifestXml);
        if (!m.find()) throw new IllegalStateException("no package attribute in " + where);
        return m.group(1);
    }

    /** Work around constructs that aapt2 accepts but aapt1 (Debian's aapt) rejects. */
    static byte[] fixResource(String name, byte[] data) {
        // Only XML files are rewritten. The dir name is the text between "res/" and the last
        // slash, such as "values-v21" for "res/values-v21/attrs.xml".
        if (!name.endsWith(".xml")) return data;
        String dirName = name.substring("res/".length(), name.lastIndexOf('/'));
        String s = new String(data, StandardCharsets.UTF_8);
        String r = s;
        // values and its qualified forms get the two values rewrites; every other dir, such as
        // layout, gets only the @id rewrite.
        if (dirName.equals("values") || dirName.startsWith("values-")) {
            // <id name="x"/> is aapt2-only; aapt1 wants <item type="id" name="x"/>
            r = ID_TAG.matcher(r).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // <attr name="android:foo" format="..."/> inside several styleables: aapt1 says
            // "Attribute android:foo has already been defined"; framework attrs need no format.
            Matcher m = ATTR_TAG.matcher(r);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String tag = m.group();
                // For example, <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>, while attrs outside the android namespace keep their
                // format.
                if (tag.contains("name=\"android:")) tag = FORMAT.matcher(tag).replaceAll("");
                // quoteReplacement makes any $ or backslash in the tag be taken literally.
                m.appendReplacement(sb, Matcher.quoteReplacement(tag));
            }
            m.appendTail(sb);
            r = sb.toString();
        } else {
            // aapt1 cannot resolve forward references "@id/x" to an id declared later with "@+id/x"
            r = r.replace("=\"@id/", "=\"@+id/");
        }
        // Unchanged text returns the original array and records nothing, so patchedResources lists
        // only files that differ.
        if (r.equals(s)) return data;
        patchedResources.add(name);
        return r.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Shared by every fixResource call; aars compares its size before and after a call to learn
     * whether a file was rewritten.
     */
    static final List<String> patchedResources = new ArrayList<>();

    /**
     * Copies a jar's entries into classes and counts only .class files. zin is left open because
     * closing it would also close jar, which the caller's try block owns.
     */
    static int unzipClasses(InputStream jar, Path classes) throws IOException {
        int count = 0;
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory()) continue;
            // The jar manifest and the signature files (.SF, .RSA, .DSA) under META-INF are not
            // copied.
            String upper = name.toUpperCase();
            if (upper.equals("META-INF/MANIFEST.MF") || (upper.startsWith("META-INF/")
                    && (upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA")))) continue;
            // multi-release parts and module descriptors would turn target/classes into a module
            if (name.startsWith("META-INF/versions/") || name.endsWith("module-info.class")) continue;
            Path target = safeResolve(classes, name);
            Files.createDirectories(target.getParent());
            // Files.copy reads only the current entry from zin; REPLACE_EXISTING lets a later jar
            // replace a file of the same name from an earlier one.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            if (name.endsWith(".class")) count++;
        }
        return count;
    }

    /**
     * Resolves a zip entry under dir and refuses any whose normalized path leaves it;
     * "res/../../x.xml", for example, throws instead of being written outside dir.
     */
    static Path safeResolve(Path dir, String entry) throws IOException {
        Path t = dir.resolve(entry).normalize();
        if (!t.startsWith(dir.normalize())) throw new IOException("bad zip entry " + entry);
        return t;
    }

    /**
     * Returns true when a regular file exists at any depth under dir.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Builds a text fingerprint: a version line, then one line of absolute path, size and
     * modification time per file. It covers the AARs, manifest and framework, then every file
     * under res and assets in sorted order. Adding, removing, resizing or touching any of them
     * changes the text, while an edit that keeps both size and time does not.
     */
    static String stamp(List<Path> aars, Path manifest, Path res, Path assets, Path framework) throws IOException {
        StringBuilder sb = new StringBuilder("v1\n");
        List<Path> files = new ArrayList<>(aars);
        files.add(manifest);
        files.add(framework);
        for (Path d : new Path[] {res, assets}) {
            if (d != null && Files.isDirectory(d)) {
                try (Stream<Path> s = Files.walk(d)) {
                    files.addAll(s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()));
                }
            }
        }
        for (Path f : files) {
            sb.append(f.toAbsolutePath()).append(' ').append(Files.size(f)).append(' ')
              .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        }
        return sb.toString();
    }

    /**
     * The walk visits a directory before its contents, so parents are created before files are
     * copied; with overwrite false, an existing target file is kept.
     */
    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (overwrite || !Files.exists(t)) Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes the deepest paths first, sorting by higher name count, so each directory is already
     * empty when its turn comes; a missing dir does nothing.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
