package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** OCR for the server stand-ins: hands an image to Debian's tesseract and returns its text. */
public class Tesseract {
    private static final Map<String, String> LANGUAGES = new HashMap<String, String>();

    static {
        String[][] names = {{"English", "eng"}, {"German", "deu"}, {"French", "fra"}, {"Spanish", "spa"},
                {"Italian", "ita"}, {"Russian", "rus"}, {"Portuguese", "por"},
                {"ChineseSimplified", "chi_sim"}, {"ChineseTraditional", "chi_tra"}};
        for (String[] name : names)
            LANGUAGES.put(name[0], name[1]);
    }

    /** languages: the app's names joined by ","; those tesseract has no data for are left out. */
    public static String recognize(byte[] image, String languages) throws Exception {
        StringBuilder langs = new StringBuilder();
        String installed = run(null, "tesseract", "--list-langs");
        for (String name : languages.split(",")) {
            String code = LANGUAGES.get(name.trim());
            if (code != null && installed.contains(code) && langs.indexOf(code) < 0)
                langs.append(langs.length() > 0 ? "+" : "").append(code);
        }
        File file = File.createTempFile("card", ".img");
        try {
            Files.write(file.toPath(), image);
            return run(null, "tesseract", file.getPath(), "stdout", "-l", langs.length() > 0 ? langs.toString() : "eng").trim();
        } finally {
            file.delete();
        }
    }

    private static String run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(false).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0)
            throw new RuntimeException(command[0] + " failed: " + new String(process.getErrorStream().readAllBytes()));
        return new String(out, StandardCharsets.UTF_8);
    }
}
