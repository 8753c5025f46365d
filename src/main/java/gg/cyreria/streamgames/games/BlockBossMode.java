/*
 * Runs a round in which one chosen player mines a single diamond block, the boss, inside a
 * glass-floored, barrier-walled arena built around a configured anchor, while gift events heal the
 * block, spawn zombies, hand out food or add mining fatigue. start() resolves the anchor, records
 * and replaces the arena blocks, spawns a floating HP text, picks the player, registers the
 * listeners and starts two repeating tasks. stop() cancels those tasks, unregisters the listeners,
 * moves players out, removes tracked mobs and writes every recorded block back. Swing and
 * block-damage events only stamp lastMiningSwingTick. The four-tick mining task turns a recent
 * swing at the block into HP loss, and the one-second timer counts time, heals while enraged and
 * ends the round at the limit. Victory or defeat clears running and asks the game manager to stop
 * the mode on the next tick.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlockBossMode extends GameMode implements Listener {

	/**
	 * Loops run each offset from -7 to 7, which gives 2*7+1 = 15 columns per side, and the
	 * outermost ring becomes the barrier wall.
	 */
	public static final int ARENA_RADIUS = 7;  // 15x15 arena
	/**
	 * Scoreboard tag put on the spawned HP display, so removeOrphanedHpDisplays can find it even
	 * after the hpDisplay reference is lost.
	 */
	private static final String HP_DISPLAY_TAG = "ttinteractive:blockboss:hp_display";
	private static final int DEFAULT_MAX_HP = 8000;
	/**
	 * HP that the 999-coin gift resets the block to. It equals DEFAULT_MAX_HP, so a reset brings
	 * HP back to the maximum shown on the display.
	 */
	private static final int FULL_STRENGTH_HP = 8000;
	/**
	 * Number of layers above the floor that are cleared to air or walled with barrier. It also
	 * bounds the protected zone, and with two added it bounds the footprint used for evacuation
	 * and mob cleanup.
	 */
	private static final int BARRIER_HEIGHT = 4;
	private static final int DEFAULT_HIT_DAMAGE = 10;
	private static final int DEFAULT_MAX_ROUND_SECONDS = 300;
	/**
	 * Enrage starts once 60 seconds or fewer remain in a timed round, or as soon as HP is 1000 or
	 * less. After that the timer heals 30 HP each second.
	 */
	private static final int ENRAGE_TIME_LEFT_SECONDS = 60;
	private static final int ENRAGE_HP_THRESHOLD = 1000;
	private static final int ENRAGE_HEAL_PER_SECOND = 30;
	private static final long MINING_TICK_INTERVAL = 4L; // ~5 hit updates/sec
	/**
	 * Reach in blocks for the ray trace that checks whether the streamer is looking at the boss
	 * block.
	 */
	private static final int TARGET_BLOCK_REACH = 5;
	/**
	 * A swing older than 6 game ticks counts as stopped mining. With the task running every 4
	 * ticks, one swing feeds at most two damage runs.
	 */
	private static final long MINING_SWING_TIMEOUT_TICKS = 6L;

	private final StreamGamesPlugin plugin;
	private final OverlayState overlayState;
	/**
	 * UUIDs of the zombies spawned by gifts, removed in stop().
	 */
	private final Set<UUID> spawnedEntities = new HashSet<>();
	/**
	 * First-seen block data for each arena position changed by setTrackedType. restoreTerrain
	 * writes these back and then empties the map.
	 */
	private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
	/**
	 * Tile-entity states captured together with originalBlocks, reapplied after the block data for
	 * positions that held one.
	 */
	private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
	private final Random random = new Random();

	/**
	 * True from a successful start() until victory, defeat or stop(). Every handler and task
	 * checks it first.
	 */
	private boolean running;
	private boolean victory;
	private int hp;
	private int maxHp;
	private int floorY;
	private int enrageAfterSeconds;
	private int maxRoundSeconds;
	/**
	 * Counted by the timer task, and frozen while the round timer is disabled in config.
	 */
	private long roundElapsedSeconds;
	private BukkitTask timerTask;
	private BukkitTask miningTask;

	private UUID streamerId;
	/**
	 * World game time of the streamer's latest swing or hit on the boss block. Long.MIN_VALUE
	 * means no mining is in progress.
	 */
	private long lastMiningSwingTick;

	/**
	 * Tracks whether a nonzero crack overlay was sent, so clearMiningVisual only sends a reset
	 * when one is showing.
	 */
	private boolean crackVisible;
	private boolean enraged;
	/**
	 * Marks an enrage caused by the clock rather than by HP, so the timer can cancel it if the
	 * round becomes timerless.
	 */
	private boolean enragedByTimer;
	private boolean defeated;

	private World world;
	private Location centerBlockLocation;
	private Location spawnLocation;
	private TextDisplay hpDisplay;

	public BlockBossMode(StreamGamesPlugin plugin) {
		super("blockboss");
		this.plugin = plugin;
		this.overlayState = OverlayState.getInstance();
	}

	@Override
	public void start() {
		// Without a world there is nothing to build, so start returns with running still false and
		// no listeners or tasks set up.
		ArenaAnchor anchor = resolveAnchor();
		if (anchor == null || anchor.world() == null) {
			plugin.getLogger().warning("BlockBoss could not resolve setup world/anchor.");
			return;
		}

		this.world = anchor.world();
		this.floorY = anchor.floorY();
		// The boss block sits one above the floor at the arena centre. The mining, damage and
		// break checks all compare against this location.
		this.centerBlockLocation = new Location(this.world, anchor.centerX(), this.floorY + 1, anchor.centerZ());
		this.spawnLocation = ensureBreathableLocation(anchor.spawnLocation());
		this.victory = false;
		this.running = true;
		this.roundElapsedSeconds = 0L;
		// With no swing recorded, the mining task deals no damage until the streamer swings at the
		// block.
		this.lastMiningSwingTick = Long.MIN_VALUE;
		this.crackVisible = false;
		this.enraged = false;
		this.enragedByTimer = false;
		this.defeated = false;
		this.originalBlocks.clear();
		this.originalStates.clear();
		this.maxHp = DEFAULT_MAX_HP;
		this.hp = this.maxHp;
		// The config value is clamped to at least one second. For example, 300 gives
		// enrageAfterSeconds 240, while a limit of 45 gives 0 and enrages a timed round on the
		// first timer run.
		this.maxRoundSeconds = Math.max(1, plugin.getConfig().getInt("game.blockboss.max-round-seconds", DEFAULT_MAX_ROUND_SECONDS));
		this.enrageAfterSeconds = Math.max(0, this.maxRoundSeconds - ENRAGE_TIME_LEFT_SECONDS);

		// Arena blocks are recorded before being replaced so restoreTerrain can undo them. A
		// leftover display is removed before the new one is spawned and filled.
		buildArenaTracked(anchor.centerX(), this.floorY, anchor.centerZ());
		removeOrphanedHpDisplays();
		spawnHpDisplay();
		updateHpDisplay();

		// The streamer is the online player in the anchor world nearest the spawn. If nobody is
		// online yet, the timer task or the first player to pass isStreamer fills the slot later.
		streamerId = pickStreamer(anchor.world(), anchor.spawnLocation());
		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			prepareStreamer(streamer);
		}

		Bukkit.getPluginManager().registerEvents(this, plugin);
		startTimer();
		startMiningTick();

		overlayState.recordSystem("Block Boss started");
		plugin.refreshOverlayState();
	}

	@Override
	public void stop() {
		// Clearing running first makes any task run or event that still fires return early during
		// teardown.
		this.running = false;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (miningTask != null) {
			miningTask.cancel();
			miningTask = null;
		}

		HandlerList.unregisterAll(this);
		// Players are moved out before the terrain is restored, so nobody is left standing where
		// original blocks reappear.
		evacuatePlayersFromArena();
		removeSpawnedEntities();
		restoreTerrain();
		removeHpDisplay();
		removeOrphanedHpDisplays();
		clearDebuffs();
		clearMiningVisual(getStreamerPlayer());
		lastMiningSwingTick = Long.MIN_VALUE;

		// triggerDefeat records its own message, so after a defeat stop adds none. After a victory
		// it records the clear time.
		if (victory) {
			overlayState.recordSystem("Block Boss cleared in " + formatDuration(getElapsedSeconds()));
		} else if (!defeated) {
			overlayState.recordSystem("Block Boss stopped");
		}
		plugin.refreshOverlayState();
	}

	@Override
	public void handleEvent(GameEvent event) {
		// Gift tiers are checked from the highest coin value down, and only one applies. For
		// example, 600 coins fails the 999 test and spawns two zombies, 3 coins heals 10 HP, and
		// zero coins only refreshes the overlay.
		if (!running) {
			return;
		}

		Player streamer = getStreamerPlayer();
		int coins = event.getCoins();

		// HP is reset only when it is below FULL_STRENGTH_HP, so heals above that are never
		// lowered. Either way the streamer gets 15 more seconds of at least Mining Fatigue II.
		if (coins >= 999) {
			if (hp < FULL_STRENGTH_HP) {
				hp = FULL_STRENGTH_HP;
				updateHpDisplay();
				announceGift(event.getUsername(), "Reset block HP to " + formatNumber(FULL_STRENGTH_HP));
			} else {
				announceGift(event.getUsername(), "Block is already at full strength!");
			}
			if (streamer != null) {
				applyStackingMiningFatigue(streamer, 15, 1);
			}
			plugin.refreshOverlayState();
			return;
		}

		if (coins >= 499) {
			spawnZombies(2);
			announceGift(event.getUsername(), "Spawned 2 zombies around the block");
		} else if (coins >= 99) {
			healBlock(500);
			announceGift(event.getUsername(), "+500 HP to the block");
		} else if (coins >= 5) {
			if (streamer != null) {
				giveFood(streamer);
			}
			announceGift(event.getUsername(), "Gave the streamer food");
		} else if (coins >= 1) {
			healBlock(10);
			announceGift(event.getUsername(), "+10 HP to the block");
		}
		plugin.refreshOverlayState();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean supportsTimerlessRound() {
		return true;
	}

	@Override
	public Map<String, Object> getState() {
		// Builds the overlay payload in a fixed key order. Timed rounds report an up-counting
		// timer, while timerless rounds replace the timer keys with "No timer" and mode off.
		Map<String, Object> state = new LinkedHashMap<>();
		state.put("hp", hp);
		state.put("maxHp", maxHp);

		long elapsedSeconds = getElapsedSeconds();
		if (isTimerlessRound()) {
			state.put("timer", "No timer");
			state.put("timerMode", "off");
		} else {
			state.put("timer", formatDuration(elapsedSeconds));
			state.put("timerSeconds", elapsedSeconds);
			state.put("timerDirection", "up");
		}
		state.put("enraged", enraged);
		state.put("enrageAfterSeconds", enrageAfterSeconds);
		state.put("enrageHpThreshold", ENRAGE_HP_THRESHOLD);
		state.put("maxRoundSeconds", maxRoundSeconds);
		state.put("topGifters", overlayState.snapshotTopGifters(5));
		state.put("recentEvents", overlayState.snapshotRecentEvents());
		return state;
	}

	// --- Arena Construction ---

	public static void buildArena(World world, int centerX, int floorY, int centerZ) {
		// Builds the same layout as buildArenaTracked but writes blocks directly without recording
		// the originals, so restoreTerrain cannot undo it. Physics is off so neighbours do not
		// update during the build.
		for (int dx = -ARENA_RADIUS; dx <= ARENA_RADIUS; dx++) {
			for (int dz = -ARENA_RADIUS; dz <= ARENA_RADIUS; dz++) {
				int x = centerX + dx;
				int z = centerZ + dz;

				// Glass floor.
				world.getBlockAt(x, floorY, z).setType(Material.GLASS, false);

				// A column is an edge when either offset is ±7.
				boolean edge = Math.abs(dx) == ARENA_RADIUS || Math.abs(dz) == ARENA_RADIUS;
				for (int y = 1; y <= BARRIER_HEIGHT; y++) {
					world.getBlockAt(x, floorY + y, z).setType(edge ? Material.BARRIER : Material.AIR, false);
				}
			}
		}

		// Center boss block.
		world.getBlockAt(centerX, floorY + 1, centerZ).setType(Material.DIAMOND_BLOCK, false);
	}

	/**
	 * Covers 15x15 columns, each with a glass floor plus four layers above, for 15*15*5 = 1125
	 * tracked positions. The diamond block is placed last, over the air already set in the centre
	 * column, and that key was recorded on the first touch, so the true original is what gets
	 * restored.
	 */
	private void buildArenaTracked(int centerX, int floorY, int centerZ) {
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

		setTrackedType(centerX, floorY + 1, centerZ, Material.DIAMOND_BLOCK);
	}

	// --- Mining Mechanic ---

	private void startMiningTick() {
		// Runs every 4 ticks. Each run with an active swing subtracts computeHitDamage from HP,
		// clamped at zero, then checks enrage, updates the crack overlay and ends the round at
		// zero HP. For example, base 10 plus Efficiency 5 gives 15 per run, about 75 HP per second
		// of steady mining.
		miningTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (!running || centerBlockLocation == null) {
					return;
				}
				Player streamer = getStreamerPlayer();
				if (streamer == null) {
					// With no online streamer there is nobody to show cracks to, so only the flag
					// is reset.
					crackVisible = false;
					return;
				}

				if (!isMiningActive(streamer)) {
					clearMiningVisual(streamer);
					return;
				}

				int damage = computeHitDamage(streamer);
				hp = Math.max(0, hp - damage);
				updateHpDisplay();
				// Checked after the damage, so dropping to 1000 HP or less enrages on the same
				// run.
				maybeTriggerEnrage(getElapsedSeconds());

				updateMiningVisual(streamer);

				if (hp <= 0) {
					triggerVictory(streamer);
				}
				plugin.refreshOverlayState();
			}
		}.runTaskTimer(plugin, MINING_TICK_INTERVAL, MINING_TICK_INTERVAL);
	}

	// --- Events ---

	@EventHandler
	public void onPlayerAnimation(PlayerAnimationEvent event) {
		// Arm swings keep refreshing lastMiningSwingTick while the streamer mines. Only swings
		// whose ray trace lands on the boss block within reach count.
		if (!running || centerBlockLocation == null) {
			return;
		}
		if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
			return;
		}
		// isStreamer also claims the empty streamer slot for this player.
		if (!isStreamer(event.getPlayer())) {
			return;
		}

		Block targetBlock = event.getPlayer().getTargetBlockExact(TARGET_BLOCK_REACH);
		if (targetBlock != null && isTargetBlock(targetBlock)) {
			lastMiningSwingTick = event.getPlayer().getWorld().getGameTime();
		}
	}

	@EventHandler
	public void onBlockDamage(BlockDamageEvent event) {
		if (!running || centerBlockLocation == null) {
			return;
		}
		// Cancelling stops vanilla breaking of the boss block. The hit only counts as a swing, and
		// HP loss comes from the mining task.
		if (isTargetBlock(event.getBlock())) {
			event.setCancelled(true);
			if (isStreamer(event.getPlayer())) {
				lastMiningSwingTick = event.getPlayer().getWorld().getGameTime();
			}
			return;
		}
		// Other non-air blocks in the arena volume, such as the glass and barrier, are protected
		// too.
		if (isProtectedArenaBlock(event.getBlock())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockDamageAbort(BlockDamageAbortEvent event) {
		if (!running || centerBlockLocation == null) {
			return;
		}
		// Letting go of the block ends mining at once instead of waiting for the swing timeout,
		// and removes the crack overlay.
		if (isTargetBlock(event.getBlock()) && isStreamer(event.getPlayer())) {
			lastMiningSwingTick = Long.MIN_VALUE;
			clearMiningVisual(event.getPlayer());
		}
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		if (!running || centerBlockLocation == null) {
			return;
		}
		if (isTargetBlock(event.getBlock()) || isProtectedArenaBlock(event.getBlock())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		// Keeps only the streamer inside the arena. Any move that leaves the arena world is
		// answered with a teleport back to spawn.
		if (!running || spawnLocation == null || centerBlockLocation == null) {
			return;
		}
		if (!isStreamer(event.getPlayer())) {
			return;
		}
		Location to = event.getTo();
		if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
			event.getPlayer().teleport(spawnLocation);
			return;
		}

		// Bounds are measured from the middle of the centre block, 7.9 blocks each way. For
		// example, with centre x 100 the streamer may range from x 92.6 to 108.4, and going below
		// floorY - 1 counts as falling off.
		double centerX = centerBlockLocation.getX() + 0.5;
		double centerZ = centerBlockLocation.getZ() + 0.5;
		boolean outsideBounds = Math.abs(to.getX() - centerX) > (ARENA_RADIUS + 0.9)
				|| Math.abs(to.getZ() - centerZ) > (ARENA_RADIUS + 0.9)
				|| to.getY() < (floorY - 1);

		if (outsideBounds) {
			event.getPlayer().teleport(spawnLocation);
			event.getPlayer().sendMessage(ChatColor.GRAY + "You fell off the arena. Returned to spawn.");
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		// Strips the streamer's debuffs as they leave and frees the slot. The timer task chooses a
		// replacement on its next run.
		if (streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
			return;
		}
		clearDebuffs(event.getPlayer());
		streamerId = null;
	}

	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		// Sends the streamer back to the arena spawn on respawn.
		if (!running || streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
			return;
		}

		if (spawnLocation != null) {
			event.setRespawnLocation(spawnLocation);
		}

		// One tick later, after the respawn is applied, grants Resistance V for 100 ticks and 5
		// seconds of damage immunity. The state is checked again because the round or the streamer
		// may have changed in between.
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			if (!running || streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
				return;
			}
			Player streamer = event.getPlayer();
			streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 4, false, true, true));
			streamer.setNoDamageTicks(5 * 20);
		}, 1L);
	}

	// --- Round Outcome & Gift Effects ---

	private void triggerVictory(Player player) {
		// Only the first zero-HP run counts. Clearing running stops tasks and listeners from
		// acting at once.
		if (victory || !running) {
			return;
		}
		victory = true;
		running = false;
		lastMiningSwingTick = Long.MIN_VALUE;
		clearMiningVisual(player);
		// The footprint test is passed as the filter for mob cleanup, and the count is recorded
		// only when nonzero.
		int removedMobs = removeArenaMobs(world, this::isInArenaFootprint);

		String elapsed = formatDuration(getElapsedSeconds());
		Bukkit.broadcastMessage(ChatColor.GREEN + "[TT Interactive] Block Boss defeated in " + elapsed + "!");
		overlayState.recordSystem("Block Boss defeated in " + elapsed);
		if (removedMobs > 0) {
			overlayState.recordSystem("Block Boss cleanup: removed " + removedMobs + " arena mobs");
		}
		plugin.refreshOverlayState();

		// stop() is deferred to the next tick through the game manager, and only happens if this
		// mode is still the active game.
		plugin.getServer().getScheduler().runTask(plugin, () -> {
			if (plugin.getGameManager().hasActiveGame()
					&& getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
				plugin.getGameManager().stopGame();
				plugin.refreshOverlayState();
			}
		});

		sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Block Boss down", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
	}

	private void triggerEnrage(boolean timeBased) {
		if (enraged || !running) {
			return;
		}
		enraged = true;
		enragedByTimer = timeBased;
		Bukkit.broadcastMessage(ChatColor.DARK_RED + "[TT Interactive] Block Boss enraged! "
				+ ChatColor.RED + "+" + ENRAGE_HEAL_PER_SECOND + " HP/sec until defeat.");
		overlayState.recordSystem("Block Boss enraged: +" + ENRAGE_HEAL_PER_SECOND + " HP/sec");
		plugin.refreshOverlayState();
	}

	private void maybeTriggerEnrage(long elapsedSeconds) {
		if (enraged || !running) {
			return;
		}

		// Enrage should be based on boss HP first, so it always triggers by 1000 HP remaining.
		if (hp > 0 && hp <= ENRAGE_HP_THRESHOLD) {
			triggerEnrage(false);
			return;
		}

		// In a timerless round only the HP rule applies.
		if (isTimerlessRound()) {
			return;
		}

		// For example, with a 300-second limit, 240 elapsed seconds leaves 60 and enrages.
		long timeLeft = Math.max(0, maxRoundSeconds - elapsedSeconds);
		if (timeLeft <= ENRAGE_TIME_LEFT_SECONDS) {
			triggerEnrage(true);
		}
	}

	/**
	 * Called only by the timer when the limit is reached. It mirrors triggerVictory but sends the
	 * title before scheduling the deferred stop.
	 */
	private void triggerDefeat() {
		if (victory || defeated || !running) {
			return;
		}

		defeated = true;
		running = false;
		lastMiningSwingTick = Long.MIN_VALUE;
		clearMiningVisual(getStreamerPlayer());
		int removedMobs = removeArenaMobs(world, this::isInArenaFootprint);

		String elapsed = formatDuration(getElapsedSeconds());
		Bukkit.broadcastMessage(ChatColor.RED + "[TT Interactive] Block Boss held out for " + elapsed + ". Defeat.");
		overlayState.recordSystem("Block Boss failed at " + elapsed);
		if (removedMobs > 0) {
			overlayState.recordSystem("Block Boss cleanup: removed " + removedMobs + " arena mobs");
		}
		plugin.refreshOverlayState();

		sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + "Boss block survived the clock", Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);

		plugin.getServer().getScheduler().runTask(plugin, () -> {
			if (plugin.getGameManager().hasActiveGame()
					&& getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
				plugin.getGameManager().stopGame();
				plugin.refreshOverlayState();
			}
		});
	}

	private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
		// Shows the title to every online player with 5 ticks of fade-in and 10 of fade-out, and
		// plays the sound at each player's own location.
		for (Player online : Bukkit.getOnlinePlayers()) {
			online.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 40), 10);
			online.playSound(online.getLocation(), sound, volume, pitch);
		}
	}

	private void healBlock(int amount) {
		// HP is added in long arithmetic and capped at Integer.MAX_VALUE so it cannot wrap
		// negative. It is not capped at maxHp, so the display can read, for example, 8,500 /
		// 8,000.
		if (amount <= 0) {
			return;
		}
		hp = (int) Math.min((long) Integer.MAX_VALUE, (long) hp + amount);
		updateHpDisplay();
	}

	private void spawnZombies(int count) {
		if (world == null || centerBlockLocation == null) {
			return;
		}

		int[][] offsets = {
				{2, 0},
				{-2, 0},
				{0, 2},
				{0, -2}
		};

		// Spawn points cycle through four spots two blocks from the centre on the x and z axes, so
		// a count of 2 uses +x and -x. Each zombie is kept from despawning and tracked for removal
		// in stop().
		for (int i = 0; i < count; i++) {
			int[] offset = offsets[i % offsets.length];
			Location spawn = new Location(world,
					centerBlockLocation.getBlockX() + offset[0] + 0.5,
					floorY + 1,
					centerBlockLocation.getBlockZ() + offset[1] + 0.5);
			Entity entity = world.spawnEntity(spawn, EntityType.ZOMBIE);
			if (entity instanceof Zombie zombie) {
				zombie.setRemoveWhenFarAway(false);
			}
			spawnedEntities.add(entity.getUniqueId());
		}
	}

	private void applyRandomDebuff(Player player) {
		if (player == null) {
			return;
		}

		if (random.nextInt(10) < 8) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 200, 1, false, true, true));
			player.sendMessage(ChatColor.DARK_PURPLE + "Mining Fatigue II for 10 seconds!");
		} else {
			player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 200, 0, false, true, true));
			player.sendMessage(ChatColor.DARK_PURPLE + "Nausea for 10 seconds!");
		}
	}

	/**
	 * Extends the effect instead of replacing it: the remaining ticks plus addSeconds*20, capped
	 * at Integer.MAX_VALUE, at the higher of the current and requested amplifier. For example, 100
	 * ticks left at amplifier 0 plus the 15-second gift gives 400 ticks at amplifier 1, shown as
	 * "Mining Fatigue 2 +15s (20s total)".
	 */
	private void applyStackingMiningFatigue(Player player, int addSeconds, int minimumAmplifier) {
		if (player == null) {
			return;
		}

		int addTicks = Math.max(1, addSeconds * 20);
		PotionEffect current = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
		int currentTicks = current == null ? 0 : Math.max(0, current.getDuration());
		int combinedTicks = currentTicks;

		if (Integer.MAX_VALUE - combinedTicks < addTicks) {
			combinedTicks = Integer.MAX_VALUE;
		} else {
			combinedTicks += addTicks;
		}

		int amplifier = Math.max(Math.max(0, minimumAmplifier),
				current == null ? 0 : Math.max(0, current.getAmplifier()));

		// The force flag makes the combined effect replace the existing one.
		player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, combinedTicks, amplifier, false, true, true), true);

		int totalSeconds = (int) Math.ceil(combinedTicks / 20.0);
		player.sendMessage(ChatColor.DARK_PURPLE + "Mining Fatigue " + (amplifier + 1)
				+ " +" + addSeconds + "s (" + totalSeconds + "s total)!");
	}

	private void giveFood(Player player) {
		if (player == null) {
			return;
		}

		ItemStack item;
		// Even odds of three bread or one golden apple. Anything that does not fit in the
		// inventory is dropped at the player's feet.
		if (random.nextBoolean()) {
			item = new ItemStack(Material.BREAD, 3);
		} else {
			item = new ItemStack(Material.GOLDEN_APPLE, 1);
		}

		Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
		for (ItemStack rest : leftover.values()) {
			player.getWorld().dropItemNaturally(player.getLocation(), rest);
		}
	}

	// --- Prepare Streamer ---

	private void prepareStreamer(Player player) {
		// The inventory is wiped before the pickaxe is added, so the streamer starts fed, at
		// spawn, with the pickaxe as the only item.
		player.teleport(spawnLocation);
		player.getInventory().clear();
		player.setFoodLevel(20);
		player.setSaturation(20);
		clearDebuffs(player);
		givePickaxe(player);
	}

	private void givePickaxe(Player player) {
		ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE, 1);
		ItemMeta meta = pickaxe.getItemMeta();
		if (meta != null) {
			meta.setDisplayName(ChatColor.AQUA + "Boss Breaker");
			pickaxe.setItemMeta(meta);
		}
		// Efficiency 5 adds 5 to every hit in computeHitDamage. Unsafe enchanting skips the normal
		// level and item checks.
		pickaxe.addUnsafeEnchantment(Enchantment.EFFICIENCY, 5);
		pickaxe.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
		Map<Integer, ItemStack> leftover = player.getInventory().addItem(pickaxe);
		for (ItemStack rest : leftover.values()) {
			player.getWorld().dropItemNaturally(player.getLocation(), rest);
		}
	}

	// --- Timer ---

	private void startTimer() {
		// Runs once per second, starting one second after start.
		timerTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (!running) {
					cancel();
					return;
				}

				// Turning the round timer off mid-round freezes the elapsed count and lifts an
				// enrage that the clock caused. An enrage caused by HP stays.
				boolean timerless = isTimerlessRound();
				if (timerless) {
					if (enragedByTimer) {
						enraged = false;
						enragedByTimer = false;
						overlayState.recordSystem("Block Boss timer enrage cleared");
					}
				} else {
					roundElapsedSeconds += 1;
				}

				long elapsedSeconds = getElapsedSeconds();
				maybeTriggerEnrage(elapsedSeconds);

				// Healing happens in the same run that enrage starts, so the first 30 HP is added
				// immediately.
				if (enraged) {
					healBlock(ENRAGE_HEAL_PER_SECOND);
				}

				// Ends in defeat once elapsed reaches the limit, for example on the 300th run with
				// the default. The return skips the refresh because triggerDefeat already did it.
				if (!isTimerlessRound() && elapsedSeconds >= maxRoundSeconds) {
					triggerDefeat();
					return;
				}

				// A streamer who went offline is replaced by the nearest online player, who is
				// then re-equipped.
				if (getStreamerPlayer() == null) {
					UUID next = pickStreamer(world, spawnLocation);
					if (next != null) {
						streamerId = next;
						Player streamer = getStreamerPlayer();
						if (streamer != null) {
							prepareStreamer(streamer);
						}
					}
				}

				plugin.refreshOverlayState();
			}
		}.runTaskTimer(plugin, 20L, 20L);
	}

	private boolean isTimerlessRound() {
		// Read fresh on every call, so a config change takes effect mid-round.
		return !plugin.getConfigManager().isRoundTimerEnabled();
	}

	private void clearDebuffs() {
		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			clearDebuffs(streamer);
		}
	}

	private void clearDebuffs(Player player) {
		// Removes the four harmful effects. Haste and Resistance are left in place.
		player.removePotionEffect(PotionEffectType.BLINDNESS);
		player.removePotionEffect(PotionEffectType.SLOWNESS);
		player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
		player.removePotionEffect(PotionEffectType.NAUSEA);
	}

	private void removeSpawnedEntities() {
		// Each UUID is looked up again because zombies may have died or unloaded. Only entities
		// that are still valid are removed, then the set is emptied.
		for (UUID uuid : spawnedEntities) {
			Entity entity = Bukkit.getEntity(uuid);
			if (entity != null && entity.isValid()) {
				entity.remove();
			}
		}
		spawnedEntities.clear();
	}

	private void restoreTerrain() {
		// Writes each original block back with physics off, then reapplies any saved tile state
		// with force on. Entries whose world is not loaded are skipped but still dropped from the
		// maps.
		for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
			BlockKey key = entry.getKey();
			World blockWorld = Bukkit.getWorld(key.worldName());
			if (blockWorld == null) {
				continue;
			}
			blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
			BlockState savedState = originalStates.get(key);
			if (savedState != null) {
				savedState.update(true, false);
			}
		}
		originalBlocks.clear();
		originalStates.clear();
	}

	private void spawnHpDisplay() {
		removeHpDisplay();
		if (world == null || centerBlockLocation == null) {
			return;
		}

		// The text sits 1.28 above the boss block's base, about 0.28 above its top, scaled to 70%
		// on a translucent black background. If the spawned entity is not a TextDisplay, it is
		// removed and hpDisplay stays null.
		Location displayLocation = new Location(
				world,
				centerBlockLocation.getBlockX() + 0.5,
				centerBlockLocation.getBlockY() + 1.28,
				centerBlockLocation.getBlockZ() + 0.5);
		Entity entity = world.spawnEntity(displayLocation, EntityType.TEXT_DISPLAY);
		if (!(entity instanceof TextDisplay display)) {
			entity.remove();
			return;
		}

		display.addScoreboardTag(HP_DISPLAY_TAG);
		display.setBillboard(Display.Billboard.CENTER);
		display.setSeeThrough(false);
		display.setShadowed(false);
		display.setDefaultBackground(false);
		display.setBackgroundColor(Color.fromARGB(96, 0, 0, 0));
		display.setTextOpacity((byte) 255);
		display.setTransformation(new Transformation(
				new Vector3f(0.0f, 0.0f, 0.0f),
				new Quaternionf(),
				new Vector3f(0.7f, 0.7f, 0.7f),
				new Quaternionf()));
		hpDisplay = display;
	}

	private void updateHpDisplay() {
		if (hpDisplay == null || !hpDisplay.isValid()) {
			return;
		}
		// Thousands separators turn 7985 into 7,985. Nothing is sent when the display is gone.
		hpDisplay.setText("§c❤ " + formatNumber(hp) + " / " + formatNumber(maxHp));
	}

	private void removeHpDisplay() {
		if (hpDisplay != null && hpDisplay.isValid()) {
			hpDisplay.remove();
		}
		hpDisplay = null;
	}

	private void removeOrphanedHpDisplays() {
		if (world == null || centerBlockLocation == null) {
			return;
		}

		// Removes tagged text displays anywhere in the world. It also removes untagged ones within
		// 4 blocks (distance squared 16) of the HP spot whose text, with colours stripped, starts
		// with the heart prefix.
		double centerX = centerBlockLocation.getBlockX() + 0.5;
		double centerY = centerBlockLocation.getBlockY() + 1.28;
		double centerZ = centerBlockLocation.getBlockZ() + 0.5;
		for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
			if (display == null || !display.isValid()) {
				continue;
			}

			boolean tagged = display.getScoreboardTags().contains(HP_DISPLAY_TAG);
			boolean nearBossBlock = display.getLocation().distanceSquared(new Location(world, centerX, centerY, centerZ)) <= 16.0;
			String strippedText = ChatColor.stripColor(display.getText() == null ? "" : display.getText());
			boolean looksLikeLegacyHpText = nearBossBlock && strippedText.startsWith("❤ ");
			if (tagged || looksLikeLegacyHpText) {
				display.remove();
			}
		}
	}

	private String formatNumber(int value) {
		// Negative values are shown as 0.
		return String.format("%,d", Math.max(0, value));
	}

	private void evacuatePlayersFromArena() {
		if (world == null || centerBlockLocation == null) {
			return;
		}

		// Every player in the footprint is moved, not just the streamer, and fall distance is
		// reset so the landing does no damage.
		Location safeDestination = resolveSafeExitLocation();
		for (Player player : world.getPlayers()) {
			if (!isInArenaFootprint(player.getLocation())) {
				continue;
			}
			player.teleport(safeDestination);
			player.setFallDistance(0.0f);
		}
	}

	private boolean isInArenaFootprint(Location location) {
		if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
			return false;
		}

		// A box with the arena's x and z extent, reaching from two below the floor to two above
		// the barrier top. For example, floorY 64 covers y 62 to 70. Callers make sure
		// centerBlockLocation is set.
		int centerX = centerBlockLocation.getBlockX();
		int centerZ = centerBlockLocation.getBlockZ();
		int x = location.getBlockX();
		int y = location.getBlockY();
		int z = location.getBlockZ();

		return y >= floorY - 2
				&& y <= floorY + BARRIER_HEIGHT + 2
				&& x >= centerX - ARENA_RADIUS
				&& x <= centerX + ARENA_RADIUS
				&& z >= centerZ - ARENA_RADIUS
				&& z <= centerZ + ARENA_RADIUS;
	}

	private Location resolveSafeExitLocation() {
		// Uses the world spawn unless it lies inside the footprint. In that case it uses a spot
		// 13.5 blocks toward +z from the centre, six and a half past the wall line, facing back
		// toward the arena.
		Location candidate = world.getSpawnLocation().clone();
		if (isInArenaFootprint(candidate)) {
			candidate = new Location(world,
					centerBlockLocation.getBlockX() + 0.5,
					floorY + 1.0,
					centerBlockLocation.getBlockZ() + ARENA_RADIUS + 6.5,
					180.0f,
					0.0f);
		}
		return ensureBreathableLocation(candidate);
	}

	private Location ensureBreathableLocation(Location candidate) {
		// Centres the location in its block and raises it to at least one above the highest block
		// in the column. It then climbs one block at a time until feet and head are both air,
		// stopping two below the world's max height. It reads the world field, which must already
		// be set.
		int blockX = candidate.getBlockX();
		int blockZ = candidate.getBlockZ();
		int highestY = world.getHighestBlockYAt(blockX, blockZ);

		Location safe = candidate.clone();
		safe.setX(blockX + 0.5);
		safe.setZ(blockZ + 0.5);
		safe.setY(Math.max(candidate.getY(), highestY + 1.0));

		int maxY = world.getMaxHeight() - 2;
		while (safe.getBlockY() < maxY) {
			Block feet = world.getBlockAt(safe);
			Block head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
			if (feet.getType().isAir() && head.getType().isAir()) {
				break;
			}
			safe.setY(safe.getY() + 1.0);
		}

		return safe;
	}

	// --- Helpers ---

	private void setTrackedType(int x, int y, int z, Material type) {
		if (world == null) {
			return;
		}
		Block block = world.getBlockAt(x, y, z);
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		// The block data and any tile state are stored only on the first touch of a position, so
		// repeated calls keep the true original. The type is written only when it differs.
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

	private boolean isTargetBlock(Block block) {
		// Matches the exact centre position in the arena world only, without checking the
		// material.
		return block.getWorld().equals(world)
				&& centerBlockLocation != null
				&& block.getX() == centerBlockLocation.getBlockX()
				&& block.getY() == centerBlockLocation.getBlockY()
				&& block.getZ() == centerBlockLocation.getBlockZ();
	}

	/**
	 * Protects non-air blocks in the arena columns from floorY to floorY + 4. Air and anything
	 * outside that range count as unprotected.
	 */
	private boolean isProtectedArenaBlock(Block block) {
		if (block == null || world == null || centerBlockLocation == null || !block.getWorld().equals(world)) {
			return false;
		}

		int y = block.getY();
		if (y < floorY || y > floorY + BARRIER_HEIGHT) {
			return false;
		}

		int centerX = centerBlockLocation.getBlockX();
		int centerZ = centerBlockLocation.getBlockZ();
		int dx = Math.abs(block.getX() - centerX);
		int dz = Math.abs(block.getZ() - centerZ);
		if (dx > ARENA_RADIUS || dz > ARENA_RADIUS) {
			return false;
		}

		return block.getType() != Material.AIR;
	}

	private boolean isMiningActive(Player streamer) {
		long lastSwing = lastMiningSwingTick;
		// Active only while the latest swing is at most six ticks old and the streamer is still
		// looking at the boss block. For example, a swing at game time 1000 keeps mining active
		// through 1006.
		if (lastSwing == Long.MIN_VALUE) {
			return false;
		}
		long currentTick = streamer.getWorld().getGameTime();
		if (currentTick - lastSwing > MINING_SWING_TIMEOUT_TICKS) {
			return false;
		}

		Block targetBlock = streamer.getTargetBlockExact(TARGET_BLOCK_REACH);
		return targetBlock != null && isTargetBlock(targetBlock);
	}

	private void updateMiningVisual(Player streamer) {
		// Crack progress reflects the share of HP lost so far.
		float progress = 1.0f - ((float) hp / maxHp);
		// For example, 6000 of 8000 HP gives 0.25. Clamping keeps HP above maxHp from producing a
		// negative value. The location's hash is reused as the source id, so each call replaces
		// the same overlay.
		progress = Math.max(0.0f, Math.min(1.0f, progress));
		streamer.sendBlockDamage(centerBlockLocation, progress, centerBlockLocation.hashCode());
		crackVisible = progress > 0.0f;
	}

	private void clearMiningVisual(Player streamer) {
		// Only sends a reset when a crack may be showing, and always clears the flag.
		if (!crackVisible || streamer == null || centerBlockLocation == null) {
			crackVisible = false;
			return;
		}
		streamer.sendBlockDamage(centerBlockLocation, 0.0f, centerBlockLocation.hashCode());
		crackVisible = false;
	}

	private int computeHitDamage(Player player) {
		// Base damage comes from config with a minimum of 1. A diamond or netherite pickaxe adds
		// its Efficiency level.
		int base = Math.max(1, plugin.getConfig().getInt("game.blockboss.hit-damage", DEFAULT_HIT_DAMAGE));
		ItemStack mainHand = player.getInventory().getItemInMainHand();
		if (mainHand.getType() == Material.DIAMOND_PICKAXE || mainHand.getType() == Material.NETHERITE_PICKAXE) {
			base += Math.max(0, mainHand.getEnchantmentLevel(Enchantment.EFFICIENCY));
		}

		// Haste increases mining damage.
		PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
		if (haste != null) {
			base += haste.getAmplifier() + 1;
		}

		// Mining fatigue slows hit damage.
		PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
		if (fatigue != null) {
			// Any level of fatigue cuts damage to a tenth, rounded down with a minimum of 1. For
			// example, 15 becomes 1 and 25 becomes 2.
			base = Math.max(1, (int) Math.floor(base * 0.1));
		}
		return base;
	}

	/**
	 * A check with a side effect: when the slot is empty, the player being checked becomes the
	 * streamer and is prepared at spawn. So the first player to swing, move, or start or stop
	 * hitting the boss block takes the slot.
	 */
	private boolean isStreamer(Player player) {
		if (streamerId == null) {
			streamerId = player.getUniqueId();
			if (spawnLocation != null) {
				prepareStreamer(player);
			}
			return true;
		}
		return streamerId.equals(player.getUniqueId());
	}

	private Player getStreamerPlayer() {
		if (streamerId == null) {
			return null;
		}
		// Returns null for an unset or offline streamer, and every caller handles that case.
		Player player = Bukkit.getPlayer(streamerId);
		if (player == null || !player.isOnline()) {
			return null;
		}
		return player;
	}

	private void announceGift(String user, String text) {
		String message = ChatColor.GOLD + "[BlockBoss] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + text;
		Bukkit.broadcastMessage(message);
		overlayState.recordSystem("Block Boss: " + user + " " + text);
	}

	private UUID pickStreamer(World targetWorld, Location anchor) {
		// Picks the player nearest the anchor in the target world. With a null anchor every
		// distance is 0, so the first player iterated wins. If nobody is in that world, any online
		// player is taken.
		if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
			return null;
		}
		Player best = null;
		double bestDist = Double.MAX_VALUE;
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!player.getWorld().equals(targetWorld)) {
				continue;
			}
			double dist = anchor == null ? 0.0 : player.getLocation().distanceSquared(anchor);
			if (best == null || dist < bestDist) {
				best = player;
				bestDist = dist;
			}
		}
		if (best == null) {
			best = Bukkit.getOnlinePlayers().iterator().next();
		}
		return best.getUniqueId();
	}

	private ArenaAnchor resolveAnchor() {
		// Settings fall back in layers. The world comes from the arena key, then the spawn key,
		// then the first loaded world. Centre and floor come from the arena keys, then the spawn
		// keys, then the world spawn with the floor one below it. For example, setting only
		// setup.spawn.y to 70 gives floor 69.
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

		int centerX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
		int centerZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
		int configuredFloor = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

		// The default spawn is at floorY + 2, two blocks toward +z from the boss block's middle,
		// facing it.
		Location fallbackSpawn = new Location(anchorWorld,
				centerX + 0.5,
				configuredFloor + 2.0,
				centerZ + 2.5,
				180.0f,
				0.0f);

		String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
		World configuredSpawnWorld = spawnWorldName.isBlank()
				? null
				: Bukkit.getWorld(spawnWorldName);

		// Configured spawn coordinates are used only when the spawn world exists, is the arena
		// world and setup.spawn.x is present. Otherwise the fallback stays, with a warning for a
		// missing or different world.
		Location spawn = fallbackSpawn;
		if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
			plugin.getLogger().warning("BlockBoss setup.spawn.world '" + spawnWorldName + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
		} else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
			// Arena and player spawn are kept in the same world.
			plugin.getLogger().warning("BlockBoss setup.spawn.world '" + spawnWorldName + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
		} else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
			spawn = new Location(anchorWorld,
					plugin.getConfig().getDouble("setup.spawn.x"),
					plugin.getConfig().getDouble("setup.spawn.y"),
					plugin.getConfig().getDouble("setup.spawn.z"),
					(float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0),
					(float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0));
		}
		return new ArenaAnchor(anchorWorld, centerX, centerZ, configuredFloor, spawn);
	}

	private long getElapsedSeconds() {
		return Math.max(0L, roundElapsedSeconds);
	}

	private String formatDuration(long totalSeconds) {
		// For example, 3725 gives 01:02:05 and 125 gives 02:05.
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	// --- Inner Types ---

	private record BlockKey(String worldName, int x, int y, int z) {}

	/**
	 * Result of resolveAnchor, whose spawn location is always in the arena world.
	 */
	private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {}
}
