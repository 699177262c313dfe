// Stand-in server for the Paper API (no registry serves Paper): the console that starts the server and reads lines.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Starts the server in {@code run/} (or the folder given as argument) with the plug-in enabled, then
 * ticks 20 times a second and reads lines from standard input until {@code stop} or its end:
 * <pre>
 * join NAME | quit NAME | op NAME
 * NAME /command args        (a player types a command)
 * /command args             (the console does)
 * click NAME SLOT [right|shift]
 * answer NAME BUTTON [KEY=true|false ...]   (presses a button of the dialog NAME sees)
 * spawn TYPE [x y z]        (prints the new entity's id)
 * attack NAME ENTITY-ID
 * tick N | stop
 * </pre>
 */
public final class Console {

    private static final String END = "\u0000end";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler toStdout = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        toStdout.setFormatter(new SimpleFormatter());
        root.addHandler(toStdout);

        StandInServer server = StandInServer.start(new File(args.length > 0 ? args[0] : "run"), System.out);
        if (!server.plugin().isEnabled() || server.isShutdownRequested()) {
            System.out.println("The plug-in did not start; the server stops.");
            server.stop();
            System.exit(1);
        }
        long bound = server.commands().values().stream().filter(c -> c.getExecutor() != null).count();
        System.out.println(server.plugin() + " enabled; " + bound + "/" + server.commands().size()
                + " commands bound. Type: join NAME, NAME /command, /command, click NAME SLOT [right|shift], answer NAME BUTTON [KEY=true|false],"
                + " spawn TYPE [x y z], attack NAME ID, tick N, stop");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("Input failed: " + e);
            }
            lines.add(END);
        }, "Console input");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick(1);
                nextTick += 50_000_000L;
                continue;
            }
            if (line.equals(END) || line.trim().equals("stop")) break;
            try {
                handle(server, line.trim());
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
            System.out.flush();
        }
        server.stop();
        System.out.println("Stopped.");
        System.out.flush();
        System.exit(server.isShutdownRequested() ? 1 : 0);
    }

    private static void handle(StandInServer server, String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            server.command(server.getConsoleSender(), line);
            return;
        }
        if (w.length >= 2 && w[1].startsWith("/")) {
            server.command(player(server, w[0]), line.substring(line.indexOf('/')));
            return;
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(server, w[1]));
            case "op" -> StandInServer.<PlayerState>state(player(server, w[1])).setOp(true);
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "click" -> {
                ClickType click = w.length < 4 ? ClickType.LEFT
                        : w[3].equalsIgnoreCase("right") ? ClickType.RIGHT
                        : w[3].equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
                PlayerState state = StandInServer.state(player(server, w[1]));
                boolean cancelled = state.click(Integer.parseInt(w[2]), click).isCancelled();
                server.echo("[" + state.name + " clicked slot " + w[2] + (cancelled ? " (cancelled)" : "") + "]");
            }
            case "answer" -> {
                java.util.Map<String, Boolean> values = new java.util.HashMap<>();
                for (int i = 3; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    values.put(kv[0], kv.length > 1 && Boolean.parseBoolean(kv[1]));
                }
                PlayerState state = StandInServer.state(player(server, w[1]));
                if (!state.answerDialog(w[2], values)) System.out.println("? " + w[1] + " sees no dialog with a button " + w[2]);
            }
            case "spawn" -> {
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                double x = w.length > 4 ? Double.parseDouble(w[2]) : 3.5;
                double y = w.length > 4 ? Double.parseDouble(w[3]) : WorldState.GROUND + 1;
                double z = w.length > 4 ? Double.parseDouble(w[4]) : 0.5;
                Entity entity = server.spawn(type, x, y, z);
                server.echo("Spawned " + type + " #" + StandInServer.idOf(entity) + " at " + x + " " + y + " " + z);
            }
            case "attack" -> {
                Player attacker = player(server, w[1]);
                Entity target = server.entityById(Integer.parseInt(w[2]));
                if (!(target instanceof LivingEntity living)) throw new IllegalArgumentException("no living entity #" + w[2]);
                double before = living.getHealth();
                boolean landed = server.attack(attacker, target);
                server.echo(attacker.getName() + " attacks " + target.getName() + " #" + w[2]
                        + (landed ? ": health " + round(before) + " -> " + round(living.getHealth()) : ": no damage"));
            }
            default -> System.out.println("? unknown line: " + line);
        }
    }

    private static String round(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static Player player(StandInServer server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }
}
