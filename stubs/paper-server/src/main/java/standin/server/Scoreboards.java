// Stand-in for the Paper server: scoreboards (objectives with their scores and display slot, teams with their
// entries) and boss bars (title, colour, progress and the players who see them).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Every board here is plain data and nothing is drawn for any player; the main board is the one
 * each new player starts with.
 */
final class Scoreboards implements ScoreboardManager {
    private final Scoreboard main = new Board().bind(List.of(Scoreboard.class));

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board().bind(List.of(Scoreboard.class));
    }

    /** The lines of the board's sidebar, highest score first, colours stripped (empty when none is shown). */
    static List<String> sidebar(Scoreboard scoreboard) {
        Board board = (Board) Backed.of(scoreboard);
        for (Objective objective : board.objectives.values()) {
            if (objective.getDisplaySlot() == DisplaySlot.SIDEBAR) {
                Map<String, Integer> scores = new LinkedHashMap<>();
                ((Goal) Backed.of(objective)).scores.forEach((entry, score) -> scores.put(entry,
                        (Integer) Backed.cast(Backed.of(score).props.getOrDefault("Score", 0), int.class)));
                List<String> lines = new ArrayList<>();
                scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .forEach(e -> lines.add(org.bukkit.ChatColor.stripColor(board.display(e.getKey()))));
                return lines;
            }
        }
        return List.of();
    }

    static final class Board extends Backed {
        final Map<String, Objective> objectives = new ConcurrentHashMap<>();
        final Map<String, Team> teams = new ConcurrentHashMap<>();

        /**
         * The criteria argument is not kept with the objective, unlike Bukkit, where the objective
         * reports the criteria it was made with.
         */
        public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            }
            Goal goal = new Goal(this, name);
            goal.props.put("DisplayName", displayName);
            Objective objective = goal.bind(List.of(Objective.class));
            objectives.put(name, objective);
            return objective;
        }

        public Objective getObjective(String name) {
            return objectives.get(name);
        }

        public Team registerNewTeam(String name) {
            if (teams.containsKey(name)) {
                throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            }
            Team team = new Side(this, name).bind(List.of(Team.class));
            teams.put(name, team);
            return team;
        }

        public Team getTeam(String name) {
            return teams.get(name);
        }

        public void resetScores(String entry) {
            objectives.values().forEach(o -> ((Goal) Backed.of(o)).scores.remove(entry));
        }

        /** An entry as shown: with the prefix of its team. */
        String display(String entry) {
            for (Team team : teams.values()) {
                Side side = (Side) Backed.of(team);
                if (side.entries.contains(entry)) {
                    return side.props.getOrDefault("Prefix", "") + entry + side.props.getOrDefault("Suffix", "");
                }
            }
            return entry;
        }
    }

    static final class Goal extends Backed {
        final Board board;
        final String name;
        final Map<String, Score> scores = new ConcurrentHashMap<>();

        Goal(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Score getScore(String entry) {
            // Asking for a score enters it in the map at once, so the sidebar lists it with 0
            // before any setScore; in Bukkit a score that was never set is not shown.
            return scores.computeIfAbsent(entry, e -> new Backed() { }.bind(List.of(Score.class)));
        }

        public void unregister() {
            board.objectives.remove(name);
        }
    }

    static final class Side extends Backed {
        final Board board;
        final String name;
        final Set<String> entries = ConcurrentHashMap.newKeySet();

        Side(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void addEntry(String entry) {
            board.teams.values().forEach(t -> ((Side) Backed.of(t)).entries.remove(entry));
            entries.add(entry);
        }

        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        public void unregister() {
            board.teams.remove(name);
        }
    }

    /** A boss bar; its title, colour, style and progress are kept as set. */
    static final class Bar extends Backed {
        private final List<Player> players = new ArrayList<>();

        static BossBar create(String title, BarColor color, BarStyle style) {
            Bar bar = new Bar();
            bar.props.put("Title", title);
            bar.props.put("Color", color);
            bar.props.put("Style", style);
            bar.props.put("Progress", 1.0);
            return bar.bind(List.of(BossBar.class));
        }

        public void setProgress(double progress) {
            if (progress < 0 || progress > 1) {
                throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
            }
            props.put("Progress", progress);
        }

        public synchronized void addPlayer(Player player) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }

        public synchronized void removePlayer(Player player) {
            players.remove(player);
        }

        public synchronized void removeAll() {
            players.clear();
        }

        public synchronized List<Player> getPlayers() {
            return new ArrayList<>(players);
        }
    }
}
