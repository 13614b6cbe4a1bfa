/*
 * Converts text data files into binary resources in an output directory: entry packs, a language
 * table, solid-colour PNG images and short MIDI files. main sets the shared outDir, builds the
 * packs, then handles lang.txt, images.txt and music.txt when they exist; every output goes
 * through write, which adds to written. For packs, buildPacks groups .pack files by the file name
 * up to its first dot, readPack encodes each entry body into an Entry holding its type, its bytes
 * and the ids it refers to, and writePack checks those references against the merged pack before
 * writing its header and blobs. Parse errors travel up as Fail, carrying file and line from Line,
 * and end the run in main.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/*
 * PackBuilder turns the readable text data under src/main/data into the binary resources the game
 * reads from the class path. Run: java src/build/PackBuilder.java <dataDir> <outDir>
 *
 * In every file: one item per line, leading and trailing blanks are dropped, blank lines and lines
 * starting with # are ignored, numbers are decimal. Any error stops the build with file and line.
 *
 * <name>.pack and <name>.<part>.pack become /<name>. <name>__<lang>.pack (or .<part>.pack) becomes
 * /<name>__<lang>: the base pack with the entries of the override files replaced or added. Binary layout, big-endian:
 *   s16 N (highest id + 1); N x {u8 type; s32 size} (no entry: type 0, size 0); the N blobs.
 * In a .pack file each entry is a header line "@<id> <type>" followed by its body lines:
 *
 *   strings   (8 StringTable) one string per line, 1 to 127 lines.
 *             Escapes: \n line break, \s space, \# a #, \@ an @ (needed at the start of a line),
 *             \\ a backslash, \e nothing (a line "\e" is an empty string).
 *   grid      (7 GridReader) one line per grid row, s16 numbers; rows equally long, at most 255 x 255.
 *   image     (2 ImageSprite) "<width> <height> #rrggbb": a PNG of that one colour.
 *   rawimage  (4 ImageLoader) same as image.
 *   anim      (1 Animation) "group" starts a group, each following line is one frame: its parts
 *             separated by ";", each "<imageId> <x> <y> [<transform 0..7>]"; "-" is a frame without
 *             parts. x and y are in -8192..8191; imageId must be an image or rawimage of the pack.
 *   maplayer  (3 MapLayer) rows of s32 numbers (at most 127 x 127), then an anim body from its first
 *             "group" line.
 *   layer     (0 SpriteLayer) per group: "weights <w>..." then "values <animId>:<group>..." (may be
 *             split over several values lines); as many values as the product of the weights.
 *             animId must be an anim or maplayer of the pack, group is 0..16383.
 *   map       (5 MapLayerLoader) "tileset <id>" (-1 for none), "size <width> <height>",
 *             "extra <byte>..." (optional), then per layer a "layer" line followed by <height> lines
 *             of <width> cells: "." empty, or "<code>:<param>..." (code 0 is IdleSlot, 1 param),
 *             and "deps <id>..." (optional): the entries loaded with the map.
 *   script    (6 AnimationSet) "condargs <n>..." argument count of each condition type,
 *             "opargs <n>..." argument count of each opcode, then per record table a "table" line
 *             followed by "if <type> <arg>..." conditions and "do <opcode> <arg>..." rows,
 *             and "deps <id>..." (optional).
 *
 * lang.txt becomes /lang: "codes <code>..." then "portalURL <value>" and "communityURL <value>" lines.
 * images.txt: "<path> <width> <height> #rrggbb" per line, a PNG of that one colour.
 * music.txt: "<path> <note>..." per line, a format-0 MIDI file: a program change, then one quarter
 * note per MIDI note number.
 */
public class PackBuilder {

    /**
     * The index of a name here is the type byte written into the pack header, so the order must
     * match the switch in readPack and the type numbers given to Ref ({2, 4} for images, {1, 3}
     * for anim targets).
     */
    static final String[] TYPES = {"layer", "anim", "image", "maplayer", "rawimage", "map", "script", "grid", "strings"};

    // parameter count of each prototype code in Renderer.tileTypes (GameScreen sets {IdleSlot})
    static final int[] PROTOTYPE_PARAMS = {1};

    /**
     * Set once by main before anything is built; write resolves every output path against it.
     */
    static Path outDir;
    /**
     * Counts the files passed to write, for the closing message only.
     */
    static int written;

    /**
     * Keeps the file name and 1-based line number so every error can point at its source.
     */
    record Line(String file, int number, String text) {
        /**
         * Returns the exception instead of throwing it, so callers write "throw line.fail(...)"
         * and the compiler sees the branch end.
         */
        Fail fail(String message) {
            return new Fail(file + ":" + number + ": " + message);
        }

