package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * For the plug-ins' tests: the stand-in server in a folder of its own with the plug-in of the
 * module under test loaded from target/classes, driven by console lines.
 */
public class Session implements AutoCloseable {
    public final Path data;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;

    /** Starts the server, with plugins/GUISeller/config.yml written first unless config is null. */
    public Session(File folder, boolean economy, String config) throws IOException, ReflectiveOperationException {
        this.data = folder.toPath().resolve("plugins/GUISeller");
        if (config != null) {
            Files.createDirectories(this.data);
            Files.writeString(this.data.resolve("config.yml"), config);
        }
        this.server = new StandInServer(folder, new PrintStream(this.output, true, StandardCharsets.UTF_8), economy);
        this.server.load(new File("target/classes"));
    }

    /** The bundled config.yml with the update check off and the given from/to replacements. */
    public static String config(String... replacements) throws IOException {
        String config = Files.readString(Path.of("target/classes/config.yml")).replace("updateCheck: true", "updateCheck: false");
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        return config;
    }

    /** Everything printed so far. */
    public String output() {
        return this.output.toString(StandardCharsets.UTF_8);
    }

    /** Types the lines into the console and returns what they printed. */
    public String type(String... lines) {
        int mark = this.output.size();
        for (String line : lines) {
            this.server.line(line);
        }
        byte[] all = this.output.toByteArray();
        return new String(Arrays.copyOfRange(all, mark, all.length), StandardCharsets.UTF_8);
    }

    /** Everything printed, once it matches the pattern or five seconds have passed. */
    public String await(String pattern) throws InterruptedException {
        for (int i = 0; i < 200 && !this.output().matches("(?s)" + pattern); i++) {
            Thread.sleep(25);
        }
        return this.output();
    }

    @Override
    public void close() {
        this.server.stop();
    }
}
