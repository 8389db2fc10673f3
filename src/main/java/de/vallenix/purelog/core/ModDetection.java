package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.version.VersionSupport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModDetection {
   /**
    * Stored in place of a null result because ConcurrentHashMap rejects null values. It separates
    * "looked up, no match" from "not cached yet". The lookups compare against the same literal, so
    * both must stay equal.
    */
   private static final String NO_MOD = "__NO_MATCH__";
   private static final Map<String, String> MOD_CACHE = new ConcurrentHashMap<>();
   private static final Map<String, String> TEXT_MOD_CACHE = new ConcurrentHashMap<>();
   private static final int ENTRY_CACHE_MAX = 8192;
   /**
    * Access-ordered LinkedHashMap (third argument true), so it evicts the least recently used
    * entry once size passes 8192. It is not thread-safe, so clearing it is done under its own
    * lock.
    */
   private static final java.util.LinkedHashMap<Integer, String> ENTRY_CACHE = new java.util.LinkedHashMap<Integer, String>(ENTRY_CACHE_MAX, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
         return size() > ENTRY_CACHE_MAX;
      }
   };
   /**
    * Lazily built by ensureNormalizedMods and reset to null by clearCaches and on enabling the mod
    * list. Two threads may both build it, and the later write replaces the earlier.
    */
   private static volatile List<String[]> NORMALIZED_MODS = null;
   // When false, logger-based lookups are skipped and the mod id source in
   // buildEffectiveModIds falls back to the on-disk jar scan.
   private static volatile boolean modListEnabled = false;

   private ModDetection() {
   }

   public static void setModListEnabled(boolean enabled) {
      // Repeating the current value returns early, so caches are not cleared needlessly.
      if (modListEnabled == enabled) return;
      modListEnabled = enabled;
      if (enabled) {
         // Results cached while disabled are no longer valid.
         MOD_CACHE.clear();
         TEXT_MOD_CACHE.clear();
         NORMALIZED_MODS = null;
      }
   }

   public static boolean isModListEnabled() {
      return modListEnabled;
   }

   public static List<String> deriveAllForEntry(LogEntry entry) {
      List<String> out = new ArrayList<>();
      if (entry == null) {
         return out;
      }

      // Special case: Vanilla "Found a missing id from the world" is emitted by the game and
      // should always be tagged as minecraft, never treated as a mod-specific issue.
      String specialMsg = entry.message();
      // This is the same string as the plain "minecraft" hint added
      // below. This early return also skips all mod matching.
      if (specialMsg != null && specialMsg.contains("Found a missing id from the world")) {
         out.add("minecraft");
         return out;
      }

      // Collect candidates by earliest appearance position in any searchable field
      java.util.Map<String, Integer> candidatePositions = new java.util.LinkedHashMap<>();

      // Prepare combined searchable text
      String modBlock = entry.mod();
      String originBlock = entry.origin();
      String sourceBlock = entry.blockSource();
      String loggerBlock = entry.logger();
      String message = entry.message();

      // Combine all fields into one haystack so positions are comparable across fields
      StringBuilder combined = new StringBuilder(256);
      // Fields go in a fixed order: mod, origin, block source, logger, message. So a hit in an
      // earlier field gets a smaller position and sorts first. Each non-empty field is followed by
      // a space; null or empty fields add nothing.
      appendAndGetPos(combined, modBlock);
      appendAndGetPos(combined, originBlock);
      appendAndGetPos(combined, sourceBlock);
      appendAndGetPos(combined, loggerBlock);
      appendAndGetPos(combined, message);
      String haystack = combined.toString();
      String haystackLower = haystack.toLowerCase(java.util.Locale.ROOT);

      // Pseudo-mods (e.g., "powah") matched substring-wise (client or server list, depending on context)
      List<String> pseudoMods = effectivePseudoMods();
      for (String pm : pseudoMods) {
         if (pm == null || pm.isEmpty()) continue;
         int idx = indexOfIgnoreCase(haystack, pm);
         if (idx >= 0) addCandidate(candidatePositions, pm, idx);
      }

      // 2) IDs from the effective mod list (case-insensitive substring match); forge is skipped
      List<String> modIds = null;
      // If the id list cannot be built, only pseudo-mods and the minecraft hint can produce
      // results.
      try { modIds = buildEffectiveModIds(); } catch (Throwable ignored) {}
      if (modIds != null && !modIds.isEmpty()) {
         // Prefix match for namespaced keys like "alexscaves:..." (case-insensitive)
         String namespace = extractLeadingNamespace(message);
         // The namespace comes from the message only, but its position is searched in the whole
         // haystack.
         if (namespace != null && !namespace.isEmpty() && !namespace.equalsIgnoreCase("minecraft") && !namespace.equalsIgnoreCase("forge")) {
            for (String id : modIds) {
               if (id != null && id.equalsIgnoreCase(namespace)) {
                  int idx = indexOfIgnoreCase(haystack, namespace);
                  if (idx >= 0) addCandidate(candidatePositions, id, idx);
                  break;
               }
            }
         }

         // 1) case-insensitive substring match against all field values
         for (String id : modIds) {
            if (id == null || id.isEmpty()) continue;
            // Forge is explicitly ignored here
            if (id.equalsIgnoreCase("forge")) continue;
            int idx = indexOfIgnoreCase(haystack, id);
            if (idx >= 0) addCandidate(candidatePositions, id, idx);
         }

         // 1b) flexible fallback: match IDs like "alexscaves" against strings like "Alex's Caves"
         //     by comparing names with non-alphanumeric characters removed (case-insensitive)
         for (String id : modIds) {
            if (id == null || id.isEmpty()) continue;
            if (id.equalsIgnoreCase("forge")) continue;
            String key = canonicalKey(id);
            // Ids already found by the exact pass are skipped, so the normalized pass only adds
            // new names.
            if (candidatePositions.containsKey(key)) continue; // already matched exactly
            String normId = normalize(id);
            if (normId.isEmpty()) continue;
            String normHay = normalize(haystack);
            int normIdx = normHay.indexOf(normId);
            if (normIdx >= 0) {
               // Maps the index in the normalized text back to an approximate haystack position by
               // proportion. For example, index 10 in a 100-char normalized text of a 200-char
               // haystack gives 20. The long cast keeps the product from overflowing int.
               int approx = normHay.isEmpty() ? 0 : (int) ((long) normIdx * haystack.length() / normHay.length());
               addCandidate(candidatePositions, id, approx);
            }
         }
      }

      // 3) minecraft hint: net.minecraft.* or net.minecraftforge.* anywhere
      boolean minecraftFound = haystackLower.contains("net.minecraft.") || haystackLower.contains("net.minecraftforge.");
      // "minecraft" always comes first, whatever its position.
      if (minecraftFound) out.add("minecraft");

      // 4) Order by earliest appearance for detected candidates (excluding minecraft already added)
      List<java.util.Map.Entry<String, Integer>> sorted = new ArrayList<>(candidatePositions.entrySet());
      // List.sort is stable, so equal positions keep their insertion order: pseudo-mods, then
      // namespace, then exact, then normalized.
      sorted.sort(java.util.Comparator.comparingInt(java.util.Map.Entry::getValue));
      for (java.util.Map.Entry<String, Integer> e : sorted) {
         // Skip if minecraft was already added and this is the minecraft key (case-insensitive)
         String name = e.getKey();
         if (minecraftFound && "minecraft".equalsIgnoreCase(name)) continue;
         out.add(name);
      }
      // 5) If minecraft is found together with more than two others, keep only minecraft
      if (minecraftFound) {
         // [minecraft, a, b] is kept as is; [minecraft, a, b, c] collapses to [minecraft].
         if (out.size() > 3) {
            out.clear();
            out.add("minecraft");
         }
      }
      return out;
   }

   /**
    * Returns the offset where the field starts; callers here ignore it.
    */
   private static int appendAndGetPos(StringBuilder sb, String s) {
      int pos = sb.length();
      if (s != null && !s.isEmpty()) {
         sb.append(s).append(' ');
      }
      return pos;
   }

   private static void addCandidate(java.util.Map<String, Integer> map, String name, int pos) {
      if (name == null || name.isEmpty()) return;
      String key = canonicalKey(name);
      Integer prev = map.get(key);
      // A later, earlier-positioned match updates the value but keeps the key's original insertion
      // slot in the LinkedHashMap.
      if (prev == null || pos < prev) {
         // Keep the earliest position per canonical key
         if (prev == null) {
            map.put(key, pos);
         } else {
            map.put(key, pos);
         }
      }
   }

   private static String canonicalKey(String name) {
      return name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
   }

   private static int indexOfIgnoreCase(String haystack, String needle) {
      if (haystack == null || needle == null || needle.isEmpty()) return -1;
      // Locale.ROOT keeps case mapping independent of the default locale, such as Turkish dotted
      // and dotless i.
      String h = haystack.toLowerCase(java.util.Locale.ROOT);
      String n = needle.toLowerCase(java.util.Locale.ROOT);
      return h.indexOf(n);
   }

   private static List<String> effectivePseudoMods() {
      try {
         // Client settings take precedence; effectiveClientSettings returns null on a dedicated
         // server, so server settings apply there.
         LogSettings cs = effectiveClientSettings();
         if (cs != null) {
            if (!cs.isLogDetectionPseudoModsEnabled()) return java.util.Collections.emptyList();
            return cs.getPseudoMods();
         }
         ServerLogSettings ss = effectiveServerSettings();
         if (ss != null) {
            if (!ss.isServerLogDetectionPseudoModsEnabled()) return java.util.Collections.emptyList();
            return ss.getServerPseudoMods();
         }
      } catch (Throwable ignored2) {}
      return java.util.Collections.emptyList();
   }

   /**
    * Multiple names are joined with '/', for example [minecraft, jei] gives "minecraft/jei".
    * Returns null when nothing matched.
    */
   public static String deriveForEntry(LogEntry entry) {
      if (entry == null) return null;
      List<String> all = deriveAllForEntry(entry);
      if (all.isEmpty()) return null;
      if (all.size() == 1) return all.get(0);
      // Join plain names (unwrapped) with '/', preserving order
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < all.size(); i++) {
         if (i > 0) sb.append('/');
         sb.append(all.get(i));
      }
      return sb.toString();
   }

   public static String deriveLive(String message, String logger, String thread) {
      // The message is tried first. The logger is used only when the message yields nothing, and
      // the OptiFine check only when the logger lookup also fails.
      if (message != null && !message.isEmpty()) {
         String viaText = deriveFromMessage(message);
         if (viaText != null) return viaText;
      }
      if (logger != null && !logger.isEmpty()) {
         String viaLogger = deriveFromLogger(logger);
         if (viaLogger != null) return viaLogger;

         // Special case: OptiFine loggers
         if (containsIgnoreCase(logger, "OptiFine")) return "OptiFine";
      }
      return null;
   }

   public static String deriveFromLogger(String logger) {
      if (logger == null || logger.isEmpty()) {
         return null;
      }
      // When the mod list is disabled, Forge's mod list is not consulted.
      if (!modListEnabled) {
         return null;
      } else {
         // Cached per full logger name, including misses through NO_MOD.
         String cached = MOD_CACHE.get(logger);
         if (cached != null) {
            return "__NO_MATCH__".equals(cached) ? null : cached;
         } else {
            String result = null;
            boolean modListWasEmpty = false;

            try {
               List<String> modIds = VersionSupport.getLoadedModIds();
               if (modIds != null && !modIds.isEmpty()) {
                  String lower = logger.toLowerCase(Locale.ROOT);

                  for (String id : modIds) {
                     // The first id in list order that the logger contains wins. The result is
                     // lowercased, unlike deriveFromMessage, which returns the id as listed.
                     if (id != null && !id.isEmpty() && !id.equalsIgnoreCase("forge") && lower.contains(id.toLowerCase(Locale.ROOT))) {
                        result = id.toLowerCase(Locale.ROOT);
                        break;
                     }
                  }
               } else {
                  modListWasEmpty = true;
               }
            } catch (Throwable t) {
               // Errors are not cached, so the logger is evaluated again on the next call.
               return null;
            }

            // Do not cache while the mod list is empty; it may become
            // available later and the logger must be re-evaluated then.
            if (!modListWasEmpty) {
               MOD_CACHE.put(logger, result == null ? NO_MOD : result);
            }

            return result;
         }
      }
   }

   public static String deriveFromMessage(String message) {
      if (message == null || message.isEmpty()) {
         return null;
      }
      // The prefix keeps message keys in their own key space. Each distinct message adds one entry
      // until clearCaches.
      String cacheKey = "__msg|" + message;
      String cached = TEXT_MOD_CACHE.get(cacheKey);
      if (cached != null) {
         return "__NO_MATCH__".equals(cached) ? null : cached;
      } else {
         String found = null;
         boolean modListWasEmpty = false;

         try {
            // 1) Namespace prefix: "abc:..." hat Vorrang (case-insensitive)
            String namespace = extractLeadingNamespace(message);

            List<String> modIds = buildEffectiveModIds();
            if (modIds != null && !modIds.isEmpty()) {
               if (namespace != null && !namespace.isEmpty() && !namespace.equalsIgnoreCase("minecraft") && !namespace.equalsIgnoreCase("forge")) {
                  for (String id : modIds) {
                     if (id != null && id.equalsIgnoreCase(namespace)) {
                        found = id;
                        break;
                     }
                  }
               }

               // 2) exact contains (case-insensitive) als erster Treffer
               if (found == null) {
                  // modIds is sorted longest first, so "alexscaves" is tested before "alex" and
                  // the longer id wins.
                  for (String idx : modIds) {
                     if (idx != null && !idx.isEmpty() && !idx.equalsIgnoreCase("forge") && containsIgnoreCase(message, idx)) {
                        found = idx;
                        break;
                     }
                  }
               }

               // 2b) optional pseudo-mod search
               if (found == null) found = findPseudoMod(message);

               // 3) best normalized match (longest substring wins)
               if (found == null) found = findNormalizedMod(message);
            } else {
               modListWasEmpty = true;
               found = null;
            }
         } catch (Throwable t) {
            // A failure is treated like an empty list: the result is returned but not cached.
            modListWasEmpty = true;
         }

         // Case-sensitive, and "net.minecraftforge." does not contain "net.minecraft.". This
         // fallback applies even when nothing is cached.
         if (found == null && message.contains("net.minecraft.")) {
            found = "minecraft";
         }

         if (!modListWasEmpty) {
            TEXT_MOD_CACHE.put(cacheKey, found == null ? NO_MOD : found);
         }

         return found;
      }
   }

   /**
    * modListEnabled is left unchanged.
    */
   public static void clearCaches() {
      MOD_CACHE.clear();
      TEXT_MOD_CACHE.clear();
      // Entry-Cache unter Lock — LinkedHashMap ist nicht Thread-safe.
      synchronized (ENTRY_CACHE) { ENTRY_CACHE.clear(); }
      NORMALIZED_MODS = null;
   }

   /**
    * Sammelt alle bekannten Mod-IDs (effektive Settings).
    *
    * Quellen, je nach Settings:
    * - Mod-Liste aus, Jar-Scan an → IDs aus dem Scan des "mods"-Ordners.
    * - Mod-Liste an, Jar-Scan an  → VersionSupport.getAllKnownModIds().
    * - Mod-Liste an, Jar-Scan aus → Forge-Mod-List (getLoadedModIds).
    *
    * Zusätzlich: aktivierte Pseudo-Mods (client vs. server).
    * Ergebnis ist nach Länge absteigend sortiert.
    */
   private static List<String> buildEffectiveModIds() {
      // Exact duplicates across sources collapse; ids differing only in case both stay.
      LinkedHashSet<String> out = new LinkedHashSet<>();

      // Jar-Scan ist standardmäßig aktiv, sofern die Settings nichts anderes sagen.
      boolean jarScan = true;
      try {
         LogSettings cs = effectiveClientSettings();
         if (cs != null) {
            jarScan = cs.isLogDetectionJarScanEnabled();
         } else {
            ServerLogSettings ss = effectiveServerSettings();
            if (ss != null) {
               jarScan = ss.isServerLogDetectionJarScanEnabled();
            }
         }
      } catch (Throwable ignored) {}

      if (!modListEnabled) {
         // Mod list off → no Forge mod-list lookups; only the on-disk jar scan (if enabled).
         if (jarScan) {
            // List every mod id found in the jars of the "mods" directory.
            try {
               Path gameDir = VersionSupport.getFmlGameDir();
               if (gameDir != null) {
                  List<String> jarIds = ModJarScanner.scanOnce(gameDir.resolve("mods"));
                  if (jarIds != null) out.addAll(jarIds);
               }
            } catch (Throwable ignored) {}
         }
      } else if (jarScan) {
         try {
            List<String> all = VersionSupport.getAllKnownModIds();
            if (all != null) out.addAll(all);
         } catch (Throwable ignored) {}
      } else {
         try {
            List<String> forge = VersionSupport.getLoadedModIds();
            if (forge != null) out.addAll(forge);
         } catch (Throwable ignored) {}
      }

      // Pseudo-mods (client or server, depending on the current context)
      try {
         LogSettings cs = effectiveClientSettings();
         if (cs != null) {
            if (cs.isLogDetectionPseudoModsEnabled()) {
               List<String> pm = cs.getPseudoMods();
               if (pm != null) out.addAll(pm);
            }
         } else {
            ServerLogSettings ss = effectiveServerSettings();
            if (ss != null && ss.isServerLogDetectionPseudoModsEnabled()) {
               List<String> pm = ss.getServerPseudoMods();
               if (pm != null) out.addAll(pm);
            }
         }
      } catch (Throwable ignored) {}

      List<String> list = new ArrayList<>(out);
      // Longest first ensures stable best-match selection for normalized search
      list.sort((a, b) -> {
         int byLen = Integer.compare(b.length(), a.length());
         if (byLen != 0) return byLen;
         // Equal lengths fall back to natural string order, so the result does not depend on the
         // order the sources returned.
         return a.compareTo(b);
      });
      return list;
   }

   /**
    * Find the first namespace in the form "abc:..." anywhere in the message (lowercase letters, digits, '_').
    * Returns the namespace or null if none was found.
    */
   private static String extractLeadingNamespace(String message) {
      if (message == null || message.isEmpty()) return null;
      int n = message.length();
      int i = 0;
      while (i < n) {
         char c = message.charAt(i);
         // A candidate must start with a lowercase letter or digit. '_' is allowed only after the
         // first character. For example, "Mod:x" gives "od", which is rejected because 'M'
         // precedes it.
         if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
            int start = i;
            while (i < n) {
               char cc = message.charAt(i);
               if ((cc >= 'a' && cc <= 'z') || (cc >= '0' && cc <= '9') || cc == '_') i++;
               else break;
            }
            if (i < n && message.charAt(i) == ':') {
               String candidate = message.substring(start, i);
               // Skip noise that commonly precedes a ':' but isn't a namespace:
               //   - candidates preceded by '.' or an alphanumeric character
               //   - URL schemes and common package/domain prefixes ("http", "net", "java", ...)
               //   - minecraft/forge, which should never feed a namespace
               if (candidate.length() >= 2 && candidate.length() <= 64) {
                  // 0 stands for the start of the message and counts as neither dot nor
                  // alphanumeric.
                  char before = (start > 0) ? message.charAt(start - 1) : 0;
                  boolean beforeIsDot = before == '.';
                  boolean beforeIsLetter = (before >= 'a' && before <= 'z')
                          || (before >= 'A' && before <= 'Z')
                          || (before >= '0' && before <= '9');
                  if (!beforeIsDot && !beforeIsLetter) {
                     String lower = candidate.toLowerCase(java.util.Locale.ROOT);
                     if (lower.equals("http") || lower.equals("https") || lower.equals("file")
                             || lower.equals("net") || lower.equals("com") || lower.equals("org")
                             || lower.equals("de") || lower.equals("java") || lower.equals("by")
                             || lower.equals("minecraft") || lower.equals("forge")) {
                        // skip, continue scanning for a later colon
                     } else {
                        return candidate;
                     }
                  }
               }
            }
            // continue scan after current position
            continue;
         }
         i++;
      }
      return null;
   }

   private static String findPseudoMod(String message) {
      if (message == null || message.isEmpty()) return null;
      try {
         LogSettings cs = effectiveClientSettings();
         if (cs != null) {
            if (!cs.isLogDetectionPseudoModsEnabled()) return null;
            // Returns the first configured pseudo-mod found, in list order and with its configured
            // case.
            for (String pm : cs.getPseudoMods()) {
               if (pm != null && !pm.isEmpty() && containsIgnoreCase(message, pm)) return pm;
            }
            return null;
         }
         ServerLogSettings ss = effectiveServerSettings();
         if (ss != null) {
            if (!ss.isServerLogDetectionPseudoModsEnabled()) return null;
            for (String pm : ss.getServerPseudoMods()) {
               if (pm != null && !pm.isEmpty() && containsIgnoreCase(message, pm)) return pm;
            }
            return null;
         }
      } catch (Throwable ignored) {}
      return null;
   }

   private static String findNormalizedMod(String message) {
      List<String[]> mods = ensureNormalizedMods(); // entries: [normalizedId, originalId], sorted by normalized length desc
      if (mods == null || mods.isEmpty()) return null;
      String normMessage = normalize(message);
      if (normMessage.isEmpty()) return null;
      for (String[] pair : mods) {
         String normId = pair[0];
         if (normId == null || normId.isEmpty()) continue;
         // Longest normalized ids are tested first, so "alexscaves" beats "alex" in "Alex's
         // Caves". The original id is returned.
         if (normMessage.contains(normId)) {
            return pair[1];
         }
      }
      return null;
   }

   private static List<String[]> ensureNormalizedMods() {
      List<String[]> cached = NORMALIZED_MODS;
      if (cached != null) return cached;
      try {
         List<String> ids = buildEffectiveModIds();
         // A null or empty id list is not cached, so the list is rebuilt on every call until ids
         // appear.
         if (ids == null || ids.isEmpty()) return null;
         List<String[]> out = new ArrayList<>(ids.size());
         Set<String> seen = new HashSet<>();
         for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            if (id.equalsIgnoreCase("forge")) continue;
            String norm = normalize(id);
            if (norm.isEmpty()) continue;
            // When several ids normalize alike, only the first, in buildEffectiveModIds order, is
            // kept.
            if (!seen.add(norm)) continue;
            out.add(new String[]{norm, id});
         }
         // longest first by normalized id
         out.sort((a, b) -> Integer.compare(b[0].length(), a[0].length()));
         NORMALIZED_MODS = out;
         return out;
      } catch (Throwable t) {
         return null;
      }
   }

   private static String normalize(String s) {
      if (s == null || s.isEmpty()) return "";
      StringBuilder sb = new StringBuilder(s.length());
      String lower = s.toLowerCase(java.util.Locale.ROOT);
      for (int i = 0; i < lower.length(); i++) {
         char c = lower.charAt(i);
         // Only ASCII letters and digits survive; "Alex's Caves" becomes "alexscaves" and
         // non-ASCII letters are dropped.
         if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
      }
      return sb.toString();
   }

   private static boolean containsIgnoreCase(String haystack, String needle) {
      if (haystack == null || needle == null) return false;
      // An empty needle counts as found here, while indexOfIgnoreCase returns -1 for it.
      if (needle.isEmpty()) return true;
      int n = haystack.length();
      int m = needle.length();
      if (m > n) return false;
      // simple sliding window
      for (int i = 0; i + m <= n; i++) {
         // Compares case-insensitively in place, without making lowercase copies.
         if (haystack.regionMatches(true, i, needle, 0, m)) return true;
      }
      return false;
   }

   private static LogSettings effectiveClientSettings() {
      try {
         PureLog mod = PureLog.getInstance();
         if (mod == null) return null;
         // Exactly one of the two settings getters can return non-null; both return null before
         // the instance exists.
         if (PureLog.isDedicatedServer()) return null;
         return mod.getClientLogSettings();
      } catch (Throwable t) {
         return null;
      }
   }

   private static ServerLogSettings effectiveServerSettings() {
      try {
         PureLog mod = PureLog.getInstance();
         if (mod == null) return null;
         if (!PureLog.isDedicatedServer()) return null;
         return mod.getServerLogSettingsNew();
      } catch (Throwable t) {
         return null;
      }
   }
}
