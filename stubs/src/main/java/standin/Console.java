/* Stand-in for the Paper server's console: a user plays the players by typing lines. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Arguments: the plugin jar (or classes folder) and the server folder. Each input line is one
 * line of StandInServer.run; the end of input disables the plugin.
 */
public final class Console {
    private Console() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("Usage: Console <plugin jar> <server folder>"); System.exit(2); }
        StandInServer server = new StandInServer(Path.of(args[1]), System.out);
        server.load(Path.of(args[0]));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            server.run(line);
        }
        server.disable();
    }
}