        /**
         * readLines strips the text and drops empty lines, so words()[0] is never empty for a
         * parsed line.
         */
        String[] words() {
            return text.split("\\s+");
        }
    }

    /**
     * A reference from one entry to another id of the same pack; types lists the accepted TYPES
     * indexes, and null accepts any type.
     */
    record Ref(int id, int[] types, Line line) {
    }

    /**
     * blob is the encoded body alone; its length becomes the entry's size in the pack header.
     */
    record Entry(int type, byte[] blob, List<Ref> refs) {
    }

    /**
     * Unchecked so the parsing helpers can abort from deep inside switch arms and lambdas without
     * declaring it; main turns it into exit code 1.
     */
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /**
     * Exit code 2 means wrong usage and 1 means a failed build; files written before a failure
     * stay in outDir because write stores each one at once.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java PackBuilder.java <dataDir> <outDir>");
            System.exit(2);
        }
        try {
            Path dataDir = Path.of(args[0]);
            outDir = Path.of(args[1]);
            // Packs are always built; Files.list throws an IOException when dataDir is missing,
            // which ends in exit code 1.
            buildPacks(dataDir);
            if (Files.exists(dataDir.resolve("lang.txt"))) {
                buildLang(dataDir.resolve("lang.txt"));
            }
            if (Files.exists(dataDir.resolve("images.txt"))) {
                buildImages(dataDir.resolve("images.txt"));
            }
            if (Files.exists(dataDir.resolve("music.txt"))) {
                buildMusic(dataDir.resolve("music.txt"));
            }
            System.out.println("PackBuilder: wrote " + written + " files to " + outDir);
        } catch (Fail e) {
            System.err.println("PackBuilder: " + e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println("PackBuilder: " + e);
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- files

    static List<Line> readLines(Path file) throws IOException {
        // Numbers count every physical line, skipped ones included, so an error line matches the
        // line shown in an editor.
        List<Line> lines = new ArrayList<>();
        List<String> texts = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i).strip();
            // Stripping comes first, so an indented "#" line is skipped too; a "#" later in a line
            // is ordinary text.
            if (!text.isEmpty() && !text.startsWith("#")) {
                lines.add(new Line(file.getFileName().toString(), i + 1, text));
            }
        }
        return lines;
    }

    static void write(String path, byte[] data, Line line) throws IOException {
        // Rejects absolute paths, ".." and backslashes so that every output lands below outDir;
        // line is only the context for the error.
        if (path.startsWith("/") || path.contains("..") || path.contains("\\")) {
            throw line.fail("bad output path " + path);
        }
        Path file = outDir.resolve(path);
        // For a top-level name such as "lang" the parent is outDir itself, which createDirectories
        // also creates when missing.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        written++;
    }

    // ---------------------------------------------------------------- packs

    static void buildPacks(Path dataDir) throws IOException {
        // Keys are the file name up to the first dot, so "ui.pack" and "ui.extra.pack" share the
        // key "ui" while "ui__de.pack" gets "ui__de"; the TreeMap builds packs in name order.
        TreeMap<String, List<Path>> packs = new TreeMap<>();
        try (Stream<Path> list = Files.list(dataDir)) {
            // Sorting fixes the order in which an override pack's files are merged; with override
            // on, a later file in this order wins on an id given twice.
            for (Path p : list.filter(p -> p.getFileName().toString().endsWith(".pack")).sorted().toList()) {
                packs.computeIfAbsent(p.getFileName().toString().split("\\.")[0], k -> new ArrayList<>()).add(p);
            }
        }
        for (String name : packs.keySet()) {
            TreeMap<Integer, Entry> entries = new TreeMap<>();
            // The first "__" marks a language pack: for "ui__de" the entries of all "ui" files are
            // read first, then the "ui__de" files replace or add ids.
            int split = name.indexOf("__");
            if (split >= 0) {
                List<Path> base = packs.get(name.substring(0, split));
                if (base == null) {
                    throw new Fail(name + ": no base pack " + name.substring(0, split));
                }
                readInto(base, entries, false);
            }
            readInto(packs.get(name), entries, split >= 0);
            // The first file of the group is used only as the file name in errors from writing the
            // pack.
            writePack(name, entries, packs.get(name).get(0));
        }
    }

    // the files of one pack: <name>.pack and <name>.<part>.pack; an override file may replace entries
    static void readInto(List<Path> files, TreeMap<Integer, Entry> entries, boolean override) throws IOException {
        // Duplicates are checked against the entries gathered so far before putAll, so with
        // override off an id given in two files fails; duplicates inside one file are caught by
        // readPack.
        for (Path file : files) {
            TreeMap<Integer, Entry> read = readPack(file);
            for (Integer id : read.keySet()) {
                if (!override && entries.containsKey(id)) {
                    throw new Fail(file.getFileName() + ": entry " + id + " given in two files");
                }
            }
            entries.putAll(read);
        }
    }

    /**
     * Reads one .pack file into a map from id to encoded Entry; references are only recorded here
     * and are resolved later by writePack, after all files of the pack are merged.
     */
    static TreeMap<Integer, Entry> readPack(Path file) throws IOException {
        TreeMap<Integer, Entry> entries = new TreeMap<>();
        List<Line> lines = readLines(file);
        int i = 0;
        while (i < lines.size()) {
            Line header = lines.get(i++);
            String[] words = header.words();
            // words[0] is always present, so the "@" test is done before the length test without
            // risk of an index error.
            if (!words[0].startsWith("@") || words.length != 2) {
                throw header.fail("expected an entry header \"@<id> <type>\"");
            }
            // The id is capped at 32766 so that the count written by writePack, highest id plus 1,
            // still fits the signed 16-bit field.
            int id = number(header, words[0].substring(1), 0, 32766);
            int type = List.of(TYPES).indexOf(words[1]);
            if (type < 0) {
                throw header.fail("unknown entry type " + words[1]);
            }
            if (entries.containsKey(id)) {
                throw header.fail("entry " + id + " given twice");
            }
            List<Line> body = new ArrayList<>();
            // A body runs until the next line that starts with "@", which is why a string
            // beginning with @ needs the \@ escape; an empty body is passed on and each builder
            // decides whether it is allowed.
            while (i < lines.size() && !lines.get(i).text().startsWith("@")) {
                body.add(lines.get(i++));
            }
            List<Ref> refs = new ArrayList<>();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The case numbers are TYPES indexes; default is strings, index 8, because indexOf
            // only returns 0 to 8 once the negative case is rejected.
            switch (type) {
                case 0 -> layer(header, body, out, refs);
                case 1 -> anim(header, body, 0, out, refs);
                case 2, 4 -> out.write(png(single(header, body)));
                case 3 -> mapLayer(header, body, out, refs);
                case 5 -> map(header, body, out, refs);
                case 6 -> script(header, body, out, refs);
                case 7 -> grid(header, body, out);
                default -> strings(header, body, out);
            }
            entries.put(id, new Entry(type, bytes.toByteArray(), refs));
        }
        return entries;
    }

