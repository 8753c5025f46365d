/*
 * Builds and starts a Windows batch script that applies an already-staged update once the running
 * Java process has exited. validatePlan and relative reject any path that cannot be written as a
 * plain backslash-separated name inside the server root. generate turns the change list into an
 * ordered list of Move records, and each one emits both a forward command and a matching reverse
 * command. The script waits for the parent PID to disappear, checks the ready-to-apply marker and
 * the world session locks, and then performs the moves while counting completed steps in step. On
 * any failure it replays reverse commands for exactly those completed steps.
 */
package gg.cyreria.streamgames.updater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WindowsUpdateHelper {
  private WindowsUpdateHelper() {}

  /**
   * Converts a path under root into the form the script uses. For example, root/plugins/a.jar
   * becomes plugins\a.jar. checkSafe runs first, and the result is validated again after the
   * separator swap.
   */
  static String relative(Path root, Path path) throws IOException {
    UpdaterFiles.checkSafe(root, path);
    String value = root.relativize(path).toString().replace('/', '\\');
    validateRelative(value);
    return value;
  }

  /**
   * The character whitelist leaves out quotes, %, &, ^ and other characters that cmd would
   * interpret inside the quoted arguments the script builds. Components that end in a dot or a
   * space are rejected as well.
   */
  static void validateRelative(String value) throws IOException {
    if (value.isEmpty()
        || !value.matches("[A-Za-z0-9 ._+()\\\\-]+")
        || value.startsWith("\\")
        || value.endsWith("\\")) {
      throw new IOException("Unsupported update filename. Rename the file and run update.bat again.");
    }
    // Splitting with limit -1 keeps empty components, so a doubled separator such as a\\b is
    // caught here as an empty part.
    for (String part : value.split("\\\\", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".")
          || part.endsWith(" ")) {
        throw new IOException("Unsupported update filename. Rename the file and run update.bat again.");
      }
    }
  }

  /**
   * Checks every target, old file and world lock path before anything is written, so generate
   * fails before it creates backup folders or content files. For the specially labelled change,
   * any failure is replaced with a rename instruction. That instruction names the first old file,
   * or the target when there are no old files.
   */
  static void validatePlan(Path root, List<StandaloneUpdater.Change> changes, List<Path> worlds)
      throws IOException {
    for (StandaloneUpdater.Change change : changes) {
      try {
        relative(root, change.target);
        for (Path oldFile : change.old) {
          relative(root, oldFile);
        }
      } catch (IOException exception) {
        if (change.label.equals("ServerTap")) {
          String source = change.old.isEmpty() ? change.target.getFileName().toString()
              : change.old.getFirst().getFileName().toString();
          throw new IOException("Rename " + source + " to ServerTap.jar and run update.bat again.");
        }
        throw exception;
      }
    }
    for (Path world : worlds) {
      relative(root, world.resolve("session.lock"));
    }
  }

  /**
   * A directory Move creates its folder on forward and removes it on reverse, and from is unused.
   * File moves go through the script's :move subroutine, and reverse swaps the arguments so that
   * undoing a backup move puts the file back.
   */
  private record Move(String from, String to, boolean directory) {
    String forward() {
      return directory ? "mkdir \"" + to + "\"" : "call :move \"" + from + "\" \"" + to + "\"";
    }

    String reverse() {
      return directory ? "rmdir \"" + to + "\"" : "call :move \"" + to + "\" \"" + from + "\"";
    }
  }

  /**
   * The parent PID goes into both the script and pending.json. The script refuses to apply
   * anything unless ready-to-apply exists when it runs.
   */
  static void launch(Path root, Path stage, Path backup, List<StandaloneUpdater.Change> changes,
      List<Path> worlds, String launcherMessage) throws Exception {
    String script = generate(root, stage, backup, changes, worlds, launcherMessage,
        ProcessHandle.current().pid());
    Files.writeString(stage.resolve("finish-update.cmd"), script, StandardCharsets.US_ASCII);
    Files.writeString(stage.resolve("pending.json"),
        UpdateSupport.json(Map.of("parentPid", ProcessHandle.current().pid())),
        StandardCharsets.UTF_8);
    Files.writeString(stage.resolve("ready-to-apply"), "verified", StandardCharsets.US_ASCII);
    Files.writeString(stage.resolve("helper-running"), "Starting", StandardCharsets.US_ASCII);
    // start opens a separate console window and returns at once, so the 15 second wait only covers
    // opening that window. A timeout here still means nothing was installed, because the script
    // waits for this process to exit before it moves anything.
    Process process = new ProcessBuilder("cmd.exe", "/d", "/c", "start", "\"\"",
        "cmd.exe", "/d", "/c", "finish-update.cmd").directory(stage.toFile())
        .redirectErrorStream(true).start();
    if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0) {
      throw new IOException("Could not open the finishing window. Nothing was installed.");
    }
  }

  static String generate(Path root, Path stage, Path backup, List<StandaloneUpdater.Change> changes,
      List<Path> worlds, String launcherMessage, long parentPid) throws IOException {
    validatePlan(root, changes, worlds);
    String staging = relative(root, stage);
    String backupPath = relative(root, backup);
    List<Move> moves = new ArrayList<>();
    // When paper.jar exists it is always the first move. It goes into the backup if a change
    // replaces it; otherwise it is parked in the stage as paper.guard and restored as the last
    // move. Any process holding it open therefore fails step one before other files are touched.
    Path paper = root.resolve("paper.jar");
    boolean replacePaper = changes.stream().anyMatch(change -> change.target.equals(paper));
    if (Files.exists(paper)) {
      moves.add(new Move("paper.jar", replacePaper ? backupPath + "\\paper.jar"
          : staging + "\\paper.guard", false));
    }
    for (StandaloneUpdater.Change change : changes) {
      for (Path oldFile : change.old) {
        if (oldFile.equals(paper)) {
          continue;
        }
        // Old files are backed up at the same relative path under backup, so root/plugins/x.jar
        // goes to backup\plugins\x.jar. Parent folders are created now because the script's move
        // does not create them.
        Path destination = backup.resolve(root.relativize(oldFile));
        String from = relative(root, oldFile);
        String to = relative(root, destination);
        Files.createDirectories(destination.getParent());
        moves.add(new Move(from, to, false));
      }
      // Inline content is written to a stage file named after the current move count, for example
      // content-3 when three moves exist. Each earlier written file added at least one move, so
      // these names stay distinct. A change with neither a staged file nor content only removes
      // its old files.
      Path source = change.staged;
      if (change.content != null) {
        source = stage.resolve("content-" + moves.size());
        Files.writeString(source, change.content, StandardCharsets.UTF_8);
      }
      if (source != null) {
        String from = relative(root, source);
        String to = relative(root, change.target);
        // This folder check happens at generation time. The mkdir move is undone by rmdir during
        // rollback.
        if (!Files.isDirectory(change.target.getParent())) {
          moves.add(new Move("", relative(root, change.target.getParent()), true));
        }
        moves.add(new Move(from, to, false));
      }
    }
    if (!replacePaper && Files.exists(paper)) {
      moves.add(new Move(staging + "\\paper.guard", "paper.jar", false));
    }
    // The result file and log are kept in backup because the stage folder is deleted at the end.
    String result = backupPath + "\\RESULT.txt";
    String log = backupPath + "\\finish.log";
    StringBuilder script = new StringBuilder()
        .append("@echo off\nsetlocal DisableDelayedExpansion\n")
        .append("title TT Interactive - Finishing update\n")
        .append("cd /d \"%~dp0..\"\nif errorlevel 1 goto rootFailed\n")
        .append("set \"step=0\"\nset \"restoreFailed=0\"\nset \"attempt=0\"\n");
    script.append(">\"").append(staging).append("\\helper-running\" echo Running\n");
    script.append("echo Waiting for the updater to close...\n:waitForUpdater\n");
    // find sets errorlevel 1 when the PID is no longer listed, which means the updater has exited.
    // Each pass pings twice, about one second, so 60 attempts is roughly a minute.
    script.append("tasklist /FI \"PID eq ").append(parentPid).append("\" /NH | find \"")
        .append(parentPid).append("\" >nul\n");
    script.append("if errorlevel 1 goto updaterClosed\nset /a attempt+=1 >nul\n");
    script.append("set \"failure=The updater did not close within 60 seconds.\"\n");
    script.append("if %attempt% GEQ 60 goto rollback\nping -n 2 127.0.0.1 >nul\ngoto waitForUpdater\n:updaterClosed\n");
    // failure is set before each check, so rollback reports the message belonging to whichever
    // step failed.
    script.append("set \"failure=The updater did not authorise this transaction.\"\n");
    script.append("if not exist \"").append(staging).append("\\ready-to-apply\" goto rollback\n");
    script.append("set \"failure=The server is still running. Stop it and run update.bat again.\"\n");
    // ver resets errorlevel to 0 so that the lock checks start clean. type fails on a session.lock
    // that another process holds locked, and that aborts the update before any move.
    script.append("ver >nul\n");
    for (Path world : worlds) {
      String lock = relative(root, world.resolve("session.lock"));
      script.append("if exist \"").append(lock).append("\" type \"").append(lock).append("\" >nul 2>&1\n");
      script.append("if errorlevel 1 goto rollback\n");
    }
    for (int i = 0; i < moves.size(); i++) {
      script.append(moves.get(i).forward()).append(" >>\"").append(log).append("\" 2>&1\n");
      // step is set to the 1-based count after each successful move, so it always equals the
      // number of completed moves when rollback runs.
      script.append("if errorlevel 1 goto rollback\nset \"step=").append(i + 1).append("\"\n");
      script.append("set \"failure=A file could not be moved. Close the server and try again.\"\n");
    }
    script.append(">\"").append(result).append("\" echo Done\n");
    script.append("echo Done. You can now run run.bat.\n");
    if (changes.stream().anyMatch(change -> change.label.equals("TikFinity profile"))) {
      script.append("echo Re-import the updated profile from the TikFinity Profile folder.\n");
    }
    // launcherMessage must contain "Java Edition <version> to join". Only the captured version,
    // such as 1.21.4, is copied into an echo line, and a message without it aborts generation.
    if (!launcherMessage.isEmpty()) {
      Matcher version = Pattern
          .compile("Java Edition ([0-9]+(?:\\.[0-9]+)+) to join").matcher(launcherMessage);
      if (!version.find()) {
        throw new IOException("Invalid Minecraft launcher version.");
      }
      script.append("echo Your Minecraft Launcher must use Java Edition ")
          .append(version.group(1)).append(" to join.\n");
      script.append("echo If your launcher is newer than Paper, see https://streamgames.example/minecraft/paper-version/\n");
    }
    script.append("set \"exitCode=0\"\ngoto finish\n:rollback\n");
    // Undo runs in reverse order, and move i is undone only when step is at least i+1. With
    // step=2, moves 1 and 0 are reversed and the rest are skipped. A failed reverse sets
    // restoreFailed but does not stop the remaining undos.
    for (int i = moves.size() - 1; i >= 0; i--) {
      script.append("if %step% LSS ").append(i + 1).append(" goto undo")
          .append(i).append("\n").append(moves.get(i).reverse())
          .append(" >>\"").append(log).append("\" 2>&1\n")
          .append("if errorlevel 1 set \"restoreFailed=1\"\n")
          .append(":undo").append(i).append("\n");
    }
    script.append("set \"exitCode=1\"\n")
        .append("if %restoreFailed% EQU 1 goto restoreFailed\n")
        .append("set \"message=Failed. Everything was put back as it was. All completed moves were reversed.\"\n")
        .append("goto reportFailure\n:restoreFailed\n")
        .append("set \"message=Failed. Automatic restore could not finish. Keep the server stopped. See ")
        .append(backupPath).append("\\RESTORE.txt\"\n:reportFailure\n")
        .append(">\"").append(result).append("\" echo %message%\n")
        .append(">>\"").append(result).append("\" echo %failure%\n")
        .append("echo %message%\necho %failure%\n:finish\n");
    // The final block is parenthesised so that cmd parses all of it before the stage folder
    // holding this script is deleted. The stage is removed, with up to five retries, only when the
    // restore did not fail.
    script.append("(\ndel /q \"").append(staging).append("\\helper-running\" >nul 2>&1\n");
    script.append("if %restoreFailed% EQU 0 for /l %%G in (1,1,5) do if exist \"")
        .append(staging).append("\" (\nrmdir /s /q \"").append(staging)
        .append("\" 2>nul\nif exist \"").append(staging).append("\" ping -n 2 127.0.0.1 >nul\n)\n");
    // The :move subroutine refuses to overwrite an existing destination. It retries a failed move
    // up to five times, about a second apart.
    script.append("pause\nexit %exitCode%\n)\n:rootFailed\n")
        .append("echo Failed. Could not open the server folder. Nothing was changed.\n")
        .append("pause\nexit 1\n")
        .append(":move\nif exist \"%~2\" exit /b 1\necho Moving \"%~1\" to \"%~2\"\n")
        .append("set \"retry=0\"\n:retryMove\nmove /Y \"%~1\" \"%~2\" >nul\n")
        .append("if not errorlevel 1 exit /b 0\nset /a retry+=1 >nul\n")
        .append("if %retry% GEQ 5 exit /b 1\nping -n 2 127.0.0.1 >nul\n")
        .append("goto retryMove\n");
    // The batch file uses CRLF line endings.
    return script.toString().replace("\n", "\r\n");
  }
}
