import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

// Writes the resources ResourceLoader reads into the class folder, run by the build:
//   java Resources.java <class folder> <strings text> <word list>
// r0: the offsets of resources 0..54 and the end, then the resources: blank images (0-14),
//     silent MIDI sounds (15-54) and, as resource 23, the word list: A-Z words of 2 to 7 letters.
// l0: 7 bytes, the language's name, the offsets of strings 0..133, then the strings.
public class Resources {
    private static final int RESOURCES = 55;
    private static final int WORDS = 23;
    private static final int STRINGS = 134;

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", image);
        byte[] sound = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xff, 0x2f, 0};
        byte[][] resources = new byte[RESOURCES][];
        for (int n = 0; n < RESOURCES; n++) {
            resources[n] = n < 15 ? image.toByteArray() : sound;
        }

        resources[WORDS] = words(args[2]);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "r0")))) {
            int offset = (RESOURCES + 1) * 4;
            for (int n = 0; n < RESOURCES; n++) {
                out.writeInt(offset);
                offset += resources[n].length;
            }

            out.writeInt(offset);
            for (int n = 0; n < RESOURCES; n++) {
                out.write(resources[n]);
            }
        }

        strings(args[1], new File(folder, "l0"));
    }

    private static byte[] words(String file) throws IOException {
        TreeSet<String> words = new TreeSet<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.matches("[a-z]{2,7}")) {
                words.add(line.toUpperCase());
            }
        }

        StringBuilder list = new StringBuilder();
        for (String word : words) {
            list.append(word).append('\n');
        }

        return list.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // The strings text: one "index<tab>text" a line, "\n" in a text for a line break.
    private static void strings(String file, File target) throws IOException {
        String[] strings = new String[STRINGS];
        java.util.Arrays.fill(strings, "");
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1).replace("\\n", "\n");
            }
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        int[] offsets = new int[STRINGS];
        String name = "English";
        int start = 7 + 2 + name.length() + STRINGS * 4;
        for (int n = 0; n < STRINGS; n++) {
            offsets[n] = start + bodyOut.size();
            bodyOut.writeUTF(strings[n]);
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(target))) {
            out.write(new byte[7]);
            out.writeUTF(name);
            for (int n = 0; n < STRINGS; n++) {
                out.writeInt(offsets[n]);
            }

            body.writeTo(out);
        }
    }
}