    /**
     * References are checked only here, after every file of the pack is merged, so an override
     * entry may point at an entry of the base pack.
     */
    static void writePack(String name, TreeMap<Integer, Entry> entries, Path file) throws IOException {
        for (Entry entry : entries.values()) {
            for (Ref ref : entry.refs()) {
                Entry target = entries.get(ref.id());
                if (target == null) {
                    throw ref.line().fail("entry " + ref.id() + " is not in pack " + name);
                }
                if (ref.types() != null && !contains(ref.types(), target.type())) {
                    throw ref.line().fail("entry " + ref.id() + " is a " + TYPES[target.type()] + ", not the type needed here");
                }
            }
        }
        // Example: ids 0 and 3 give count 4, slots 1 and 2 are written as type 0 size 0, and the
        // header takes 2 + 4 × 5 = 22 bytes; a layer entry also has type 0 but always at least its
        // 2-byte group count, so size 0 marks a gap.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int id = 0; id < count; id++) {
            Entry entry = entries.get(id);
            out.writeByte(entry == null ? 0 : entry.type());
            out.writeInt(entry == null ? 0 : entry.blob().length);
        }
        // values() runs in ascending id order, the same order as the header, and no offsets are
        // stored: an entry's position follows from the sizes of the entries before it.
        for (Entry entry : entries.values()) {
            out.write(entry.blob());
        }
        // Line number 0 stands for "no particular line" in the error for a bad output path.
        write(name, bytes.toByteArray(), new Line(file.getFileName().toString(), 0, ""));
    }

    /**
     * Linear search; the arrays passed in hold two type numbers.
     */
    static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- entry bodies

    static void strings(Line header, List<Line> body, DataOutputStream out) throws IOException {
        // Leading and trailing blanks are stripped and blank lines dropped by readLines, so a
        // string with outer spaces needs \s and an empty string needs a line "\e".
        if (body.isEmpty() || body.size() > 127) {
            throw header.fail("a string table needs 1 to 127 strings, not " + body.size());
        }
        // The count is checked against 127 before this single byte is written.
        out.writeByte(body.size());
        for (Line line : body) {
            utf(line, unescape(line), out);
        }
    }

    /**
     * Values are written column by column: rows [[1, 2], [3, 4], [5, 6]] give width 2, height 3
     * and the shorts 1, 3, 5, 2, 4, 6; an empty body gives width 0, height 0 and no data.
     */
    static void grid(Line header, List<Line> body, DataOutputStream out) throws IOException {
        int[][] rows = numberRows(header, body, -32768, 32767, 255);
        int width = rows.length == 0 ? 0 : rows[0].length;
        out.writeByte(width);
        out.writeByte(rows.length);
        for (int col = 0; col < width; col++) {
            for (int[] row : rows) {
                out.writeShort(row[col]);
            }
        }
    }

    /**
     * The number rows end at the first line that is exactly "group"; without one, split is the
     * body size and anim writes a group count of 0.
     */
    static void mapLayer(Line header, List<Line> body, DataOutputStream out, List<Ref> refs) throws IOException {
        int split = 0;
        while (split < body.size() && !body.get(split).text().equals("group")) {
            split++;
        }
        // Cells take the full int range, unlike grid, and both row count and row length are capped
        // at 127.
        int[][] rows = numberRows(header, body.subList(0, split), Integer.MIN_VALUE, Integer.MAX_VALUE, 127);
        int width = rows.length == 0 ? 0 : rows[0].length;
        out.writeByte(width);
        out.writeByte(rows.length);
        for (int col = 0; col < width; col++) {
            for (int[] row : rows) {
                out.writeInt(row[col]);
            }
        }
        // The same body and index are passed on, so anim starts at the "group" line found above.
        anim(header, body, split, out, refs);
    }

    /**
     * from lets mapLayer hand over the part of its body after its number rows; anim entries start
     * at 0.
     */
    static void anim(Line header, List<Line> body, int from, DataOutputStream out, List<Ref> refs) throws IOException {
        List<List<Line>> groups = new ArrayList<>();
        for (Line line : body.subList(from, body.size())) {
            if (line.text().equals("group")) {
                groups.add(new ArrayList<>());
            } else if (groups.isEmpty()) {
                throw line.fail("a frame before the first \"group\" line");
            } else {
                groups.get(groups.size() - 1).add(line);
            }
        }
        // Both counts are checked before being written because writeByte would keep only the low 8
        // bits.
        if (groups.size() > 255) {
            throw header.fail("more than 255 groups");
        }
        out.writeByte(groups.size());
        for (List<Line> frames : groups) {
            if (frames.size() > 255) {
                // Index 255 is the 256th frame line, the first one over the limit.
                throw frames.get(255).fail("more than 255 frames in a group");
            }
            out.writeByte(frames.size());
            for (Line frame : frames) {
                // "-" yields an empty parts array, so the frame is written as a part count of 0.
                String[] parts = frame.text().equals("-") ? new String[0] : frame.text().split(";");
                out.writeShort(parts.length);
                for (String part : parts) {
                    String[] words = part.strip().split("\\s+");
                    if (words.length != 3 && words.length != 4) {
                        throw frame.fail("a part is \"<imageId> <x> <y> [<transform>]\", not \"" + part.strip() + "\"");
                    }
                    int image = number(frame, words[0], 0, 32767);
                    int x = number(frame, words[1], -8192, 8191);
                    int y = number(frame, words[2], -8192, 8191);
                    // The transform is spread over two coordinates: transform 6 (binary 110) gives
                    // flag 1 on x and flag 2 on y.
                    int transform = words.length == 4 ? number(frame, words[3], 0, 7) : 0;
                    out.writeShort(image);
                    out.writeShort(coordinate(x, transform >> 2));
                    out.writeShort(coordinate(y, transform & 3));
                    // One Ref per part, so a frame that uses an image twice adds two refs;
                    // writePack only checks them, so duplicates do no harm.
                    refs.add(new Ref(image, new int[] {2, 4}, frame));
                }
            }
        }
    }

    // Sprite.toSignedCoord keeps bits 0-12 and takes the sign from bit 15; bits 13-14 are the flags.
    static int coordinate(int value, int flags) {
        // Example: x = -5 with flag 1 gives (0x1FFB) | 0x2000 | 0x8000 = 0xBFFB; the range
        // -8192..8191 checked in anim keeps the value within the 13 low bits plus the sign.
        return (value & 0x1FFF) | (flags << 13) | (value < 0 ? 0x8000 : 0);
    }

    /**
     * A first pass collects each "weights" line together with the "values" lines after it; a
     * second pass encodes group by group, so all errors point at the line concerned.
     */
    static void layer(Line header, List<Line> body, DataOutputStream out, List<Ref> refs) throws IOException {
        List<Line> weightLines = new ArrayList<>();
        List<List<Line>> valueLines = new ArrayList<>();
        for (Line line : body) {
            String[] words = line.words();
            if (words[0].equals("weights")) {
                weightLines.add(line);
                valueLines.add(new ArrayList<>());
            } else if (!words[0].equals("values")) {
                throw line.fail("expected \"weights\" or \"values\"");
            } else if (weightLines.isEmpty()) {
                throw line.fail("\"values\" before the first \"weights\" line");
            } else {
                valueLines.get(valueLines.size() - 1).add(line);
            }
        }
        out.writeShort(weightLines.size());
        for (int g = 0; g < weightLines.size(); g++) {
            Line weightLine = weightLines.get(g);
            String[] weights = weightLine.words();
            if (weights.length - 1 > 255) {
                throw weightLine.fail("more than 255 weights");
            }
            out.writeByte(weights.length - 1);
            // Example: "weights 2 3" needs 2 × 3 = 6 values across one or more values lines; a
            // "weights" line with no numbers needs exactly one value.
            long needed = 1;
            for (int i = 1; i < weights.length; i++) {
                int weight = number(weightLine, weights[i], 1, 32767);
                out.writeShort(weight);
                needed *= weight;
            }
            List<String[]> values = new ArrayList<>();
            List<Line> owners = new ArrayList<>();
            for (Line line : valueLines.get(g)) {
                String[] words = line.words();
                for (int i = 1; i < words.length; i++) {
                    // The -1 limit keeps empty pieces, so "5:" splits into two parts and fails as
                    // "not a number", while "5" fails the two-part check.
                    values.add(words[i].split(":", -1));
                    owners.add(line);
                }
            }
            if (values.size() != needed) {
                throw weightLine.fail("this group needs " + needed + " values (the product of its weights), not " + values.size());
            }
            out.writeShort(values.size());
            for (int i = 0; i < values.size(); i++) {
                String[] value = values.get(i);
                Line line = owners.get(i);
                if (value.length != 2) {
                    throw line.fail("a value is \"<animId>:<group>\", not \"" + String.join(":", value) + "\"");
                }
                // Both halves are limited to 0..16383, the two-byte range of compactShort.
                int anim = number(line, value[0], 0, 16383);
                compactShort(anim, out);
                compactShort(number(line, value[1], 0, 16383), out);
                // Only the anim half is a reference; the group number is not checked against the
                // anim's groups.
                refs.add(new Ref(anim, new int[] {1, 3}, line));
            }
        }
    }

    // ByteUtils.readCompactShort: 0..127 in one byte, 0..16383 in two with bit 6 clear, -16384..-1 with it set
    static void compactShort(int value, DataOutputStream out) throws IOException {
        // Example: 100 is the single byte 0x64, and 300 (0x12C) becomes 0x81 0x2C; for 128..16383
        // the high byte is at most 0x3F, so bit 7 is set and bit 6 stays clear.
        if (value >= 0 && value < 128) {
            out.writeByte(value);
        } else if (value >= 0) {
            out.writeByte(0x80 | (value >> 8));
            out.writeByte(value);
        } else {
            out.writeShort(value);
        }
    }

    /**
     * Keyword lines may come in any order except that "size" must precede each "layer"; a "layer"
     * line consumes the next height lines as rows without looking at their keywords.
     */
    static void map(Line header, List<Line> body, DataOutputStream out, List<Ref> refs) throws IOException {
        Line tileset = null;
        int width = -1;
        int height = -1;
        List<Integer> extra = new ArrayList<>();
        List<Line> deps = new ArrayList<>();
        List<List<Line>> layers = new ArrayList<>();
        int i = 0;
        while (i < body.size()) {
            Line line = body.get(i++);
            String[] words = line.words();
            switch (words[0]) {
                case "tileset" -> {
                    if (words.length != 2) {
                        throw line.fail("expected \"tileset <id>\"");
                    }
                    // A repeated tileset line replaces the earlier one; extra and deps lines
                    // accumulate instead.
                    tileset = line;
                }
                case "size" -> {
                    if (words.length != 3) {
                        throw line.fail("expected \"size <width> <height>\"");
                    }
                    width = number(line, words[1], 0, 255);
                    height = number(line, words[2], 0, 255);
                }
                case "extra" -> {
                    for (int w = 1; w < words.length; w++) {
                        extra.add(number(line, words[w], 0, 255));
                    }
                }
                case "deps" -> deps.add(line);
                case "layer" -> {
                    if (height < 0) {
                        throw line.fail("\"size\" must come before the first layer");
                    }
                    if (i + height > body.size()) {
                        throw line.fail("a layer needs " + height + " rows");
                    }
                    // Each layer keeps its own subList of rows, parsed only after the whole body
                    // is read; a height of 0 takes no rows.
                    layers.add(body.subList(i, i + height));
                    i += height;
                }
                default -> throw line.fail("expected tileset, size, extra, layer or deps");
            }
        }
        // Checked after the loop, so a missing line is reported at the entry header.
        if (tileset == null || width < 0) {
            throw header.fail("a map needs a \"tileset\" and a \"size\" line");
        }
        if (extra.size() > 255 || layers.size() > 255) {
            throw header.fail("more than 255 extra bytes or layers");
        }
        // Parsed here rather than in the loop so a bad id reports the tileset line; -1 is written
        // as 0xFFFF and adds no reference.
        int tilesetId = number(tileset, tileset.words()[1], -1, 32767);
        out.writeShort(tilesetId);
        if (tilesetId >= 0) {
            refs.add(new Ref(tilesetId, null, tileset));
        }
        out.writeByte(width);
        out.writeByte(height);
        out.writeByte(extra.size());
        for (int b : extra) {
            out.writeByte(b);
        }
        out.writeByte(layers.size());
        for (List<Line> rows : layers) {
            String[][] cells = new String[height][];
            for (int r = 0; r < height; r++) {
                cells[r] = rows.get(r).words();
                // Every row line has at least one word, so width 0 only works with height 0.
                if (cells[r].length != width) {
                    throw rows.get(r).fail("a row needs " + width + " cells, not " + cells[r].length);
                }
            }
            // Cells are written column-major like grid, but each cell has a variable length, a
            // code byte and then its params.
            for (int col = 0; col < width; col++) {
                for (int r = 0; r < height; r++) {
                    cell(rows.get(r), cells[r][col], out);
                }
            }
        }
        ids(header, deps, out, refs);
    }

    /**
     * Example: "0:12" writes the byte 0 and the short 12 (00 0C); "." writes only the byte 127.
     */
    static void cell(Line line, String cell, DataOutputStream out) throws IOException {
        if (cell.equals(".")) {
            out.writeByte(127);
            return;
        }
        String[] parts = cell.split(":", -1);
        // The allowed codes are the indexes of PROTOTYPE_PARAMS, so they stay apart from the
        // empty-cell byte 127 while that array has fewer than 127 entries.
        int code = number(line, parts[0], 0, PROTOTYPE_PARAMS.length - 1);
        if (parts.length - 1 != PROTOTYPE_PARAMS[code]) {
            throw line.fail("cell code " + code + " takes " + PROTOTYPE_PARAMS[code] + " params: " + cell);
        }
        out.writeByte(code);
        for (int p = 1; p < parts.length; p++) {
            out.writeShort(number(line, parts[p], -32768, 32767));
        }
    }

    /**
     * Argument counts are used only when writing, so condargs and opargs lines may come anywhere,
     * even after the tables; a repeated one replaces the earlier counts.
     */
    static void script(Line header, List<Line> body, DataOutputStream out, List<Ref> refs) throws IOException {
        int[] condArgs = null;
        int[] opArgs = null;
        List<Line> deps = new ArrayList<>();
        List<List<Line>> conds = new ArrayList<>();
        List<List<Line>> ops = new ArrayList<>();
        for (Line line : body) {
            String[] words = line.words();
            switch (words[0]) {
                // words[0] selects the kind of line, so an if or do row joins the most recent
                // "table".
                case "condargs" -> condArgs = argCounts(line);
                case "opargs" -> opArgs = argCounts(line);
                case "deps" -> deps.add(line);
                case "table" -> {
                    if (words.length != 1) {
                        throw line.fail("\"table\" takes nothing");
                    }
                    conds.add(new ArrayList<>());
                    ops.add(new ArrayList<>());
                }
                case "if", "do" -> {
                    if (conds.isEmpty()) {
                        throw line.fail("\"" + words[0] + "\" before the first \"table\" line");
                    }
                    (words[0].equals("if") ? conds : ops).get(conds.size() - 1).add(line);
                }
                default -> throw line.fail("expected condargs, opargs, table, if, do or deps");
            }
        }
        if (condArgs == null || opArgs == null) {
            throw header.fail("a script needs a \"condargs\" and an \"opargs\" line");
        }
        if (conds.size() > 255) {
            throw header.fail("more than 255 tables");
        }
        writeBytes(condArgs, out);
        writeBytes(opArgs, out);
        out.writeByte(conds.size());
        // Each table writes its condition rows first and its opcode rows second, in their file
        // order.
        for (int t = 0; t < conds.size(); t++) {
            out.writeByte(0);
            records(conds.get(t), condArgs, out);
            records(ops.get(t), opArgs, out);
        }
        ids(header, deps, out, refs);
    }

    /**
     * Example: "condargs 2 0" gives {2, 0}: condition type 0 takes two args, type 1 none; a bare
     * "condargs" gives an empty array, after which any if row fails the type range check.
     */
    static int[] argCounts(Line line) {
        String[] words = line.words();
        if (words.length - 1 > 255) {
            throw line.fail("more than 255 argument counts");
        }
        int[] counts = new int[words.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = number(line, words[i + 1], 0, 127);
        }
        return counts;
    }

    /**
     * One count byte, then one byte per value; argCounts keeps both within 0..255.
     */
    static void writeBytes(int[] values, DataOutputStream out) throws IOException {
        out.writeByte(values.length);
        for (int v : values) {
            out.writeByte(v);
        }
    }

    /**
     * Example: with condargs {2, 0}, "if 0 5 -3" writes the byte 0 and the shorts 5 and -3 (FF
     * FD).
     */
    static void records(List<Line> rows, int[] argCounts, DataOutputStream out) throws IOException {
        if (rows.size() > 255) {
            throw rows.get(255).fail("more than 255 rows of this kind in a table");
        }
        out.writeByte(rows.size());
        for (Line row : rows) {
            String[] words = row.words();
            // words[0] is the "if" or "do" keyword, so at least a type must follow it.
            if (words.length < 2) {
                throw row.fail("expected \"" + words[0] + " <type> <arg>...\"");
            }
            // The type must index argCounts, so with an empty array the range 0..-1 rejects every
            // row.
            int type = number(row, words[1], 0, argCounts.length - 1);
            if (words.length - 2 != argCounts[type]) {
                throw row.fail("type " + type + " takes " + argCounts[type] + " args, not " + (words.length - 2));
            }
            out.writeByte(type);
            for (int i = 2; i < words.length; i++) {
                out.writeShort(number(row, words[i], -32768, 32767));
            }
        }
    }

    // the u8 count and s16 ids that MapLayerLoader and AnimationSet pass to the engine as dependencies
    static void ids(Line header, List<Line> lines, DataOutputStream out, List<Ref> refs) throws IOException {
        // Ids of all deps lines are concatenated in file order; each becomes a Ref of any type, so
        // it must exist in the pack. No deps lines writes the single byte 0.
        List<Integer> ids = new ArrayList<>();
        for (Line line : lines) {
            String[] words = line.words();
            for (int i = 1; i < words.length; i++) {
                int id = number(line, words[i], 0, 32767);
                ids.add(id);
                refs.add(new Ref(id, null, line));
            }
        }
        // Checked after all lines are gathered, since the limit applies to the total across lines.
        if (ids.size() > 255) {
            throw header.fail("more than 255 deps");
        }
        out.writeByte(ids.size());
        for (int id : ids) {
            out.writeShort(id);
        }
    }

    // ---------------------------------------------------------------- plain resources

    static void buildLang(Path file) throws IOException {
        // Built into one blob written as "lang": a count byte and the codes as writeUTF strings,
        // then each following line as a key and a value string in file order.
        List<Line> lines = readLines(file);
        if (lines.isEmpty() || !lines.get(0).words()[0].equals("codes")) {
            throw new Fail(file.getFileName() + ": the first line must be \"codes <code>...\"");
        }
        Line codes = lines.get(0);
        String[] words = codes.words();
        // words[0] is "codes", so 2 to 128 words means 1 to 127 codes, which fits the count byte.
        if (words.length < 2 || words.length > 128) {
            throw codes.fail("1 to 127 language codes needed");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(words.length - 1);
        for (int i = 1; i < words.length; i++) {
            utf(codes, words[i], out);
        }
        for (Line line : lines.subList(1, lines.size())) {
            // Limit 2 keeps any spaces inside the value; readLines already stripped the line ends.
            String[] keyValue = line.text().split("\\s+", 2);
            if (!keyValue[0].equals("portalURL") && !keyValue[0].equals("communityURL")) {
                throw line.fail("only portalURL and communityURL lines may follow the codes");
            }
            // A key with no text after it splits into one piece and fails here; keys may repeat
            // and none is required.
            if (keyValue.length != 2) {
                throw line.fail(keyValue[0] + " needs a value");
            }
            utf(line, keyValue[0], out);
            utf(line, keyValue[1], out);
        }
        write("lang", bytes.toByteArray(), codes);
    }

    /**
     * Each line gives one PNG file at its own path; the path must end in .png and write checks
     * that it stays below outDir.
     */
    static void buildImages(Path file) throws IOException {
        for (Line line : readLines(file)) {
            String[] words = line.words();
            if (words.length != 4 || !words[0].endsWith(".png")) {
                throw line.fail("expected \"<path>.png <width> <height> #rrggbb\"");
            }
            // The last three words are rebuilt into a Line with the same file and number, so
            // errors from png point at this line.
            write(words[0], png(new Line(line.file(), line.number(), words[1] + " " + words[2] + " " + words[3])), line);
        }
    }

    /**
     * Each line gives one MIDI file: a fixed tempo and program change, then one quarter note per
     * number, each starting when the previous one stops.
     */
    static void buildMusic(Path file) throws IOException {
        for (Line line : readLines(file)) {
            String[] words = line.words();
            if (words.length < 2 || !words[0].endsWith(".mid")) {
                throw line.fail("expected \"<path>.mid <note>...\"");
            }
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // 0x07A120 is 500000 microseconds per quarter note, which is 120 beats per minute.
            track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 120 bpm
            track.write(new byte[] {0, (byte) 0xC0, 0});                                 // program 0, channel 0
            for (int i = 1; i < words.length; i++) {
                int note = number(line, words[i], 0, 127);
                // The note-on has delta 0, so it starts right after the previous note-off.
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});              // note on
                // Delta times are variable-length: 0x83 0x60 is (3 << 7) + 0x60 = 384 + 96 = 480
                // ticks, one quarter note at 480 ticks per quarter.
                track.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0}); // 480 ticks later, note off
            }
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                          // end of track
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);   // format 0
            out.writeShort(1);   // one track
            out.writeShort(480); // ticks per quarter note
            out.writeBytes("MTrk");
            // The track is built first so its exact byte count can go into the MTrk length field.
            out.writeInt(track.size());
            track.writeTo(out);
            write(words[0], bytes.toByteArray(), line);
        }
    }

    // ---------------------------------------------------------------- values

    static Line single(Line header, List<Line> body) {
        // Used for image and rawimage bodies; the error is reported at the header since the body
        // may be empty.
        if (body.size() != 1) {
            throw header.fail("this entry takes exactly one line");
        }
        return body.get(0);
    }

    // "<width> <height> #rrggbb" -> PNG bytes
    static byte[] png(Line line) throws IOException {
        // Example: "16 8 #ff0000" gives a 16 × 8 image with every pixel red.
        String[] words = line.words();
        if (words.length != 3 || !words[2].matches("#[0-9a-fA-F]{6}")) {
            throw line.fail("expected \"<width> <height> #rrggbb\"");
        }
        int width = number(line, words[0], 1, 4096);
        int height = number(line, words[1], 1, 4096);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The regex above already checked six hex digits, so parseInt cannot fail and the value
        // fits 24 bits.
        int rgb = Integer.parseInt(words[2].substring(1), 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * limit caps both the number of rows and the length of a row, and the first row fixes the
     * width for the others; an empty list gives zero rows.
     */
    static int[][] numberRows(Line header, List<Line> lines, int min, int max, int limit) {
        if (lines.size() > limit) {
            throw header.fail("more than " + limit + " rows");
        }
        int[][] rows = new int[lines.size()][];
        for (int r = 0; r < rows.length; r++) {
            Line line = lines.get(r);
            String[] words = line.words();
            if (words.length > limit) {
                throw line.fail("more than " + limit + " numbers in a row");
            }
            if (r > 0 && words.length != rows[0].length) {
                throw line.fail("a row needs " + rows[0].length + " numbers, not " + words.length);
            }
            rows[r] = new int[words.length];
            for (int c = 0; c < words.length; c++) {
                rows[r][c] = number(line, words[c], min, max);
            }
        }
        return rows;
    }

    /**
     * Parsing as long turns values beyond the int range into a range error instead of an overflow;
     * Long.parseLong also accepts a leading "+".
     */
    static int number(Line line, String text, int min, int max) {
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw line.fail("not a number: \"" + text + "\"");
        }
        if (value < min || value > max) {
            throw line.fail(text + " is out of range " + min + ".." + max);
        }
        // The range check has already bounded the value by int limits, so the cast keeps it
        // unchanged.
        return (int) value;
    }

    /**
     * Each backslash consumes the next character: "a\eb" becomes "ab", and a line "\e" becomes the
     * empty string.
     */
    static String unescape(Line line) {
        StringBuilder text = new StringBuilder();
        String s = line.text();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            if (++i == s.length()) {
                throw line.fail("a \\ at the end of the line");
            }
            switch (s.charAt(i)) {
                case 'n' -> text.append('\n');
                case 's' -> text.append(' ');
                case '#' -> text.append('#');
                case '@' -> text.append('@');
                case '\\' -> text.append('\\');
                case 'e' -> {
                }
                default -> throw line.fail("unknown escape \\" + s.charAt(i));
            }
        }
        return text.toString();
    }

    /**
     * writeUTF prefixes a 16-bit length of the modified UTF-8 bytes, so the limit is 65535 bytes,
     * not characters; a non-ASCII character takes two or three of them.
     */
    static void utf(Line line, String text, DataOutputStream out) throws IOException {
        try {
            out.writeUTF(text);
        } catch (UTFDataFormatException e) {
            throw line.fail("string too long for writeUTF (65535 bytes)");
        }
    }
}
