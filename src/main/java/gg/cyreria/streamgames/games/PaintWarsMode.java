/*
 * Runs a timed floor-painting round: start resolves an anchor, reads the config, builds a
 * glass-floored arena walled with barriers and topped by a square of white concrete, picks a
 * streamer, registers the listeners and starts two one-second timers. The grid array mirrors the
 * concrete layer, and after start every change to it goes through setGridCell, which also swaps
 * the block. Streamer snowball hits paint cells blue, while gifts in handleEvent paint red, reset
 * the grid or start red painter timers. When the countdown reaches zero, finishRound scores the
 * blue share against the target and schedules the game stop. stop then cancels the tasks,
 * unregisters the listeners, moves players out and puts back every block recorded by
 * setTrackedType.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the game mode and its own event listener, so the handlers only fire between
 * registerEvents in start and unregisterAll in stop.
 */
public class PaintWarsMode extends GameMode implements Listener {
	/**
	 * The arena footprint spans 2 * 8 + 1 = 17 blocks per side around the center block.
	 */
	public static final int ARENA_RADIUS = 8;
	/**
	 * White is 0, so a freshly allocated grid starts all white with no extra pass.
	 */
	private static final int STATE_WHITE = 0;
	private static final int STATE_BLUE = 1;
	private static final int STATE_RED = 2;
	/**
	 * Barrier walls on the outer ring, and the cleared air inside, reach this many blocks above
	 * the floor.
	 */
	private static final int BARRIER_HEIGHT = 4;

	private final StreamGamesPlugin plugin;
	private final OverlayState overlayState;
	private final Random random = new Random();
	/**
	 * Live red painter timers; a non-empty set is reported to the overlay as redPainterActive.
	 */
	private final Set<BukkitTask> redPainterTasks = new HashSet<>();
	/**
	 * UUIDs of fireworks spawned by this round, removed in stop if they still exist.
	 */
	private final Set<UUID> spawnedEntities = new HashSet<>();
	/**
	 * Holds the block data seen the first time each position is touched, so later repaints never
	 * replace the value restoreTerrain puts back.
	 */
	private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
	/**
	 * Only positions whose state was a TileState get an entry here.
	 */
	private final Map<BlockKey, BlockState> originalStates = new HashMap<>();

	private boolean running;
	/**
	 * Stays null until finishRound decides "win" or "fail"; a non-null value blocks a second
	 * finish and the "stopped" message.
	 */
	private String completedState;
	private int gridSize;
	private int roundSeconds;
	private int targetPercent;
	private int snowballReplenish;
	private int redPainterDurationTicks;
	private int redPainterIntervalTicks;
	private int floorY;
	private int centerX;
	private int centerZ;
	private int minX;
	private int maxX;
	private int minZ;
	private int maxZ;
	private int remainingSeconds;
	/**
	 * Indexed as [worldX - minX][worldZ - minZ]; replaced with a gridSize square in start.
	 */
	private int[][] grid = new int[15][15];
	private UUID streamerId;
	private Location spawnLocation;
	private World world;
	private BukkitTask countdownTask;
	private BukkitTask replenishTask;

	public PaintWarsMode(StreamGamesPlugin plugin) {
		super("paintwars");
		this.plugin = plugin;
		this.overlayState = OverlayState.getInstance();
	}

