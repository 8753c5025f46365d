// Stand-in for the Paper server: the command line. `java -jar paper-server.jar <plugin.jar>` runs the server in the
// current directory at 20 ticks a second and reads console lines from standard input:
//   join <name> | quit <name> | as <name> <command> | move <name> <x> <y> <z> | stop | any other line: a console command
// The end of standard input stops the server as `stop` does.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A daemon thread feeds standard-input lines into a queue, which adds a final stop when input
 * ends. Each 50 ms tick, main hands every queued line to run, and stops the server and exits when
 * run returns false. It then advances the server one tick. A late tick resets the schedule instead
 * of catching up, and a line whose word count does not fit its keyword prints the usage.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-server.jar <plugin.jar>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), Path.of(args[0]), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("[console] " + e);
            }
            lines.add("stop");
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[console] Done. Type join <name>, quit <name>, as <name> <command>, "
                + "move <name> <x> <y> <z>, stop, or a console command.");
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!run(server, line.trim())) {
                    server.stop();
                    System.out.println("[console] Stopped.");
                    System.exit(0);
                }
            }
            server.tick(1);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Runs one console line; false for stop. */
    static boolean run(StandInServer server, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> {
                return true;
            }
            case "stop" -> {
                return false;
            }
            case "join" -> {
                if (words.length == 2) {
                    server.join(words[1]);
                    return true;
                }
            }
            case "quit" -> {
                if (words.length == 2) {
                    if (!server.quit(words[1])) {
                        System.out.println("[console] No player " + words[1] + " is online.");
                    }
                    return true;
                }
            }
            case "as" -> {
                if (words.length >= 3) {
                    Player player = server.player(words[1]);
                    if (player == null) {
                        System.out.println("[console] No player " + words[1] + " is online.");
                    } else {
                        server.dispatch(player, line.substring(line.indexOf(words[2], line.indexOf(words[1]) + words[1].length())));
                    }
                    return true;
                }
            }
            case "move" -> {
                if (words.length == 5) {
                    Player player = server.player(words[1]);
                    if (player == null) {
                        System.out.println("[console] No player " + words[1] + " is online.");
                        return true;
                    }
                    Location from = player.getLocation();
                    try {
                        server.move(player, new Location(from.getWorld(), Double.parseDouble(words[2]),
                                Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch()));
                    } catch (NumberFormatException e) {
                        System.out.println("[console] move <name> <x> <y> <z>: " + e.getMessage());
                    }
                    return true;
                }
            }
            default -> {
                server.dispatch(server.console(), line);
                return true;
            }
        }
        System.out.println("[console] Usage: join <name> | quit <name> | as <name> <command> | move <name> <x> <y> <z> | stop");
        return true;
    }
}
