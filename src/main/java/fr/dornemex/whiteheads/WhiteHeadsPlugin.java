/*
 * Gates server logins against UUID and IP allow and deny lists kept in YAML files in the data
 * folder, and offers /white and /red commands to edit them in game. Startup reads config.yml into
 * fields, loads the four lists into in-memory maps and starts a directory watcher that reloads a
 * list file on the main thread when it is modified on disk. Each pre-login runs IP checks, a
 * per-UUID login cooldown that can deny-list repeat offenders, the deny lists and then the allow
 * lists. Commands, event handlers, reloads, saves and log writes synchronize on the plug-in
 * instance, so the maps and cooldown state are changed under one lock. Every add, remove, kick and
 * error is appended to one of three rotating YAML log files.
 */
package fr.dornemex.whiteheads;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class WhiteHeadsPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Created by startWatchService and closed by stopWatchService; null while no watcher runs.
     */
    private WatchService watchService;
    /**
     * Single thread that blocks on the watch service; shutdownNow in stopWatchService interrupts
     * it.
     */
    private ExecutorService watchServiceExecutor;

    /**
     * Only the data-file names are watched; config.yml itself is read once at enable.
     */
    private static final String CONFIG_FILE = "config.yml";
    private static final String WHITE_HEADS_FILE = "whiteHeads.yml";
    private static final String RED_HEADS_FILE = "redHeads.yml";
    private static final String WHITE_IP_FILE = "whiteIps.yml";
    private static final String RED_IP_FILE = "redIps.yml";
    private static final String MESSAGES_FILE = "messages.yml";

    /**
     * Required for any player to use /white or /red; onCommand rejects senders without it before
     * dispatching.
     */
    private static final String PERMISSION_ADMIN = "whiteheads.admin";

    /**
     * The YAML handles are kept after loading, but lookups go through the maps below, which are
     * what saves write back.
     */
    private FileConfiguration config;
    private FileConfiguration whiteHeadsConfig;
    private FileConfiguration redHeadsConfig;
    private FileConfiguration whiteIpConfig;
    private FileConfiguration redIpConfig;
    private FileConfiguration messagesConfig;

    /**
     * Static so it can be opened from any player context; built once at enable, so page 3 shows
     * the cooldown settings read at that time.
     */
    public static ItemStack WHITEHELPBOOK;

    /**
     * UUID string to role name, as set by /white add; keys pass loadStringMapFromConfig only if
     * they parse as a UUID or an IP.
     */
    private Map<String, String> whiteHeads = new HashMap<>();
    /**
     * UUID string to a free-text reason; filled by /red add and by the cooldown auto-deny.
     */
    private Map<String, String> redHeads = new HashMap<>();
    /**
     * Address literal to free text; matched against the connecting address in onPreLogin and only
     * edited through the file.
     */
    private Map<String, String> whiteIps = new HashMap<>();
    private Map<String, String> redIps = new HashMap<>();

    /**
     * The four cooldown settings are read once in setupConfigAndFiles; handleCooldown and
     * purgeCooldownData both compare elapsed whole minutes against cooldownMinutes.
     */
    private boolean cooldownEnabled;
    private int cooldownMinutes;
    private int cooldownTriesAutoRed;
    private boolean autoRedEnabled;
    private long logSizeLimitBytes;
    /**
     * While false, pre-login still enforces the deny lists but lets everyone else in; /white stop
     * clears it and /white start or the stop-time check sets it back.
     */
    private boolean whitesOnly = true;
    /**
     * Non-null only between /white stop and the first pre-login after this instant, which restores
     * filtering.
     */
    private Instant whitelistStopTime = null;
    /**
     * Length of a /white stop pause; with the default 10 a stop at 12:00 lets unlisted players in
     * until the first attempt after 12:10.
     */
    private int whiteMaxOfflineMinutes;

    /**
     * Both cooldown maps are keyed by the UUID string. They are filled from the async pre-login
     * handler and purged from the login handler, each under the plug-in's lock.
     */
    private final Map<String, Instant> loginCooldownPlayers = new HashMap<>();
    private final Map<String, List<Instant>> loginCooldownTries = new HashMap<>();

    /**
     * Filled in setupConfigAndFiles; logThis ignores any category not among these keys.
     */
    private Map<String, File> logFiles = new HashMap<>(); // keys: ERROR, LOGIN, ACTION

    /**
     * The order matters: settings must be read before the help book is built, because page 3
     * prints the cooldown fields, and the maps must be loaded before listeners and commands can
     * read them.
     */
    @Override
    public void onEnable() {
        setupConfigAndFiles();
        loadDataFiles();
        loadMessages();
        createWhiteHelpBook();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command not declared in the plug-in descriptor, so both
        // names must be declared there.
        getCommand("white").setExecutor(this);
        getCommand("white").setTabCompleter(this);
        getCommand("red").setExecutor(this);
        getCommand("red").setTabCompleter(this);

        // Started last so the files created and loaded above do not trigger reloads during setup.
        startWatchService();

        getLogger().info("...enabled.");
        printEntries();
    }

    /**
     * Reports map sizes, after enable and after every watcher-triggered reload.
     */
    public void printEntries() {
        getLogger().info("WhiteHeads:..." + whiteHeads.size() + " entries");
        getLogger().info("WhiteIps:....." + whiteIps.size() + " entries");
        getLogger().info("RedHeads:....." + redHeads.size() + " entries");
        getLogger().info("RedIps:......." + redIps.size() + " entries");
    }

    /**
     * The watcher is stopped before saving, so the writes that follow schedule no reload tasks for
     * a plug-in that is shutting down.
     */
    @Override
    public void onDisable() {
        stopWatchService();
        saveDataFiles();
        getLogger().info("...disabled.");
    }

    /**
     * Reads settings with built-in defaults when a key is absent, then makes sure the data folder
     * and every data file exist before loadDataFiles reads them.
     */
    private void setupConfigAndFiles() {
        saveDefaultConfig();
        config = getConfig();

        cooldownEnabled = config.getBoolean("LOGIN_COOLDOWN_ENABLED", true);
        cooldownMinutes = config.getInt("LOGIN_COOLDOWN_MINUTES", 1);
        cooldownTriesAutoRed = config.getInt("COOLDOWN_TRIES_AUTORED", 10);
        autoRedEnabled = config.getBoolean("COOLDOWN_AUTORED_ENABLED", true);

        whiteMaxOfflineMinutes
                = config.getInt("WHITE_MAX_OFFLINE_IN_MINUTES", 10);

        // The int is widened to long by the long multiplier before multiplying, so large megabyte
        // counts cannot overflow; the default 1 gives 1048576 bytes.
        logSizeLimitBytes = config.getInt("LOG_SIZE_LIMIT_MB", 1) * 1024L * 1024L;

        // Log file names may be overridden under LOG_FILES in config.yml; all are resolved inside
        // the data folder.
        logFiles.put("ERROR", new File(getDataFolder(), config.getString("LOG_FILES.ERROR", "log_ERRORS.yml")));
        logFiles.put("LOGIN", new File(getDataFolder(), config.getString("LOG_FILES.LOGIN", "log_LOGINS.yml")));
        logFiles.put("ACTION", new File(getDataFolder(), config.getString("LOG_FILES.ACTION", "log_ACTIONS.yml")));

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Each call is a no-op for a file that already exists, so existing lists are never
        // overwritten.
        prepareFile(WHITE_HEADS_FILE);
        prepareFile(RED_HEADS_FILE);
        prepareFile(WHITE_IP_FILE);
        prepareFile(RED_IP_FILE);
        prepareFile(MESSAGES_FILE);
    }

    /**
     * Only creates missing files: messages.yml is copied from the jar so it has its texts, the
     * list files start as empty YAML documents.
     */
    private void prepareFile(String fileName) {
        File file = new File(getDataFolder(), fileName);
        if (!file.exists()) {
            try {
                if (fileName.equals(MESSAGES_FILE)) {
                    saveResource(fileName, false);
                } else {
                    YamlConfiguration emptyConfig = new YamlConfiguration();
                    emptyConfig.save(file);
                }
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Failed to create config file " + fileName, e);
            }
        }
    }

    /**
     * Each map is cleared before filling, so calling this again replaces contents instead of
     * merging them.
     */
    private void loadDataFiles() {
        whiteHeadsConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), WHITE_HEADS_FILE));
        whiteHeads.clear();
        loadStringMapFromConfig(whiteHeadsConfig, whiteHeads);

        redHeadsConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), RED_HEADS_FILE));
        redHeads.clear();
        loadStringMapFromConfig(redHeadsConfig, redHeads);

        whiteIpConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), WHITE_IP_FILE));
        whiteIps.clear();
        loadStringMapFromConfig(whiteIpConfig, whiteIps);

        redIpConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), RED_IP_FILE));
        redIps.clear();
        loadStringMapFromConfig(redIpConfig, redIps);
    }

    /**
     * Copies top-level entries into targetMap, turning the stored key back into its original form
     * and keeping it only if that form is a UUID or an address.
     */
    private void loadStringMapFromConfig(FileConfiguration config, Map<String, String> targetMap) {
        try {
            // getKeys(false) returns top-level keys only, matching the flat layout saveMapToYaml
            // writes.
            for (String key : config.getKeys(false)) {
                Object rawValue = config.get(key);

                getLogger().info("Loading key: " + key + ", raw value: " + rawValue);

                // Numbers, lists or sections under a key are skipped with a warning instead of
                // being turned into strings.
                if (!(rawValue instanceof String)) {
                    getLogger().warning("Skipping key " + key + " because its value is not a String but " + rawValue.getClass().getSimpleName());
                    continue;
                }

                String originalKey = fromYamlKey(key);

                // isValidIp runs first, so a UUID string is also handed to InetAddress.getByName
                // before the UUID parse is tried.
                if (isValidIp(originalKey) || isValidUUID(originalKey)) {
                    targetMap.put(originalKey, (String) rawValue);
                } else {
                    getLogger().warning("Invalid key detected in config: " + key + " - skipping");
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, leaving only the entries read before it in targetMap.
            getLogger().log(Level.WARNING, "Failed on load", e);
        }
    }

    private String toYamlKey(String key) {
        return key.replace('.', '_');
    }

    private String fromYamlKey(String key) {
        return key.replace('_', '.');
    }

    /**
     * Writes every list map back to its file, replacing the files with the in-memory contents.
     */
    private void saveDataFiles() {
        saveMapToYaml(whiteHeads, WHITE_HEADS_FILE);
        saveMapToYaml(redHeads, RED_HEADS_FILE);
        saveMapToYaml(whiteIps, WHITE_IP_FILE);
        saveMapToYaml(redIps, RED_IP_FILE);
    }

    /**
     * A fresh YamlConfiguration is built each time, so keys removed from the map disappear from
     * the file; because the file lives in the watched folder, each save is later seen by the
     * watcher and reloaded.
     */
    private synchronized void saveMapToYaml(Map<String, String> map, String fileName) {
        File file = new File(getDataFolder(), fileName);
        YamlConfiguration config = new YamlConfiguration();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries with a null key or value are not written.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String safeKey = toYamlKey(entry.getKey());
            String value = entry.getValue();

            getLogger().info("Saving key: " + safeKey + ", value: " + value);

            if (value == null) {
                config.set(safeKey, "No comment."); // JAMAIS null
            } else {
                config.set(safeKey, value);
            }
        }
        try {
            config.save(file);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to save " + fileName, e);
        }
    }

    /**
     * Also copies the default messages.yml from the jar if it was deleted between setup and
     * loading.
     */
    private void loadMessages() {
        File file = new File(getDataFolder(), MESSAGES_FILE);
        if (!file.exists()) {
            saveResource(MESSAGES_FILE, false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns a colored message for the given path; a missing key yields the path itself in red,
     * such as "Missing message: white.usage", so absent texts show up in game.
     */
    private String getMessage(String path) {
        if (messagesConfig == null) {
            return ChatColor.RED + "Missing messages config";
        }
        String message = messagesConfig.getString(path, "&cMissing message: " + path);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Rotation keeps at most one backup: the current file moves to name.backup, replacing any
     * earlier backup, and an empty file takes its place.
     */
    private void trimLogFileIfNeeded(File logFile) {
        try {
            if (!logFile.exists()) {
                return;
            }
            // With the 1 MB default a file of 1048576 bytes stays, and one byte more triggers
            // rotation.
            if (logFile.length() <= logSizeLimitBytes) {
                return;
            }

            File backupFile = new File(logFile.getAbsolutePath() + ".backup");
            Files.move(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            logFile.createNewFile();

            getLogger().info("Log file " + logFile.getName() + " exceeded size limit. Rotated backup created.");
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to trim log file: " + logFile.getName(), e);
        }
    }

    /**
     * Appends one entry to the log for the given category by reading the whole YAML list, adding
     * the new map and rewriting the file; synchronized so concurrent writers from commands and
     * login threads do not lose each other's entries.
     */
    private synchronized void logThis(String subject, String information, String action) {
        if (!logFiles.containsKey(action)) {
            getLogger().warning("Unknown log action: " + action);
            return;
        }

        File logFile = logFiles.get(action);
        // Rotating before reading means a file over the limit is replaced by an empty one and the
        // new entry starts the fresh log.
        trimLogFileIfNeeded(logFile);

        // Load existing log content
        List<Map<String, Object>> logEntries = new ArrayList<>();

        // Items under logs that are not maps are dropped, and a read failure only logs a warning,
        // so the file is then rewritten with just the new entry.
        if (logFile.exists()) {
            try {
                YamlConfiguration logConfig = YamlConfiguration.loadConfiguration(logFile);
                Object rawList = logConfig.get("logs");
                if (rawList instanceof List<?>) {
                    for (Object obj : (List<?>) rawList) {
                        if (obj instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked") // Suppress cast warning
                            Map<String, Object> entry = (Map<String, Object>) obj;
                            logEntries.add(entry);
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to load log file: " + logFile.getAbsolutePath(), e);
            }
        }

        // Add new log entry
        Map<String, Object> newEntry = new LinkedHashMap<>();
        // A LinkedHashMap keeps the field order fixed in the written YAML, with the timestamp
        // first.
        newEntry.put("timestamp", Instant.now().toString());
        newEntry.put("action", action);
        newEntry.put("uuid", subject);
        newEntry.put("message", information);
        logEntries.add(newEntry);

        // Save back to file
        YamlConfiguration newConfig = new YamlConfiguration();
        newConfig.set("logs", logEntries);

        try {
            // Recreates the folder if it was removed since startup so the save can succeed.
            if (logFile.getParentFile() != null) {
                logFile.getParentFile().mkdirs();
            }
            newConfig.save(logFile);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to write log file: " + logFile.getAbsolutePath(), e);
        }
    }

    /**
     * Watches the data folder for modifications on a background thread and hands every change to
     * one of the four list files to the main thread for reloading.
     */
    private void startWatchService() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
            Path path = getDataFolder().toPath();
            // Only modifications are registered; creating or deleting a list file triggers no
            // reload.
            path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            watchServiceExecutor = Executors.newSingleThreadExecutor();
            watchServiceExecutor.submit(() -> {
                // Runs until the executor interrupts the thread, take() is interrupted, or the key
                // becomes invalid.
                while (!Thread.currentThread().isInterrupted()) {
                    WatchKey key;
                    try {
                        // Blocks until an event arrives; closing the watch service in
                        // stopWatchService also ends this wait.
                        key = watchService.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        // OVERFLOW means events were lost and carries no file name, so it is
                        // skipped.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        // The context is the file name relative to the watched folder, which is
                        // why it is compared against the bare names.
                        Path changed = (Path) event.context();
                        // Changes to config.yml, messages.yml or the log files are ignored here.
                        if (changed.toString().equals(WHITE_HEADS_FILE)
                                || changed.toString().equals(RED_HEADS_FILE)
                                || changed.toString().equals(WHITE_IP_FILE)
                                || changed.toString().equals(RED_IP_FILE)) {

                            getLogger().info("Detected change in " + changed + ", reloading data.");

                            // Reload on the main thread after a short delay
                            Bukkit.getScheduler().runTaskLater(this, () -> {
                                reloadSingleDataFile(changed.toString());
                            }, 5L); // 5 ticks = 250ms
                        }
                    }
                    // A key must be reset to receive further events; false means the folder is no
                    // longer accessible, so the loop ends.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
            });
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to start WatchService", e);
        }
    }

    /**
     * Safe to call when startWatchService failed, since each resource is checked for null first.
     */
    private void stopWatchService() {
        if (watchServiceExecutor != null) {
            watchServiceExecutor.shutdownNow();
            watchServiceExecutor = null;
        }
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Error closing WatchService", e);
            }
            watchService = null;
        }
    }

    /**
     * Replaces one map from its file on disk; called by the watcher's scheduled task and
     * synchronized with commands and login checks that read the same maps.
     */
    private synchronized void reloadSingleDataFile(String fileName) {
        File file = new File(getDataFolder(), fileName);
        // loadConfiguration does not throw for a missing or broken file, so the map may be cleared
        // and left empty.
        YamlConfiguration newConfig = YamlConfiguration.loadConfiguration(file);
        switch (fileName) {
            case WHITE_HEADS_FILE:
                whiteHeads.clear();
                loadStringMapFromConfig(newConfig, whiteHeads);
                getLogger().info("Reloaded whiteHeads data.");
                break;
            case RED_HEADS_FILE:
                redHeads.clear();
                loadStringMapFromConfig(newConfig, redHeads);
                getLogger().info("Reloaded redHeads data.");
                break;
            case WHITE_IP_FILE:
                whiteIps.clear();
                loadStringMapFromConfig(newConfig, whiteIps);
                getLogger().info("Reloaded whiteIps data.");
                break;
            case RED_IP_FILE:
                redIps.clear();
                loadStringMapFromConfig(newConfig, redIps);
                getLogger().info("Reloaded redIps data.");
                break;
            default:
                getLogger().warning("Unrecognized file for reload: " + fileName);
        }
        printEntries();
    }

    /**
     * Builds the three-page written book opened by /white help; pages use ChatColor codes and page
     * 3 embeds the current cooldown values as text.
     */
    private void createWhiteHelpBook() {
        WHITEHELPBOOK = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) WHITEHELPBOOK.getItemMeta();
        meta.setTitle("WhiteHeads Help");
        meta.setAuthor("plugin-dev@spigot");

        // Page 1 - Whitehead command help
        String page1
                = ChatColor.DARK_AQUA + "WhiteHeads"
                + ChatColor.BOLD + " Commands\n"
                + ChatColor.GRAY + "Use /white <command>\n\n"
                + ChatColor.GOLD + "/white help" + ChatColor.GRAY + " - Show this help book\n"
                + ChatColor.GOLD + "/white add <player>" + ChatColor.GRAY + " - Add a player to whitelist\n"
                + ChatColor.GOLD + "/white remove <player>" + ChatColor.GRAY + " - Remove player from whitelist\n"
                + ChatColor.GOLD + "/white list" + ChatColor.GRAY + " - List whitelisted players\n"
                + ChatColor.GOLD + "\n<player> will autocomplete choices using online players."
                + ChatColor.GOLD + "\nwhite IP only by file editing.";

        // Page 2 - Redhead command help
        String page2
                = ChatColor.DARK_RED + "RedHeads"
                + ChatColor.BOLD + " Commands\n"
                + ChatColor.BLACK + "/red add <player>\n"
                + ChatColor.DARK_RED + "Adds a player to the whitelist.\n\n"
                + ChatColor.BLACK + "/red remove <player>\n"
                + ChatColor.DARK_RED + "Removes a player from the whitelist.\n\n"
                + ChatColor.BLACK + "/red list\n"
                + ChatColor.DARK_RED + "Lists all redlisted players."
                + ChatColor.GOLD + "\n<player> will autocomplete choices using online players."
                + ChatColor.DARK_RED + "\nred IP only by file editing.";

        // Page 3 - Cooldown and AutoRed
        String page3
                = ChatColor.DARK_RED + "Shows cooldown and autored summary:\n"
                + ChatColor.GRAY + "- Cooldown enabled: " + (cooldownEnabled ? ChatColor.DARK_GREEN + "Yes" : ChatColor.DARK_RED + "No") + "\n"
                + ChatColor.GRAY + "- Cooldown minutes: " + ChatColor.DARK_AQUA + cooldownMinutes + "\n"
                + ChatColor.GRAY + "- AutoRed enabled: " + (autoRedEnabled ? ChatColor.DARK_GREEN + "Yes" : ChatColor.DARK_RED + "No") + "\n"
                + ChatColor.GRAY + "- AutoRed tries limit: " + ChatColor.DARK_AQUA + cooldownTriesAutoRed + "\n";

        // Arrays.asList keeps the page order: commands for /white, then /red, then the cooldown
        // summary.
        meta.setPages(Arrays.asList(page1, page2, page3));
        WHITEHELPBOOK.setItemMeta(meta);
    }

    /**
     * Decides whether a UUID may log in now and records the attempt; only called from onPreLogin,
     * which holds the plug-in lock while this changes the two cooldown maps.
     */
    private boolean handleCooldown(String uuid) {
        Instant now = Instant.now();
        // With the cooldown disabled no timestamps or tries are recorded, so auto-deny listing
        // also never happens.
        if (!cooldownEnabled) {
            return true;
        }

        // The first attempt stores its time and is allowed; any later attempt is measured against
        // that stored time, which denied attempts do not move.
        if (!loginCooldownPlayers.containsKey(uuid)) {
            loginCooldownPlayers.put(uuid, now);
            loginCooldownTries.remove(uuid);
            return true;  // no cooldown yet
        }
        // Player has a cooldown active
        Instant lastLogin = loginCooldownPlayers.get(uuid);
        // toMinutes truncates, so with cooldownMinutes 1 an attempt 59 seconds after the stored
        // time gives 0 and is denied, while one at 60 seconds gives 1 and passes.
        long minutesElapsed = Duration.between(lastLogin, now).toMinutes();
        if (minutesElapsed < cooldownMinutes) {
            // Still in cooldown
            loginCooldownTries.computeIfAbsent(uuid, k -> new ArrayList<>()).add(now);
            // Tries older than the window are dropped, so only attempts inside the last
            // cooldownMinutes count toward the limit.
            loginCooldownTries.get(uuid).removeIf(t -> Duration.between(t, now).toMinutes() >= cooldownMinutes);

            int tries = loginCooldownTries.get(uuid).size();

            // With defaults 10 and 1, the tenth denied attempt inside a minute puts the UUID in
            // redHeads, writes the file and logs it; later attempts then fail the ban check once
            // they pass the cooldown.
            if (autoRedEnabled && tries >= cooldownTriesAutoRed) {
                redHeads.put(uuid, "excessive login attempts on cooldown");
                saveMapToYaml(redHeads, RED_HEADS_FILE);
                logThis(uuid, "RedHead due to an excessive login attempts", "ACTION");

                // Clearing both entries means the next attempt is treated as a first one by the
                // cooldown and reaches the deny-list check.
                loginCooldownPlayers.remove(uuid);
                loginCooldownTries.remove(uuid);

                return false;
            }

            return false; // Deny login due to cooldown
        } else {
            // Cooldown expired, reset cooldown tries and timestamps
            loginCooldownPlayers.put(uuid, now);
            // The new timestamp restarts the window, so even a successful login blocks another for
            // cooldownMinutes.
            loginCooldownTries.remove(uuid);
            return true;
        }
    }

    /**
     * Drops cooldown entries whose stored time is at least cooldownMinutes old, and try lists
     * whose every entry is that old; an empty list also matches allMatch and is removed.
     */
    private synchronized void purgeCooldownData() {
        Instant now = Instant.now();
        loginCooldownPlayers.entrySet().removeIf(e
                -> Duration.between(e.getValue(), now).toMinutes() >= cooldownMinutes);
        loginCooldownTries.entrySet().removeIf(e
                -> e.getValue().stream().allMatch(t
                        -> Duration.between(t, now).toMinutes() >= cooldownMinutes));
    }

    /**
     * Only players holding the admin permission can run either command; the console gets a
     * refusal, and returning false for an unknown name makes Bukkit show the usage text.
     */
    @Override
    public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (!player.hasPermission(PERMISSION_ADMIN)) {
                sender.sendMessage("You do not have the permission.");
                return true;
            }

            if (command.getName().equalsIgnoreCase("white")) {
                return handleWhiteCommand(sender, args);
            } else if (command.getName().equalsIgnoreCase("red")) {
                return handleRedCommand(sender, args);
            }
            return false;
        } else {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
    }

    /**
     * Dispatches /white subcommands; help opens the book, add needs the target online, and remove
     * takes the stored UUID key, not a player name.
     */
    private boolean handleWhiteCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(getMessage("white.usage"));
            return true;
        }

        String subCommand = args[0];

        // help is handled before the switch and compared case-insensitively like the others.
        if (subCommand.equalsIgnoreCase("help")) {
            if (sender instanceof Player player) {
                player.openBook(WHITEHELPBOOK);
                return true;
            } else {
                sender.sendMessage("This command can only be used by players.");
                return true;
            }
        }

        // Lowercasing makes ADD and Add match the same case as add.
        switch (subCommand.toLowerCase()) {
            case "add":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(getMessage("white.only_player"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(getMessage("white.add.usage"));
                    return true;
                }
                String playerName = args[1];
                // getPlayerExact matches the full name ignoring case, so partial names find
                // nobody.
                Player targetPlayer = Bukkit.getPlayerExact(playerName);
                if (targetPlayer == null || !targetPlayer.isOnline()) {
                    sender.sendMessage(getMessage("white.add.player_offline"));
                    return true;
                }
                String uuidAdd = targetPlayer.getUniqueId().toString();
                // The optional third argument is the role; without it the value is "default".
                String roleAdd = (args.length >= 3) ? args[2] : "default";
                whiteHeads.put(uuidAdd, roleAdd);
                saveMapToYaml(whiteHeads, WHITE_HEADS_FILE);
                sender.sendMessage(getMessage("white.add.success").replace("{player}", playerName).replace("{role}", roleAdd));
                logThis(uuidAdd, "Added to whiteHeads with role " + roleAdd, "ACTION");
                break;

            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("white.remove.usage"));
                    return true;
                }
                // The argument is used as the map key directly, so it must be the UUID as shown by
                // /white list.
                String uuidRemove = args[1];
                if (whiteHeads.remove(uuidRemove) != null) {
                    saveMapToYaml(whiteHeads, WHITE_HEADS_FILE);
                    sender.sendMessage(getMessage("white.remove.success").replace("{key}", uuidRemove));
                    logThis(uuidRemove, "Removed from whiteHeads", "ACTION");
                } else {
                    sender.sendMessage(getMessage("white.remove.not_found").replace("{key}", uuidRemove));
                }
                break;

            case "list":
                if (whiteHeads.isEmpty()) {
                    sender.sendMessage(getMessage("white.list.empty"));
                } else {
                    sender.sendMessage(getMessage("white.list.header"));
                    whiteHeads.forEach((uuid, role) -> sender.sendMessage("- " + uuid + " : " + role));
                }
                break;

            // Filtering is not switched back by a timer; onPreLogin restores it on the first
            // attempt after whitelistStopTime.
            case "stop":
                // Stop the whitelist enforcement
                whitesOnly = false;
                // Set a stop time (configured number of minutes from now)
                whitelistStopTime = Instant.now().plus(Duration.ofMinutes(whiteMaxOfflineMinutes));

                // The {minutes} placeholder is filled from the configured pause length.
                sender.sendMessage(getMessage("white.stop.success")
                        .replace("{minutes}", String.valueOf(whiteMaxOfflineMinutes)));
                logThis("system", "Whitelist filtering stopped for " +
                        whiteMaxOfflineMinutes + " minutes",
                        "ACTION"
                );
                break;

            // Clearing whitelistStopTime prevents a later auto-restart log entry for a pause that
            // has already ended.
            case "start":
                // Start or resume the whitelist enforcement
                if (whitesOnly) {
                    sender.sendMessage(getMessage("start.already"));
                } else {
                    whitesOnly = true;
                    whitelistStopTime = null;
                    sender.sendMessage(getMessage("white.start.success"));
                    logThis("system", "Whitelist filtering started", "ACTION");
                }
                break;

            default:
                sender.sendMessage(getMessage("white.usage"));
                break;
        }

        return true;
    }

    /**
     * Dispatches /red subcommands; add requires both a key and a comment, and the key and comment
     * are stored as typed.
     */
    private boolean handleRedCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(getMessage("red.usage"));
            return true;
        }

        String subCommand = args[0];

        switch (subCommand.toLowerCase()) {
            case "add":
                // The comment is only args[2], so extra words after it are not stored.
                if (args.length < 3) {
                    sender.sendMessage(getMessage("red.add.usage"));
                    return true;
                }
                // The key is not checked here; loadStringMapFromConfig later keeps it on reload
                // only if it parses as a UUID or an address.
                String uuidAdd = args[1];
                String comment = args[2];
                redHeads.put(uuidAdd, comment);
                saveMapToYaml(redHeads, RED_HEADS_FILE);
                sender.sendMessage(getMessage("red.add.success").replace("{uuid}", uuidAdd).replace("{comment}", comment));
                logThis(uuidAdd, "Added to redHeads with comment: " + comment, "ACTION");
                break;

            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(getMessage("red.remove.usage"));
                    return true;
                }
                String uuidRemove = args[1];
                if (redHeads.remove(uuidRemove) != null) {
                    saveMapToYaml(redHeads, RED_HEADS_FILE);
                    sender.sendMessage(getMessage("red.remove.success").replace("{uuid}", uuidRemove));
                    logThis(uuidRemove, "Removed from redHeads", "ACTION");
                } else {
                    sender.sendMessage(getMessage("red.remove.not_found").replace("{uuid}", uuidRemove));
                }
                break;

            case "list":
                if (redHeads.isEmpty()) {
                    sender.sendMessage(getMessage("red.list.empty"));
                } else {
                    sender.sendMessage(getMessage("red.list.header"));
                    redHeads.forEach((uuid, redComment) -> sender.sendMessage("- " + uuid + " : " + redComment));
                }
                break;

            default:
                sender.sendMessage(getMessage("red.usage"));
                break;
        }

        return true;
    }

    /**
     * Accepts anything InetAddress.getByName resolves: a literal address parses without a lookup,
     * while a host name may require a DNS query.
     */
    private boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        try {
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text it cannot parse, which is mapped to
     * false.
     */
    public boolean isValidUUID(String uuidString) {
        try {
            UUID.fromString(uuidString);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Suggests the subcommands help, add, remove and list for the first argument, online player
     * names after add, and stored keys of the matching map after remove; nothing beyond the second
     * argument.
     */
    @Override
    public synchronized List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) {
            return Collections.emptyList();
        }

        String cmd = command.getName().toLowerCase();
        if (!cmd.equals("white") && !cmd.equals("red")) {
            return Collections.emptyList();
        }

        // Lowercased once so the sub-command checks below are case-insensitive.
        String sub = args[0].toLowerCase();

        if (args.length == 1) {
            // subcommande autocomplétion : help, add, remove, list
            return filterStartingWith(Arrays.asList("help", "add", "remove", "list"), args[0]);
        }

        if (args.length == 2) {
            // Si c'est la sous-commande "add", on complète avec les noms de joueurs connectés
            if (sub.equals("add")) {
                List<String> playerNames = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    playerNames.add(p.getName());
                }
                return filterStartingWith(playerNames, args[1]);
            }

            // Si c'est la sous-commande "remove", autocomplète avec la liste des uuids dans le fichier
            if (sub.equals("remove")) {
                // The key set matching the command name is copied into a list before filtering.
                Set<String> uuids = cmd.equals("white") ? whiteHeads.keySet() : redHeads.keySet();
                return filterStartingWith(new ArrayList<>(uuids), args[1]);
            }

            // Pour "list" pas besoin d'argument
            return Collections.emptyList();
        }

        // Pour les commandes qui ont plus d'arguments, on ne fait rien
        return Collections.emptyList();
    }

    // Utilitaire pour filtrer les suggestions commençant par la chaîne entrée par l'utilisateur
    private List<String> filterStartingWith(Collection<String> options, String input) {
        // An empty input returns every option, so pressing tab after a space lists all choices.
        if (input == null || input.isEmpty()) {
            return new ArrayList<>(options);
        }
        String inputLower = input.toLowerCase();
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            // Prefix matching is case-insensitive: input "st" matches "Steve" and "stone".
            if (option.toLowerCase().startsWith(inputLower)) {
                filtered.add(option);
            }
        }
        return filtered;
    }

    // PRELOGIN Event Handler
    @EventHandler
    public synchronized void onPreLogin(AsyncPlayerPreLoginEvent ev) {
        // Checks run in a fixed order, each ending the method on failure: whitelist pause expiry,
        // UUID and IP checks, cooldown, deny lists by UUID or address, then the allow lists only
        // while filtering is on; any exception denies the login.
        try {
            // Validate input
            Bukkit.getLogger().info("...PreLogin event.");
            UUID playerUuidObj = ev.getUniqueId();
            String playerUuid = playerUuidObj.toString();
            String playerName = ev.getName();
            String playerIp = (ev.getAddress() != null) ? ev.getAddress().getHostAddress() : "";
            // Check both red and white lists

            if (whitelistStopTime != null && Instant.now().isAfter(whitelistStopTime)) {
                // The pause is checked here because no timer runs; with no login attempts
                // filtering stays off past the stop time.
                whitesOnly = true;
                whitelistStopTime = null;
                logThis("system", "Whitelist filtering auto restarted after stop period", "ACTION");
            }
            
            if (playerUuidObj == null) {
                logThis("---", "NO UUID FOUND", "ERROR");
                ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "NO VALID UUID");
                return;
            }

            if (playerIp == null) {
                logThis(playerUuid, "NO IP", "ERROR");
                ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "NO IP");
                return;
            }
            // Addresses that fail to resolve are logged under ERROR and kicked before they count
            // toward the cooldown.
            if (!isValidIp(playerIp)) {
                logThis(playerUuid, "INVALID IP: " + playerIp, "ERROR");
                ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "INVALID IP");
                return;
            }

            // Check player cooldown and handles redhead for tries
            if (!handleCooldown(playerUuid)) {
                // The cooldown runs before the deny lists, so attempts by deny-listed players also
                // count toward auto-deny listing.
                ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, getMessage("cooldown.kick.message"));
                return;
            }

            // Anything after the first colon is dropped before the IP lists are checked, except in
            // an IPv6 address, whose groups are separated by colons.
            String cleanIp = (ev.getAddress() instanceof Inet6Address ? playerIp : playerIp.split(":")[0]).trim();

            // Check bans
            boolean isBanned = redHeads.containsKey(playerUuid) || redIps.containsKey(cleanIp);
            // Deny lists win over allow lists: a UUID in both is kicked as banned.
            if (isBanned) {
                ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, getMessage("red.kick.banned"));
                return;
            }

            // With filtering paused, anyone not deny-listed is let in without being logged.
            if (!whitesOnly) {
                return;
            }

            // Check whitelist restricted
            boolean isWhitelisted = whiteHeads.containsKey(playerUuid) || whiteIps.containsKey(cleanIp);
            // Either the UUID or the connecting address is enough to pass, and the pass is logged
            // under LOGIN.
            if (isWhitelisted) {
                logThis(playerUuid, "PRELOGIN WHITELIST ALLOWED FOR " + playerName, "LOGIN");
                ev.allow();
                return;
            }

            // Not in whitelist, kick
            logThis(playerUuid, "KICK NOT WHITELIST " + playerName + ":" + playerIp, "ACTION");
            // Rejected unlisted players are logged under ACTION together with their name and
            // address.
            ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, getMessage("white.kick.not_whitelisted"));
        } catch (Exception e) {
            // The catch makes the handler fail closed: any unexpected error denies access.
            logThis("---", "EVENT PRELOGIN failed", "ERROR");
            ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "INVALID ACCESS");
        }
    }

    // LOGIN Event Handler
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Runs after a successful pre-login; it only logs the connection and purges cooldown data,
        // and a missing player or UUID is kicked.
        Player player = event.getPlayer();
        if (player == null) {
            logThis("---", "Login event no player", "ERROR");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "No player.");
            return;
        }

        UUID playerUuidObj = player.getUniqueId();
        if (playerUuidObj == null) {
            logThis("---", "Login event no UUID", "ERROR");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, "No UUID.");
            return;
        }

        String playerUuid = playerUuidObj.toString();
        // InetAddress.toString prints host name and literal separated by a slash, so these values
        // differ in form from the plain literal used in the IP lists.
        String ip = event.getAddress().toString();
        String hostname = event.getHostname();
        String realIp = event.getRealAddress().toString();

        String msg = "NAME: " + player.getName()
                + " IP: " + ip
                + " HOST: " + hostname
                + " REALIP: " + realIp;

        // Purging here keeps the cooldown maps from growing, since stale entries are only removed
        // on successful logins or by expiry in handleCooldown.
        purgeCooldownData();
        logThis(playerUuid, msg, "LOGIN");
    }
}