	@Override
	public void start() {
		ArenaAnchor anchor = resolveAnchor();
		if (anchor == null || anchor.world() == null) {
			plugin.getLogger().warning("PaintWars could not resolve setup world/anchor.");
			return;
		}

		// Config values are clamped: the grid is at least 3 wide, times and counts at least 1, and
		// the target between 1 and 100.
		this.gridSize = Math.max(3, plugin.getConfig().getInt("game.paintwars.grid-size", DEFAULT_GRID_SIZE));
		this.roundSeconds = Math.max(1, plugin.getConfig().getInt("game.paintwars.round-seconds", DEFAULT_ROUND_SECONDS));
		this.targetPercent = Math.min(100, Math.max(1, plugin.getConfig().getInt("game.paintwars.target-percent", DEFAULT_TARGET_PERCENT)));
		this.snowballReplenish = Math.max(1, plugin.getConfig().getInt("game.paintwars.snowball-replenish", DEFAULT_SNOWBALL_REPLENISH));
		this.redPainterDurationTicks = Math.max(1,
				plugin.getConfig().getInt("game.paintwars.red-painter-duration-ticks", DEFAULT_RED_PAINTER_DURATION_TICKS));
		this.redPainterIntervalTicks = Math.max(1,
				plugin.getConfig().getInt("game.paintwars.red-painter-interval-ticks", DEFAULT_RED_PAINTER_INTERVAL_TICKS));

		world = anchor.world();
		floorY = anchor.floorY();
		centerX = anchor.centerX();
		centerZ = anchor.centerZ();
		// The grid is centered on the anchor. With gridSize 15 and centerX 100 this gives minX 93
		// and maxX 107; an even size such as 4 gives 98..101, one block off toward +X.
		minX = centerX - gridSize / 2;
		maxX = minX + gridSize - 1;
		minZ = centerZ - gridSize / 2;
		maxZ = minZ + gridSize - 1;
		// Fresh grid, all STATE_WHITE, matching the white concrete that buildArenaTracked places.
		grid = new int[gridSize][gridSize];
		remainingSeconds = roundSeconds;
		completedState = null;
		running = true;
		// Tracking from a previous round is dropped so restoreTerrain only touches this round's
		// blocks.
		redPainterTasks.clear();
		spawnedEntities.clear();
		originalBlocks.clear();
		originalStates.clear();

		buildArenaTracked(centerX, floorY, centerZ, gridSize);
		// setGridCell skips cells already in the target state, so this only writes cells that are
		// not white.
		resetGridToWhite();

		// Only the yaw and pitch of this location are used; the position is always the arena
		// center.
		Location anchorSpawn = anchor.spawnLocation() == null
				? new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 180f, 0f)
				: anchor.spawnLocation();
		// The spawn starts one block above the floor at the center and is raised until feet and
		// head are in air, which normally puts it on top of the concrete.
		spawnLocation = ensureBreathableLocation(new Location(
				world,
				centerX + 0.5,
				floorY + 1.0,
				centerZ + 0.5,
				anchorSpawn.getYaw(),
				anchorSpawn.getPitch()));
		streamerId = pickStreamer(world, spawnLocation);

		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			prepareStreamer(streamer);
		}

		// Listeners are registered only after running, world and the bounds are set, because every
		// handler reads them.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		// Both timers first fire after 20 ticks and then every 20 ticks.
		startCountdown();
		startSnowballReplenish();
		overlayState.recordSystem("Paint Wars started");
		plugin.refreshOverlayState();
	}

	@Override
	public void stop() {
		// Cleared first so any timer or painter run that still fires returns and cancels itself.
		running = false;
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
		if (replenishTask != null) {
			replenishTask.cancel();
			replenishTask = null;
		}
		stopRedPainters();
		HandlerList.unregisterAll(this);
		// Players are moved out before the terrain is restored so they are not left inside blocks
		// that come back.
		evacuatePlayersFromArena();
		removeSpawnedEntities();
		restoreTerrain();

		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			streamer.setInvulnerable(false);
		}
		// A null value means the round was stopped before finishRound recorded a result.
		if (completedState == null) {
			overlayState.recordSystem("Paint Wars stopped");
		}
		plugin.refreshOverlayState();
	}

	@Override
	public void handleEvent(GameEvent event) {
		if (!running) {
			return;
		}

		// Tiers are checked from the top down, for example 500 coins resets the grid and 100 coins
		// paints a 3x3. Zero or negative coins return without any announcement or refresh.
		int coins = event.getCoins();
		final String actionText;
		if (coins >= 999) {
			// With the default duration of 300 ticks the painter runs for 15 seconds.
			startRedPainter(redPainterDurationTicks, HIGH_TIER_RED_PAINTER_TILE_MULTIPLIER);
			actionText = "Spawned Empowered Red Painter (15s)";
		} else if (coins >= 499) {
			resetGridToWhite();
			actionText = "Reset the entire grid to white";
		} else if (coins >= 99) {
			boolean paintBlue = random.nextBoolean();
			paintRandomArea(3, paintBlue ? STATE_BLUE : STATE_RED);
			actionText = paintBlue ? "Wildcard painted a random 3x3 area blue" : "Wildcard painted a random 3x3 area red";
		} else if (coins >= 5) {
			paintRandomArea(2, STATE_RED);
			actionText = "Painted a random 2x2 area red";
		} else if (coins >= 1) {
			// Returns false only when every cell is already red, and that case is announced as
			// having no effect.
			boolean changed = paintRandomNonRed();
			actionText = changed ? "Painted 1 random block red" : "Paint attempt had no effect";
		} else {
			return;
		}

		announceGift(event.getUsername(), actionText);
		plugin.refreshOverlayState();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public Map<String, Object> getState() {
		// Any cell that is neither blue nor red counts as white.
		int blueCount = 0;
		int redCount = 0;
		int whiteCount = 0;
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				int state = grid[x][z];
				if (state == STATE_BLUE) {
					blueCount++;
				} else if (state == STATE_RED) {
					redCount++;
				} else {
					whiteCount++;
				}
			}
		}

		// The floor of 1 keeps the division defined before start, while gridSize is still 0.
		int total = Math.max(1, gridSize * gridSize);
		Map<String, Object> state = new LinkedHashMap<>();
		// A row-by-row copy, so readers of the state map cannot change the live grid.
		state.put("grid", copyGrid());
		state.put("gridSize", gridSize);
		state.put("blueCount", blueCount);
		state.put("redCount", redCount);
		state.put("whiteCount", whiteCount);
		// Rounded to one decimal place, for example 180 blue of 225 cells gives 80.0.
		state.put("bluePct", roundPct((blueCount * 100.0) / total));
		state.put("redPct", roundPct((redCount * 100.0) / total));
		state.put("whitePct", roundPct((whiteCount * 100.0) / total));
		state.put("targetPct", targetPercent);
		state.put("timer", formatDuration(remainingSeconds));
		state.put("timerSeconds", remainingSeconds);
		state.put("timerDirection", "down");
		state.put("maxSeconds", roundSeconds);
		state.put("redPainterActive", !redPainterTasks.isEmpty());
		state.put("topGifters", overlayState.snapshotTopGifters(5));
		state.put("recentEvents", overlayState.snapshotRecentEvents());
		return state;
	}

	@EventHandler
	public void onProjectileHit(ProjectileHitEvent event) {
		if (!running || world == null) {
			return;
		}
		Projectile projectile = event.getEntity();
		// Only snowballs thrown by the current streamer paint cells.
		if (!(projectile instanceof Snowball)) {
			return;
		}
		if (!(projectile.getShooter() instanceof Player shooter)) {
			return;
		}
		if (!isCurrentStreamer(shooter)) {
			return;
		}

		Block hitBlock = event.getHitBlock();
		// isInGrid also requires the concrete layer, so hits on the glass floor or on the barriers
		// are ignored.
		if (hitBlock == null || !isInGrid(hitBlock.getX(), hitBlock.getY(), hitBlock.getZ())) {
			return;
		}

		Material material = hitBlock.getType();
		// The check reads the block in the world rather than the grid; blue blocks are skipped
		// because they are already blue.
		if (material == Material.WHITE_CONCRETE || material == Material.RED_CONCRETE) {
			if (setGridCell(hitBlock.getX(), hitBlock.getZ(), STATE_BLUE)) {
				plugin.refreshOverlayState();
			}
		}
	}

	@EventHandler
	public void onStreamerDamage(EntityDamageEvent event) {
		if (!running) {
			return;
		}
		// Every kind of damage to the streamer is cancelled while the round runs.
		if (event.getEntity() instanceof Player player && isCurrentStreamer(player)) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		if (!running || spawnLocation == null || world == null) {
			return;
		}
		if (!isCurrentStreamer(event.getPlayer())) {
			return;
		}

		Location to = event.getTo();
		// Moving into another world counts as leaving the arena.
		if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
			event.getPlayer().teleport(spawnLocation);
			return;
		}

		// Bounds are measured from the center of the anchor block. With centerX 100, x must stay
		// within 91.6..109.4, which is just beyond the barrier ring at radius 8.
		double centerXWithOffset = centerX + 0.5;
		double centerZWithOffset = centerZ + 0.5;
		// Dropping more than one block below the floor also counts as leaving.
		boolean outsideBounds = Math.abs(to.getX() - centerXWithOffset) > (ARENA_RADIUS + 0.9)
				|| Math.abs(to.getZ() - centerZWithOffset) > (ARENA_RADIUS + 0.9)
				|| to.getY() < floorY - 1;
		if (outsideBounds) {
			event.getPlayer().teleport(spawnLocation);
			event.getPlayer().sendMessage(ChatColor.GRAY + "You left the arena. Returned to spawn.");
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		// Clearing the id lets the countdown pick a replacement streamer on its next run.
		if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
			event.getPlayer().setInvulnerable(false);
			streamerId = null;
		}
	}

	/**
	 * Builds the same layout as buildArenaTracked but writes the blocks directly, so nothing is
	 * recorded for restoreTerrain.
	 */
	public static void buildArena(World world, int centerX, int floorY, int centerZ, int gridSize) {
		int minX = centerX - (gridSize / 2);
		int maxX = minX + gridSize - 1;
		int minZ = centerZ - (gridSize / 2);
		int maxZ = minZ + gridSize - 1;

		for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
			for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
				int x = centerX + dx;
				int z = centerZ + dz;
				world.getBlockAt(x, floorY, z).setType(Material.GLASS, false);

				// The outer ring gets barrier columns and the inside is cleared to air up to
				// BARRIER_HEIGHT.
				boolean edge = Math.abs(dx) == ARENA_RADIUS || Math.abs(dz) == ARENA_RADIUS;
				for (int y = 1; y <= BARRIER_HEIGHT; y++) {
					world.getBlockAt(x, floorY + y, z).setType(edge ? Material.BARRIER : Material.AIR, false);
				}
			}
		}

		// The concrete goes into the first layer above the glass, replacing the air set just
		// before.
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				world.getBlockAt(x, floorY + 1, z).setType(Material.WHITE_CONCRETE, false);
			}
		}
	}

	private void buildArenaTracked(int centerX, int floorY, int centerZ, int gridSize) {
		int minX = centerX - (gridSize / 2);
		int maxX = minX + gridSize - 1;
		int minZ = centerZ - (gridSize / 2);
		int maxZ = minZ + gridSize - 1;

		for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
			for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
				int x = centerX + dx;
				int z = centerZ + dz;
				setTrackedType(x, floorY, z, Material.GLASS);

				boolean edge = Math.abs(dx) == ARENA_RADIUS || Math.abs(dz) == ARENA_RADIUS;
				for (int y = 1; y <= BARRIER_HEIGHT; y++) {
					setTrackedType(x, floorY + y, z, edge ? Material.BARRIER : Material.AIR);
				}
			}
		}

		// These positions were already recorded when they were set to air, so restoreTerrain puts
		// back the terrain that was there before the arena, not the air.
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				setTrackedType(x, floorY + 1, z, Material.WHITE_CONCRETE);
			}
		}
	}

	private void startCountdown() {
		// Runs once per second, starting one second after start.
		countdownTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (!running) {
					cancel();
					countdownTask = null;
					return;
				}

				// The counter never goes below 0.
				if (remainingSeconds > 0) {
					remainingSeconds--;
				}

				Player streamer = getStreamerPlayer();
				// A streamer who left or was never found is replaced by pickStreamer, and the new
				// one is teleported and equipped.
				if (streamer == null) {
					UUID replacement = pickStreamer(world, spawnLocation);
					if (replacement != null) {
						streamerId = replacement;
						streamer = getStreamerPlayer();
						if (streamer != null) {
							prepareStreamer(streamer);
						}
					}
				}

				plugin.refreshOverlayState();
				// finishRound sets running to false, so the next run cancels this timer.
				if (remainingSeconds <= 0) {
					finishRound();
				}
			}
		}.runTaskTimer(plugin, 20L, 20L);
	}

	private void startSnowballReplenish() {
		replenishTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (!running) {
					cancel();
					replenishTask = null;
					return;
				}

				Player streamer = getStreamerPlayer();
				if (streamer == null) {
					return;
				}

				// Invulnerability is set again every second.
				streamer.setInvulnerable(true);
				int current = countSnowballs(streamer);
				// Tops the streamer up to snowballReplenish; with 16 and 5 held, 11 are added.
				if (current >= snowballReplenish) {
					return;
				}

				int needed = snowballReplenish - current;
				while (needed > 0) {
					// Items are added in stacks of at most 64.
					int add = Math.min(64, needed);
					streamer.getInventory().addItem(new ItemStack(Material.SNOWBALL, add));
					needed -= add;
				}
			}
		}.runTaskTimer(plugin, 20L, 20L);
	}

	private void finishRound() {
		// Guards against a second finish, since completedState is only set here.
		if (completedState != null) {
			return;
		}
		running = false;
		double bluePct = getBluePercent();
		// The target is inclusive, so exactly 80.0% blue against a target of 80 is a win.
		boolean victory = bluePct >= targetPercent;
		completedState = victory ? "win" : "fail";

		// The arena footprint test is passed in as the filter for mob removal.
		int removedMobs = removeArenaMobs(world, this::isInArenaFootprint);

		if (victory) {
			Bukkit.broadcastMessage(
					ChatColor.GREEN + "[PaintWars] Victory! Blue reached " + roundPct(bluePct) + "% (target "
							+ targetPercent + "%).");
			overlayState.recordSystem("Paint Wars victory: " + roundPct(bluePct) + "% blue");
			launchFireworks();
			sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Paint Wars cleared", Sound.ENTITY_PLAYER_LEVELUP,
					1f, 1f);
		} else {
			Bukkit.broadcastMessage(
					ChatColor.RED + "[PaintWars] Defeat! Blue reached " + roundPct(bluePct) + "% (target " + targetPercent
							+ "%).");
			overlayState.recordSystem("Paint Wars defeat: " + roundPct(bluePct) + "% blue");
			sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + "Blue " + roundPct(bluePct) + "% / "
					+ targetPercent + "%", Sound.ENTITY_WITHER_DEATH, 0.8f, 1f);
		}

		if (removedMobs > 0) {
			overlayState.recordSystem("Paint Wars cleanup: removed " + removedMobs + " arena mobs");
		}
		plugin.refreshOverlayState();
		// The stop is deferred to a later tick and only happens if this mode is still the active
		// game, so the countdown run that called this finishes before stop tears things down.
		plugin.getServer().getScheduler().runTask(plugin, () -> {
			if (plugin.getGameManager().hasActiveGame()
					&& getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
				plugin.getGameManager().stopGame();
				plugin.refreshOverlayState();
			}
		});
	}

	private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			// The titles fade in over 5 ticks and out over 10; the stay time comes from
			// outcomeTitleStayTicks, given the title and 35.
			player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
			player.playSound(player.getLocation(), sound, volume, pitch);
		}
	}

	private void launchFireworks() {
		if (world == null) {
			return;
		}

		// The launch points are the arena center and the four grid corners, two blocks above the
		// floor.
		List<Location> launchPoints = List.of(
				new Location(world, centerX + 0.5, floorY + 2, centerZ + 0.5),
				new Location(world, minX + 0.5, floorY + 2, minZ + 0.5),
				new Location(world, maxX + 0.5, floorY + 2, minZ + 0.5),
				new Location(world, minX + 0.5, floorY + 2, maxZ + 0.5),
				new Location(world, maxX + 0.5, floorY + 2, maxZ + 0.5));

		for (Location launch : launchPoints) {
			Firework firework = world.spawn(launch, Firework.class);
			FireworkMeta meta = firework.getFireworkMeta();
			meta.setPower(1);
			meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
					.withColor(Color.AQUA)
					.withFade(Color.BLUE)
					.trail(true)
					.build());
			firework.setFireworkMeta(meta);
			// Recorded so stop can remove any firework still present.
			spawnedEntities.add(firework.getUniqueId());
		}
	}

	private void prepareStreamer(Player player) {
		if (spawnLocation != null) {
			player.teleport(spawnLocation);
		}

		// The whole inventory is wiped before the starting snowballs are given.
		player.getInventory().clear();
		player.setFoodLevel(20);
		player.setSaturation(20f);
		player.setInvulnerable(true);
		player.getInventory().addItem(new ItemStack(Material.SNOWBALL, snowballReplenish));
	}

	private void stopRedPainters() {
		if (redPainterTasks.isEmpty()) {
			return;
		}
		// Cancels every painter and empties the set so the overlay stops reporting an active
		// painter.
		for (BukkitTask task : new ArrayList<>(redPainterTasks)) {
			task.cancel();
		}
		redPainterTasks.clear();
	}

	private void removeSpawnedEntities() {
		for (UUID uuid : spawnedEntities) {
			Entity entity = Bukkit.getEntity(uuid);
			// Entities that are already gone or invalid are skipped.
			if (entity != null && entity.isValid()) {
				entity.remove();
			}
		}
		spawnedEntities.clear();
	}

	private void restoreTerrain() {
		for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
			BlockKey key = entry.getKey();
			// Worlds are looked up by the stored name; entries for a world that is not loaded are
			// skipped and then dropped by the clear below.
			World blockWorld = Bukkit.getWorld(key.worldName());
			if (blockWorld == null) {
				continue;
			}
			Block block = blockWorld.getBlockAt(key.x(), key.y(), key.z());
			// The block data goes back first, then any saved tile state is forced back without
			// physics.
			block.setBlockData(entry.getValue(), false);
			BlockState savedState = originalStates.get(key);
			if (savedState != null) {
				savedState.update(true, false);
			}
		}
		originalBlocks.clear();
		originalStates.clear();
	}

	private void evacuatePlayersFromArena() {
		if (world == null) {
			return;
		}
		// Computed once, so every evacuated player is sent to the same place.
		Location safeDestination = resolveSafeExitLocation();
		for (Player player : world.getPlayers()) {
			if (!isInArenaFootprint(player.getLocation())) {
				continue;
			}
			player.teleport(safeDestination);
			player.setFallDistance(0f);
		}
	}

	private boolean isInArenaFootprint(Location location) {
		if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
			return false;
		}
		int x = location.getBlockX();
		int y = location.getBlockY();
		int z = location.getBlockZ();
		// The vertical band runs from 2 below the floor to 2 above the barrier top, for example y
		// 62..70 when floorY is 64; horizontally it covers the full 17x17 footprint.
		return y >= floorY - 2 && y <= floorY + BARRIER_HEIGHT + 2
				&& x >= centerX - ARENA_RADIUS && x <= centerX + ARENA_RADIUS
				&& z >= centerZ - ARENA_RADIUS && z <= centerZ + ARENA_RADIUS;
	}

	private Location resolveSafeExitLocation() {
		Location candidate = world.getSpawnLocation().clone();
		if (isInArenaFootprint(candidate)) {
			// When the world spawn lies inside the arena, the exit goes 6.5 blocks past the +Z
			// barrier edge, at centerZ + 14.5.
			candidate = new Location(world, centerX + 0.5, floorY + 1.0, centerZ + ARENA_RADIUS + 6.5, 180f, 0f);
		}
		return ensureBreathableLocation(candidate);
	}

	/**
	 * Snaps to the block center, starts at the higher of the candidate Y and one above the highest
	 * block, then steps up one block at a time until both feet and head are air, stopping below
	 * maxHeight - 2.
	 */
	private Location ensureBreathableLocation(Location candidate) {
		int blockX = candidate.getBlockX();
		int blockZ = candidate.getBlockZ();
		int highestY = world.getHighestBlockYAt(blockX, blockZ);
		Location safe = candidate.clone();
		safe.setX(blockX + 0.5);
		safe.setZ(blockZ + 0.5);
		safe.setY(Math.max(candidate.getY(), highestY + 1.0));
		int maxY = world.getMaxHeight() - 2;
		while (safe.getBlockY() < maxY) {
			var feet = world.getBlockAt(safe);
			var head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
			if (feet.getType().isAir() && head.getType().isAir()) {
				break;
			}
			safe.setY(safe.getY() + 1.0);
		}
		return safe;
	}

	private void startRedPainter(int durationTicks, double tileRateMultiplier) {
		// The one-element array lets the runnable reach its own task, which is only known after
		// runTaskTimer returns.
		BukkitTask[] holder = new BukkitTask[1];
		BukkitRunnable runnable = new BukkitRunnable() {
			private int elapsedTicks;
			private double paintBudget;

			@Override
			public void run() {
				if (!running) {
					stopPainter(holder[0]);
					return;
				}
				if (elapsedTicks >= durationTicks) {
					stopPainter(holder[0]);
					return;
				}
				// Fractional rates build up across runs. With 1.25 the runs paint 1, 1, 1, 2 and
				// the pattern repeats, and every run paints at least one cell.
				paintBudget += Math.max(0.0, tileRateMultiplier);
				int paintsThisTick = Math.max(1, (int) Math.floor(paintBudget));
				paintBudget -= paintsThisTick;
				for (int i = 0; i < paintsThisTick; i++) {
					paintRandomAnyRed();
				}
				// Time is counted in interval steps. With 300 ticks and a 10-tick interval there
				// are 30 runs, about 37 cells at rate 1.25.
				elapsedTicks += redPainterIntervalTicks;
				plugin.refreshOverlayState();
			}
		};
		// A delay of 0 starts the painter at once, then it repeats every redPainterIntervalTicks.
		holder[0] = runnable.runTaskTimer(plugin, 0L, redPainterIntervalTicks);
		redPainterTasks.add(holder[0]);
	}

	private void stopPainter(BukkitTask task) {
		if (task == null) {
			return;
		}
		redPainterTasks.remove(task);
		task.cancel();
	}

	private boolean paintRandomNonRed() {
		if (world == null) {
			return false;
		}
		List<int[]> candidates = new ArrayList<>();
		// Only non-red cells are candidates, so a single pick always changes a block when any
		// exist.
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				if (grid[x][z] != STATE_RED) {
					candidates.add(new int[] { x, z });
				}
			}
		}
		if (!candidates.isEmpty()) {
			int[] selected = candidates.get(random.nextInt(candidates.size()));
			return setGridCell(minX + selected[0], minZ + selected[1], STATE_RED);
		}

		// This point is reached only when every cell is red, and each setGridCell below then
		// returns false, so the result is false.
		int total = Math.max(1, gridSize * gridSize);
		for (int attempt = 0; attempt < total; attempt++) {
			int rx = random.nextInt(gridSize);
			int rz = random.nextInt(gridSize);
			if (setGridCell(minX + rx, minZ + rz, STATE_RED)) {
				return true;
			}
		}
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				if (setGridCell(minX + x, minZ + z, STATE_RED)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean paintRandomAnyRed() {
		if (world == null) {
			return false;
		}
		int total = Math.max(1, gridSize * gridSize);
		// The random tries include cells that are already red, so on a mostly red grid many fail;
		// the scan below still finds a non-red cell if one exists.
		for (int attempt = 0; attempt < total; attempt++) {
			int rx = random.nextInt(gridSize);
			int rz = random.nextInt(gridSize);
			if (setGridCell(minX + rx, minZ + rz, STATE_RED)) {
				return true;
			}
		}
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				if (setGridCell(minX + x, minZ + z, STATE_RED)) {
					return true;
				}
			}
		}
		return false;
	}

	private void paintRandomArea(int areaSize, int paintState) {
		if (world == null || areaSize <= 0) {
			return;
		}
		// The start is picked so the square fits. With gridSize 15 and size 3, range is 13 and the
		// offsets run 0..12, ending at column 14.
		int effectiveArea = Math.min(areaSize, gridSize);
		int range = Math.max(1, gridSize - effectiveArea + 1);
		int startX = minX + random.nextInt(range);
		int startZ = minZ + random.nextInt(range);
		for (int x = 0; x < effectiveArea; x++) {
			for (int z = 0; z < effectiveArea; z++) {
				setGridCell(startX + x, startZ + z, paintState);
			}
		}
	}

	private void resetGridToWhite() {
		if (world == null || grid == null) {
			return;
		}
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				// Only cells not already white are written.
				setGridCell(minX + x, minZ + z, STATE_WHITE);
			}
		}
	}

	/**
	 * Returns true only when the cell actually changed; callers use that to decide whether to
	 * refresh or report success.
	 */
	private boolean setGridCell(int worldX, int worldZ, int state) {
		if (!isInGrid(worldX, floorY + 1, worldZ)) {
			return false;
		}
		int gridX = worldX - minX;
		int gridZ = worldZ - minZ;
		if (grid[gridX][gridZ] == state) {
			return false;
		}
		grid[gridX][gridZ] = state;
		Material material = state == STATE_BLUE
				? Material.BLUE_CONCRETE
				: (state == STATE_RED ? Material.RED_CONCRETE : Material.WHITE_CONCRETE);
		setTrackedType(worldX, floorY + 1, worldZ, material);
		return true;
	}

	private boolean isInGrid(int x, int y, int z) {
		// Only the concrete layer one block above the floor counts as part of the grid.
		return y == floorY + 1 && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
	}

	private double getBluePercent() {
		int blue = 0;
		int total = Math.max(1, gridSize * gridSize);
		for (int x = 0; x < gridSize; x++) {
			for (int z = 0; z < gridSize; z++) {
				if (grid[x][z] == STATE_BLUE) {
					blue++;
				}
			}
		}
		return (blue * 100.0) / total;
	}

	private int countSnowballs(Player player) {
		int total = 0;
		for (ItemStack item : player.getInventory().getContents()) {
			if (item != null && item.getType() == Material.SNOWBALL) {
				total += item.getAmount();
			}
		}
		return total;
	}

	private double roundPct(double value) {
		// Rounds to one decimal, for example 66.666 becomes 66.7.
		return Math.round(value * 10.0) / 10.0;
	}

	private int[][] copyGrid() {
		int[][] snapshot = new int[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			snapshot[i] = grid[i].clone();
		}
		return snapshot;
	}

	private void announceGift(String user, String actionText) {
		Bukkit.broadcastMessage(ChatColor.GOLD + "[PaintWars] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> "
				+ ChatColor.WHITE + actionText);
	}

	private boolean isCurrentStreamer(Player player) {
		return streamerId != null && streamerId.equals(player.getUniqueId());
	}

	private Player getStreamerPlayer() {
		if (streamerId == null) {
			return null;
		}
		Player player = Bukkit.getPlayer(streamerId);
		// A streamer who is offline is treated as absent.
		if (player != null && player.isOnline()) {
			return player;
		}
		return null;
	}

	private UUID pickStreamer(World targetWorld, Location anchor) {
		if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
			return null;
		}
		Player best = null;
		double bestDist = Double.MAX_VALUE;
		// Picks the player in the target world nearest to the anchor by squared distance, or the
		// first one found when the anchor is null.
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!player.getWorld().equals(targetWorld)) {
				continue;
			}
			double dist = anchor == null ? 0 : player.getLocation().distanceSquared(anchor);
			if (best == null || dist < bestDist) {
				best = player;
				bestDist = dist;
			}
		}
		if (best == null) {
			// When nobody is in the target world, any online player becomes the streamer, even in
			// another world.
			best = Bukkit.getOnlinePlayers().iterator().next();
		}
		return best.getUniqueId();
	}

	private ArenaAnchor resolveAnchor() {
		// With players online, the arena is built at the first online player's column, and that
		// column's highest block (at least minHeight + 1) becomes the floor.
		if (!Bukkit.getOnlinePlayers().isEmpty()) {
			Player streamer = Bukkit.getOnlinePlayers().iterator().next();
			World streamerWorld = streamer.getWorld();
			int streamerX = streamer.getLocation().getBlockX();
			int streamerZ = streamer.getLocation().getBlockZ();
			int surfaceY = Math.max(streamerWorld.getMinHeight() + 1, streamerWorld.getHighestBlockYAt(streamerX, streamerZ));
			Location centerSpawn = new Location(streamerWorld, streamerX + 0.5, surfaceY + 1, streamerZ + 0.5,
					streamer.getLocation().getYaw(), streamer.getLocation().getPitch());
			return new ArenaAnchor(streamerWorld, streamerX, streamerZ, surfaceY, centerSpawn);
		}

		// Without players the world comes from setup.arena.world, then setup.spawn.world, then the
		// first loaded world.
		String worldName = plugin.getConfig().getString("setup.arena.world", "");
		if (worldName.isBlank()) {
			worldName = plugin.getConfig().getString("setup.spawn.world", "");
		}
		World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
		if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) {
			anchorWorld = Bukkit.getWorlds().getFirst();
		}
		if (anchorWorld == null) {
			return null;
		}

		int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
		int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
		int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;
		int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
				plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
		int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
				plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
		// The floor defaults to one below setup.spawn.y, or else one below the world spawn Y.
		int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
				plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

		Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 1.0,
				resolvedCenterZ + 0.5, 180f, 0f);
		String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
		World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
		Location spawn = fallbackSpawn;
		// A configured spawn position is only used when setup.spawn.world names the arena world
		// and setup.spawn.x is set; otherwise the arena center is used.
		if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
			plugin.getLogger().warning("PaintWars setup.spawn.world '" + spawnWorldName
					+ "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
		} else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
			plugin.getLogger().warning("PaintWars setup.spawn.world '" + spawnWorldName
					+ "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
		} else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
			spawn = new Location(
					anchorWorld,
					plugin.getConfig().getDouble("setup.spawn.x"),
					plugin.getConfig().getDouble("setup.spawn.y"),
					plugin.getConfig().getDouble("setup.spawn.z"),
					(float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0),
					(float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0));
		}
		return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
	}

	/**
	 * Records the block's data, and any tile state, before the first change at this position, then
	 * changes the block only when the material differs, without physics.
	 */
	private void setTrackedType(int x, int y, int z, Material type) {
		if (world == null) {
			return;
		}
		Block block = world.getBlockAt(x, y, z);
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		if (!originalBlocks.containsKey(key)) {
			originalBlocks.put(key, block.getBlockData().clone());
			if (block.getState() instanceof TileState tileState) {
				originalStates.put(key, tileState);
			}
		}
		if (block.getType() != type) {
			block.setType(type, false);
		}
	}

	/**
	 * Negative input shows as zero; for example 185 seconds gives "03:05".
	 */
	private String formatDuration(int totalSeconds) {
		int safeSeconds = Math.max(0, totalSeconds);
		int minutes = safeSeconds / 60;
		int seconds = safeSeconds % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Defaults used when the game.paintwars config keys are missing.
	 */
	private static final int DEFAULT_GRID_SIZE = 15;
	private static final int DEFAULT_ROUND_SECONDS = 180;
	private static final int DEFAULT_TARGET_PERCENT = 80;
	private static final int DEFAULT_SNOWBALL_REPLENISH = 16;
	private static final int DEFAULT_RED_PAINTER_DURATION_TICKS = 300;
	private static final int DEFAULT_RED_PAINTER_INTERVAL_TICKS = 10;
	private static final double HIGH_TIER_RED_PAINTER_TILE_MULTIPLIER = 1.25;

	/**
	 * Keyed by world name and coordinates so restoreTerrain can find the world again by name.
	 */
	private record BlockKey(String worldName, int x, int y, int z) {
	}

	private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
	}
}
