package javelin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Runs a command of the start as the tests do, keeping its exit code.
 */
public class StartRun
{
    public static int exit;

    /** Runs the command and gives what it printed, lines ending in "\n". */
    public static String run(String... args) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, the same encoding the bytes are decoded with
        // below.
        exit = Javelin.run(args, new PrintStream(bytes, true, "UTF-8"));
        // Line separators are made "\n", so the expected strings hold on every platform.
        return bytes.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }
}
