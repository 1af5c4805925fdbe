package ks.cm.antivirus.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

    /**
     * Writes the text to the file as UTF-8, creating its folder; append adds to the end.
     */
    public static void writeToFile(String content, String path, boolean append) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
        try {
            writer.write(content == null ? "" : content);
        } finally {
            writer.close();
        }
    }
}
