// Stand-in for the host program's IO helpers; no registry serves the host.
package util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

public class IOUtilities {

    /** Copies the stream into the file and closes it; says whether that worked. */
    public static boolean saveStream(InputStream in, File file) {
        try (InputStream input = in) {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** XORs each char with a stream seeded by seed and writes it as four hex digits. */
    public static String xorEncode(String text, long seed) {
        Random random = new Random(seed);
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append(String.format("%04x", (c ^ random.nextInt()) & 0xffff));
        }
        return result.toString();
    }

    /** The inverse of xorEncode. */
    public static String xorDecode(String text, long seed) {
        Random random = new Random(seed);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i + 4 <= text.length(); i += 4) {
            result.append((char) (Integer.parseInt(text.substring(i, i + 4), 16) ^ random.nextInt()));
        }
        return result.toString();
    }
}
