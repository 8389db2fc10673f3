/*
 * Registers the /purelog command tree through a registrar and implements every executor as a
 * static method that returns 1 on success and 0 on refusal or failure. The filter, exception and
 * config subtrees come from shared builders called once with serverSide false and once with true.
 * Client and server variants therefore run the same code and differ only in which filter or
 * settings object they touch and which permission check guards them. Filter-list mutations compare
 * the file's current hash with the hash remembered at load, then persist and refresh that hash.
 * Two-step actions (replace on coverage, filter delete, whitelist remove, config reset) keep their
 * pending state in static fields shared by all callers, so a newer prompt overrides an older one.
 */
package de.vallenix.purelog.command;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.gui.ClientGuiOpener;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.RuleExpressionParser;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerLogSettingsOp;
import de.vallenix.purelog.core.SimulatedServerPusher;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.core.SimulationState.AccessLevel;
import de.vallenix.purelog.core.WhitelistEntry;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.command.PSCommandBuilder;
import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.command.PSCommandSource;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;
import de.vallenix.purelog.internal.puresync.text.PSChatFormatting;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.server.ServerWhitelist;
import de.vallenix.purelog.version.VersionSupport;

import java.nio.file.Path;
import java.util.List;

import static de.vallenix.purelog.internal.puresync.PureSync.empty;
import static de.vallenix.purelog.internal.puresync.PureSync.textLiteral;
import static de.vallenix.purelog.internal.puresync.PureSync.textTranslatable;
import static de.vallenix.purelog.internal.puresync.PureSync.withStyle;

/**
 * Zentraler Dispatcher fuer alle /purelog-Befehle.
 *
 * Struktur:
 *   /purelog                                  -> Hinweis (ohne Rechte: Fehlermeldung)
 *   /purelog status                           -> Client-Status (Filter, Appender, Empfangspuffer)
 *   /purelog gui                              -> Client-GUI oeffnen
 *   /purelog reload                           -> Client-Reload (+ Server, falls Server-Sicht)
 *   /purelog testlogs                         -> Testzeilen je Level schreiben
 *   /purelog filter <sub>                     -> Client-Filterliste
 *   /purelog exception <sub>                  -> Client-Ausnahmenliste
 *   /purelog config <sub>                     -> Client Log-Settings
 *   /purelog server filter <sub>              -> Server-Filterliste (Server-Rolle noetig)
 *   /purelog server exception <sub>           -> Server-Ausnahmenliste (Server-Rolle noetig)
 *   /purelog server config <sub>              -> Server Log-Settings (Server-Rolle noetig)
 *   /purelog server reload                    -> Reload nur der Server-Filter
 *   /purelog server access                    -> zeigt welche Rolle der Server dem Spieler gegeben hat
 *   /purelog server status|testlogs           -> Server-Status / Server-Testlogs
 *   /purelog server whitelist [<sub>]         -> Whitelist anzeigen / verwalten
 *   /purelog sim ...                          -> Serversimulation (nur Dev-Modus)
 *   /purelog help [cmd]                       -> Hilfe-Uebersicht / Detail
 *   /purelog confirm ...                      -> Ziele der Bestaetigungs-Buttons im Chat
 */
public final class LogCommand {

    /**
     * Dashed line sent in dark gray directly under every list, status and config header, so all
     * chat listings share the same two-line heading layout.
     */
    private static final String SEPARATOR = "----------";

    // ---------- lokaler State ----------

    /** Wartet auf Bestaetigung fuer /purelog config reset (Client-side). */
    private static boolean resetArmedClient = false;
    /** Wartet auf Bestaetigung fuer /purelog server config reset. */
    private static boolean resetArmedServer = false;
    /** Anzahl der register()-Aufrufe. */
    private static int registerCount = 0;

    /** Ausstehender Ersetzen-Prompt: Nur der zuletzt angezeigte Prompt ist aktiv. */
    private static PendingReplace pendingReplace = null;

    /** Zuletzt per askremove vorgelegter Whitelist-Eintrag (nur ein Prompt gleichzeitig). */
    private static WhitelistEntry pendingWhitelistDelete = null;

    /** Nur ein Filter-Loeschprompt gleichzeitig aktiv. */
    private static PendingFilterDelete pendingFilterDelete = null;

    /**
     * Request stored by askFilterDelete and consumed by confirmFilterDelete, which passes the
     * three fields straight to deleteEntry. The id is the display id at the moment the prompt was
     * shown and is not checked again against the label the user saw.
     */
    private static final class PendingFilterDelete {
        final boolean serverSide;
        final boolean isException;
        final int id;
        PendingFilterDelete(boolean serverSide, boolean isException, int id) {
            this.serverSide = serverSide;
            this.isException = isException;
            this.id = id;
        }
    }

    /**
     * Everything needed to redo an add or update once the user accepts the coverage prompt: the
     * parsed rule parts, the ids of the covering entries to drop, and editingId. editingId is 0
     * when the prompt came from addEntry, and it is the edited entry's id when the prompt came
     * from updateEntry.
     */
    private static final class PendingReplace {
        final boolean serverSide;
        final boolean isException;
        final boolean regex;
        final String value;
        final LogLevel level;
        final String mod;
        final List<Integer> deleteIds;
        final int editingId;
        PendingReplace(boolean serverSide, boolean isException, boolean regex,
                       String value, LogLevel level, String mod,
                       List<Integer> deleteIds, int editingId) {
            this.serverSide = serverSide;
            this.isException = isException;
            this.regex = regex;
            this.value = value;
            this.level = level;
            this.mod = mod;
            this.deleteIds = deleteIds;
            this.editingId = editingId;
        }
    }

    /**
     * Called by the root command, addEntry and updateEntry, so any new attempt discards an older
     * coverage prompt. A later click on that prompt's replace or cancel button then finds null and
     * reports the stale message.
     */
    private static void clearPendingReplace() {
        pendingReplace = null;
    }

    private LogCommand() {
    }

    // ---------- Registrierung ----------

    public static void register(PSCommandRegistrar b) {
        registerCount++;
        // Filter-, Ausnahmen- und Config-Baeume je einmal fuer Client und Server bauen.
        PSCommandBuilder clientFilterTree    = buildListCommands(b, "filter",    false, false);
        PSCommandBuilder clientExceptionTree = buildListCommands(b, "exception", true,  false);
        PSCommandBuilder clientConfigTree    = buildConfigCommands(b,                    false);

        PSCommandBuilder serverFilterTree    = buildListCommands(b, "filter",    false, true);
        PSCommandBuilder serverExceptionTree = buildListCommands(b, "exception", true,  true);
        PSCommandBuilder serverConfigTree    = buildConfigCommands(b,                    true);

        // Whitelist-Unterknoten: Name und Rolle kommen als ein greedy-String "rest" und werden
        // im Executor getrennt.
        PSCommandBuilder serverWhitelistTree = b.literal("whitelist");
        // A bare "whitelist" and "whitelist list" both list entries, and neither node has a
        // requires predicate. Any source that reaches the server node can therefore see the list;
        // only add, remove, setrole and askremove are gated by canManageWhitelist.
        serverWhitelistTree.executes(LogCommand::whitelistList);
        serverWhitelistTree.thenLiteral("list").executes(LogCommand::whitelistList);
        // Name and role arrive as one greedy string and are split later by splitLastSpace at the
        // last space. For example "some name editor" gives the target "some name" and the role
        // "editor", so names containing spaces still work.
        serverWhitelistTree.thenLiteral("add").requires(LogCommand::canManageWhitelist)
                .thenGreedyStringArgument("rest")
                .executes(s -> whitelistAdd(s, s.getStringArg("rest")));
        // Both remove and askremove only lead to the confirmation prompt; nothing is deleted until
        // "/purelog confirm whitelistremove" runs. remove takes a greedy name or UUID, while
        // askremove takes a single word, which is what the [DEL] button sends.
        serverWhitelistTree.thenLiteral("remove").requires(LogCommand::canManageWhitelist)
                .thenGreedyStringArgument("target")
                .executes(s -> whitelistAskRemove(s, s.getStringArg("target")));
        serverWhitelistTree.thenLiteral("setrole").requires(LogCommand::canManageWhitelist)
                .thenGreedyStringArgument("rest")
                .executes(s -> whitelistSetRole(s, s.getStringArg("rest")));
        serverWhitelistTree.thenLiteral("askremove").requires(LogCommand::canManageWhitelist)
                .thenWordArgument("uuid")
                .executes(s -> whitelistAskRemove(s, s.getStringArg("uuid")));

        PSCommandBuilder serverTree = b.literal("server");
        // The reload node is hidden until the client knows its server role. The executor still
        // checks canSeeServer, because requires only controls whether the node is offered and
        // accepted.
        serverTree.thenLiteral("reload").requires(s -> ClientServerAccess.isKnown())
                .executes(LogCommand::reloadServerOnly);
        // access and status carry no requires: access only reports the role, and serverStatus
        // checks canSeeServer itself.
        serverTree.thenLiteral("access").executes(LogCommand::serverAccess);
        serverTree.thenLiteral("status").executes(LogCommand::serverStatus);
        // testlogs: nur fuer Rollen mit Server-Filter-Edit-Rechten sichtbar.
        serverTree.thenLiteral("testlogs").requires(LogCommand::canEditServerFilters)
                .executes(LogCommand::serverTestlogs);
        serverTree.then(serverFilterTree);
        serverTree.then(serverExceptionTree);
        serverTree.then(serverConfigTree);
        serverTree.then(serverWhitelistTree);

        // /purelog sim ... - Client-seitige Serversimulation (Dev-Modus)
        PSCommandBuilder simServer = b.literal("server");
        simServer.thenLiteral("admin").executes(s -> simSetLevel(s, AccessLevel.ADMIN));
        simServer.thenLiteral("editor").executes(s -> simSetLevel(s, AccessLevel.EDITOR));
        simServer.thenLiteral("viewer").executes(s -> simSetLevel(s, AccessLevel.VIEWER));
        simServer.thenLiteral("off").executes(s -> simSetLevel(s, AccessLevel.NONE));
        PSCommandBuilder simTree = b.literal("sim");
        simTree.then(simServer);
        // debuglog sits beside the sim server node, so it is reachable only when the whole sim
        // subtree was attached at registration.
        simTree.thenLiteral("debuglog").executes(LogCommand::simDebugLog);

        // /purelog help ... - Hilfesystem mit Unter-Topics. Jedes Topic liegt als Lang-Key vor.
        PSCommandBuilder helpTree = b.literal("help");
        // A topic string becomes part of a lang key in helpTopic. For example "filter.list" reads
        // purelog.help.topic.filter.list.header, .desc and so on, so a new topic needs only a node
        // here and the matching lang entries.
        helpTree.executes(LogCommand::helpOverview);
        helpTree.thenLiteral("status").executes(s -> helpTopic(s, "status"));
        helpTree.thenLiteral("gui").executes(s -> helpTopic(s, "gui"));
        helpTree.thenLiteral("config").executes(s -> helpTopic(s, "config"));
        helpTree.thenLiteral("testlogs").executes(s -> helpTopic(s, "testlogs"));
        PSCommandBuilder helpFilter = helpTree.thenLiteral("filter");
        helpFilter.executes(s -> helpTopic(s, "filter"));
        helpFilter.thenLiteral("list").executes(s -> helpTopic(s, "filter.list"));
        helpFilter.thenLiteral("add").executes(s -> helpTopic(s, "filter.add"));
        helpFilter.thenLiteral("addregex").executes(s -> helpTopic(s, "filter.addregex"));
        helpFilter.thenLiteral("delete").executes(s -> helpTopic(s, "filter.delete"));
        helpFilter.thenLiteral("update").executes(s -> helpTopic(s, "filter.update"));
        helpFilter.thenLiteral("reload").executes(s -> helpTopic(s, "filter.reload"));
        PSCommandBuilder helpException = helpTree.thenLiteral("exception");
        helpException.executes(s -> helpTopic(s, "exception"));
        helpException.thenLiteral("list").executes(s -> helpTopic(s, "exception.list"));
        helpException.thenLiteral("add").executes(s -> helpTopic(s, "exception.add"));
        helpException.thenLiteral("addregex").executes(s -> helpTopic(s, "exception.addregex"));
        helpException.thenLiteral("delete").executes(s -> helpTopic(s, "exception.delete"));
        helpException.thenLiteral("update").executes(s -> helpTopic(s, "exception.update"));
        PSCommandBuilder helpServer = helpTree.thenLiteral("server");
        helpServer.executes(s -> helpTopic(s, "server"));
        helpServer.thenLiteral("filter").executes(s -> helpTopic(s, "server.filter"));
        helpServer.thenLiteral("exception").executes(s -> helpTopic(s, "server.exception"));
        helpServer.thenLiteral("config").executes(s -> helpTopic(s, "server.config"));
        helpServer.thenLiteral("reload").executes(s -> helpTopic(s, "server.reload"));
        helpServer.thenLiteral("status").executes(s -> helpTopic(s, "server.status"));
        helpServer.thenLiteral("testlogs").executes(s -> helpTopic(s, "server.testlogs"));

        // /purelog confirm ... - Ziele der Bestaetigungs-Buttons im Chat.
        PSCommandBuilder confirmTree = b.literal("confirm");
        // These are the targets of the chat buttons. None has a requires predicate; each executor
        // checks its own pending field and, where relevant, the caller's rights.
        confirmTree.thenLiteral("replace").executes(LogCommand::confirmReplace);
        confirmTree.thenLiteral("cancel").executes(LogCommand::confirmCancel);
        confirmTree.thenLiteral("filterdelete").executes(LogCommand::confirmFilterDelete);
        confirmTree.thenLiteral("filterdeletecancel").executes(LogCommand::confirmFilterDeleteCancel);
        confirmTree.thenLiteral("whitelistremove").executes(LogCommand::confirmWhitelistRemove);
        confirmTree.thenLiteral("whitelistremovecancel").executes(LogCommand::confirmWhitelistRemoveCancel);

        PSCommandBuilder root = b.literal("purelog");
        // Running the bare root is also an implicit cancel: a pending coverage prompt is discarded
        // even when the caller lacks permission.
        root.executes(src -> {
            clearPendingReplace();
            // Hinweis nur fuer Spieler mit Server-Sicht oder OP-Level 2.
            boolean isOp = canSeeServer(src) || src.hasPermission(2);
            if (!isOp) {
                src.sendFailure(textTranslatable("purelog.err.no_permission").value());
                return 0;
            }
            src.sendSuccess(textTranslatable("purelog.cmd.root.hint").value(), false);
            return 1;
        });
        root.then(confirmTree);
        root.thenLiteral("status").executes(LogCommand::status);
        root.thenLiteral("gui").executes(LogCommand::openGui);
        root.thenLiteral("reload").executes(LogCommand::reloadAll);
        root.thenLiteral("testlogs").executes(LogCommand::testlogsClient);
        root.then(clientFilterTree);
        root.then(clientExceptionTree);
        root.then(clientConfigTree);
        root.then(serverTree);
        // /purelog sim ist nur sichtbar im Client, ohne bekannten Server-Zugriff, ausserhalb
        // einer Remote-Welt und mit aktivem Dev-Modus.
        if (isSimulationAllowed()) {
            root.then(simTree);
        }
        root.then(helpTree);

        // Nothing is registered before this call. All subtrees hang off root, so the whole
        // /purelog tree is handed over at once.
        b.register(root);
    }

    // ---------- Builder: Filter / Exception ----------

    private static PSCommandBuilder buildListCommands(PSCommandRegistrar b,
                                                    String name, boolean isException,
                                                    boolean serverSide) {
        // name is the literal "filter" or "exception", and the generated button commands rebuild
        // exactly that path. The returned node is attached by register under root or under server.
        PSCommandBuilder node = b.literal(name);
        node.thenLiteral("list").executes(src -> listEntries(src, isException, serverSide));
        // add has no requires, even on the server side; addEntry itself refuses callers without
        // edit rights. addregex, delete, askdelete and update do carry requires.
        node.thenLiteral("add")
                .thenGreedyStringArgument("text")
                .executes(src -> addEntry(src, isException, serverSide,
                        src.getStringArg("text"), false));
        node.thenLiteral("addregex")
                .requires(src -> !serverSide || canEditServerFilters(src))
                .thenGreedyStringArgument("text")
                .executes(src -> addEntry(src, isException, serverSide,
                        src.getStringArg("text"), true));
        // delete: serverseitig nur mit Edit-Rechten sichtbar.
        node.thenLiteral("delete")
                .requires(src -> !serverSide || canEditServerFilters(src))
                .thenIntArgument("id", 1, 100000)
                .executes(src -> deleteEntry(src, isException, serverSide, src.getIntArg("id")));
        // askdelete: Zwei-Schritt mit Bestaetigungs-Prompt (Ziel der [DEL]-Buttons).
        node.thenLiteral("askdelete")
                .requires(src -> !serverSide || canEditServerFilters(src))
                .thenIntArgument("id", 1, 100000)
                .executes(src -> askFilterDelete(src, isException, serverSide, src.getIntArg("id")));
        // /purelog filter update <id> <regex:true|false> <value...>
        // Value ist greedy - darf Leerzeichen enthalten.

        PSCommandBuilder update = node.thenLiteral("update");
        // The requires predicate sits on the update literal, so it also hides the id, flag and
        // value arguments below it. The value must be last because it is greedy and swallows the
        // rest of the line, spaces included.
        update.requires(src -> !serverSide || canEditServerFilters(src));
        PSCommandBuilder updUpd = update.thenIntArgument("id", 1, 100000);
        PSCommandBuilder updUpdFlag = updUpd.thenBoolArgument("regex");
        updUpdFlag.thenGreedyStringArgument("value")
                .executes(s -> updateEntry(s, isException, serverSide,
                        s.getIntArg("id"), s.getBoolArg("regex"),
                        s.getStringArg("value")));

        return node;
    }

    // ---------- Builder: Config (Client oder Server) ----------

    private static PSCommandBuilder buildConfigCommands(PSCommandRegistrar b,
                                                      boolean serverSide) {
        // Every setter node gets the same rule: always open on the client side, and on the server
        // side only with canEditServerFilters. status is the only node without requires, and
        // configStatus checks canSeeServer instead.
        PSCommandBuilder cfg = b.literal("config");

        PSCommandBuilder latestNode = cfg.thenLiteral("latest");
        latestNode.requires(s -> !serverSide || canEditServerFilters(s));
        latestNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "latest", true));
        latestNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "latest", false));

        PSCommandBuilder filterLatestNode = cfg.thenLiteral("filterlatest");
        filterLatestNode.requires(s -> !serverSide || canEditServerFilters(s));
        filterLatestNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "filterlatest", true));
        filterLatestNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "filterlatest", false));

        PSCommandBuilder purelogNode = cfg.thenLiteral("purelog");
        purelogNode.requires(s -> !serverSide || canEditServerFilters(s));
        purelogNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "purelog", true));
        purelogNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "purelog", false));

        PSCommandBuilder backfillNode = cfg.thenLiteral("backfill");
        backfillNode.requires(s -> !serverSide || canEditServerFilters(s));
        backfillNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "backfill", true));
        backfillNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "backfill", false));

        PSCommandBuilder appendNode = cfg.thenLiteral("append");
        appendNode.requires(s -> !serverSide || canEditServerFilters(s));
        appendNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "append", true));
        appendNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "append", false));

        PSCommandBuilder rotateNode = cfg.thenLiteral("rotate");
        rotateNode.requires(s -> !serverSide || canEditServerFilters(s));
        rotateNode.thenLiteral("on").executes(s -> configSetBool(s, serverSide, "rotate", true));
        rotateNode.thenLiteral("off").executes(s -> configSetBool(s, serverSide, "rotate", false));

        // Keep-days is limited to 1..60 by the argument itself, so configSetKeepDays never sees 0
        // or a negative value.
        cfg.thenLiteral("keepdays").requires(s -> !serverSide || canEditServerFilters(s))
                .thenIntArgument("days", 1, 60)
                .executes(s -> configSetKeepDays(s, serverSide, s.getIntArg("days")));

        cfg.thenLiteral("status").executes(s -> configStatus(s, serverSide));

        // A bare "reset" only arms the side's flag and shows the buttons. "reset confirm" resets
        // only if the flag is armed, and "reset cancel" disarms it.
        PSCommandBuilder reset = cfg.thenLiteral("reset");
        reset.requires(s -> !serverSide || canEditServerFilters(s));
        reset.executes(s -> configReset(s, serverSide, false));
        reset.thenLiteral("confirm").executes(s -> configReset(s, serverSide, true));
        reset.thenLiteral("cancel").executes(s -> configResetCancel(s, serverSide));

        return cfg;
    }

    // ---------- list ----------

    private static int listEntries(PSCommandSource src, boolean isException, boolean serverSide) {
        // Every executor starts with this instance check and returns 0 when the mod is not
        // initialised, before any permission or filter access.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        // Viewing the server list needs only canSeeServer, while every mutating path further down
        // needs canEditServerFilters.
        if (serverSide && !canSeeServer(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter filter = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }
        // Exceptions and patterns come from separate display lists. Each DisplayEntry already
        // carries its id, flags and hit count, so no further lookup is needed per line.
        List<LogFilter.DisplayEntry> entries = isException
                ? filter.exceptionsForDisplay()
                : filter.patternsForDisplay(null, null);
        String headerKey = isException ? "purelog.exception.list.header" : "purelog.filter.list.header";
        // The header gets the entry count as its argument; for an empty list only the header and
        // separator are sent.
        src.sendSuccess(textTranslatable(headerKey, entries.size()).value(), false);
        src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
        for (LogFilter.DisplayEntry e : entries) {
            sendClickableLine(src, isException, e, serverSide);
        }
        return 1;
    }

    /**
     * Renders one entry, for example: [DEL] [EDIT]  [3] [regex] [WARN] [somemod] value  (12). The
     * buttons use the same command path as the list, so server entries get server commands.
     */
    private static void sendClickableLine(PSCommandSource src,
                                          boolean isException, LogFilter.DisplayEntry e,
                                          boolean serverSide) {
        // [DEL] = roter klickbarer Button, oeffnet den Loesch-Prompt
        String kindNode = isException ? "exception" : "filter";
        // The trailing space lets subcommand and id be appended directly, e.g. "/purelog server
        // exception " + "askdelete 5".
        String cmdBase = serverSide ? "/purelog server " + kindNode + " " : "/purelog " + kindNode + " ";
        // [DEL] runs askdelete, not delete, so a click only opens the confirmation prompt.
        PSComponent del = withStyle(textLiteral("[DEL]").value(),
                s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand(cmdBase + "askdelete " + e.id))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.list.click_to_delete").value()))).value();

        // [EDIT] = Klick schreibt den aktuellen Eintrag vorausgefuellt in die Befehlszeile;
        // das regex-Flag wird mit uebernommen.
        String editValue = RuleExpressionParser.format(e.value, e.level, e.mod);
        // Example: id 3, regex true and formatted value X give "/purelog filter update 3 true X".
        // The regex flag comes before the value because the value argument is greedy.
        String editCmd = cmdBase + "update " + e.id + " " + (e.regex ? "true" : "false") + " " + editValue;
        // suggestCommand only fills the chat input; the user can still change the text before
        // sending.
        PSComponent edit = withStyle(textLiteral("[EDIT]").value(),
                s -> s.withColor(PSChatFormatting.BLUE).withUnderlined(true)
                        .withClickEvent(PSClickEvent.suggestCommand(editCmd))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.list.click_to_edit").value()))).value();

        PSComponent idPart = withStyle(textLiteral(" [" + e.id + "] ").value(), PSChatFormatting.GRAY).value();
        PSComponent flag = withStyle(textLiteral(e.regex ? "[regex] " : "[exact] ").value(), PSChatFormatting.DARK_AQUA).value();
        PSComponent levelPart = empty().value();
        // The level and mod parts stay empty components when unset, so the line simply omits those
        // brackets instead of showing a placeholder.
        if (e.level != null) {
            levelPart = withStyle(textLiteral("[" + e.level.name() + "] ").value(), PSChatFormatting.GOLD).value();
        }
        PSComponent modPart = empty().value();
        if (e.mod != null && !e.mod.isEmpty()) {
            modPart = withStyle(textLiteral("[" + e.mod + "] ").value(), PSChatFormatting.LIGHT_PURPLE).value();
        }
        PSComponent value = textLiteral(e.value).value();
        // Trefferzahl am Zeilenende.
        PSComponent count = withStyle(
                textLiteral("  (" + e.hitCount + ")").value(),
                PSChatFormatting.DARK_GRAY).value();

        // Part order fixes the visual layout; every part is a component even when empty, so the
        // chain needs no conditionals.
        PSComponent line = empty().value().append(del).append(" ").append(edit).append(" ")
                .append(idPart).append(flag).append(levelPart).append(modPart).append(value).append(count);
        src.sendSuccess(line, false);
    }

    // ---------- add / addregex ----------

    private static int addEntry(PSCommandSource src, boolean isException, boolean serverSide,
                                String rawText, boolean regex) {
        // The flow is: instance and permission checks, parse, file-hash check, coverage check, the
        // actual add, then persist. An entry is added only when all of them pass, and every early
        // exit returns 0.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter filter = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }

        // Offenen Ersetzen-Prompt verwerfen.
        clearPendingReplace();

        // When the parser gives no errorKey, the generic empty-input key is used, so the user
        // always gets some message.
        RuleExpressionParser.Result parsed = RuleExpressionParser.parse(rawText);
        if (!parsed.valid) {
            src.sendFailure(textTranslatable(parsed.errorKey != null
                    ? parsed.errorKey : "purelog.parser.err.empty").value());
            return 0;
        }

        // Wie bei delete/update: externe Aenderungen an der Datei nicht ueberschreiben.
        String expectedHash = filter.loadedHash();
        // Runs only when the filter remembers a hash. On mismatch the side is reloaded from disk
        // and the add is dropped, so the user must repeat it against the reloaded list.
        if (expectedHash != null && !expectedHash.equals(PureLogConfig.computeFileHash(serverSide
                ? PureLogConfig.serverPath(mod.getGameDir()) : PureLogConfig.clientPath(mod.getGameDir())))) {
            src.sendFailure(textTranslatable("purelog.list.hash_mismatch").value());
            reloadSide(mod, serverSide);
            return 0;
        }

        // Konflikt-Check: alle bestehenden Eintraege, die sich mit dem neuen ueberdecken.
        List<LogFilter.Coverage> coverages = filter.findAllCoveragesOfNew(
                parsed.value, regex, parsed.level, parsed.mod, isException);
        if (!coverages.isEmpty()) {
            showCoveragePrompt(src, serverSide, isException, regex, parsed.value,
                    parsed.level, parsed.mod, coverages, /*editingId*/ 0);
            return 0; // Eintrag wird nicht hinzugefuegt - Spieler entscheidet per Button.
        }

        // The coverage found earlier was empty, yet the filter's own add can still report
        // coverage, a duplicate or an invalid value; each outcome gets its own message below.
        LogFilter.AddResult result = isException
                ? filter.addException(parsed.value, regex, parsed.level, parsed.mod)
                : filter.addPattern(parsed.value, regex, parsed.level, parsed.mod);

        String kind = regex ? "[regex] " : "[exact] ";
        // Both coverage results share one message that includes the unchanged entry count. Nothing
        // was added or persisted in this case.
        if (result == LogFilter.AddResult.COVERED_BY
                || result == LogFilter.AddResult.COVERS_EXISTING) {
            // Ueberdeckung erst beim Hinzufuegen erkannt.
            src.sendFailure(textTranslatable(
                    "purelog.list.add.covered_multi", kind + parsed.value,
                    currentCount(filter, isException)).value());
            return 0;
        }

        if (result == LogFilter.AddResult.ADDED) {
            // Persistieren und Hash aktuell halten - ohne refreshHash wuerde der naechste
            // Mutations-Befehl "Datei wurde geaendert" melden.
            FilterPersistence.persistFilter(mod, serverSide, filter);
            // Must follow the save: the remembered hash then matches the newly written file, and
            // the next mutation's hash check passes.
            FilterPersistence.refreshHashAfterSave(mod, serverSide);
            src.sendSuccess(withStyle(
                    textTranslatable("purelog.list.add.added", kind,
                            parsed.value, currentCount(filter, isException)).value(),
                    PSChatFormatting.YELLOW).value(), false);
        } else if (result == LogFilter.AddResult.DUPLICATE) {
            src.sendSuccess(textTranslatable(
                    "purelog.list.add.duplicate", kind, parsed.value,
                    currentCount(filter, isException)).value(), false);
            return 0;
        } else {
            src.sendFailure(textTranslatable("purelog.list.add.invalid",
                    regex ? "regex" : "exact", parsed.value).value());
            return 0;
        }
        return 1;
    }

    // ---------- delete <id> ----------

    private static int deleteEntry(PSCommandSource src, boolean isException, boolean serverSide, int id) {
        // Like addEntry, but the hash check is delegated to the filter: it receives the expected
        // and current hashes and returns HASH_MISMATCH itself.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter filter = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }

        // Hash der Datei auf der Platte gegen den beim Laden gemerkten Hash pruefen,
        // damit externe Aenderungen nicht ueberschrieben werden.
        Path file = serverSide
                ? PureLogConfig.serverPath(mod.getGameDir())
                : PureLogConfig.clientPath(mod.getGameDir());
        String currentHash = PureLogConfig.computeFileHash(file);
        String expectedHash = filter.loadedHash();

        // The current hash is computed right before the removal is attempted, so changes made to
        // the file after load are caught here.
        LogFilter.MutationResult result = isException
                ? filter.removeExceptionById(id, expectedHash, currentHash)
                : filter.removePatternById(id, expectedHash, currentHash);

        switch (result) {
            // The removal is persisted and the hash refreshed in the same order as in addEntry,
            // then the updated list is shown so the user sees the new ids.
            case OK: {
                FilterPersistence.persistFilter(mod, serverSide, filter);
                FilterPersistence.refreshHashAfterSave(mod, serverSide);
                src.sendSuccess(withStyle(textTranslatable("purelog.list.delete.removed", id, currentCount(filter, isException)).value(), PSChatFormatting.YELLOW).value(), false);
                // Aktualisierte Liste anzeigen.
                listEntries(src, isException, serverSide);
                return 1;
            }
            // For a missing id the list is shown as well, so the user can pick a valid id from it.
            case NOT_FOUND:
                src.sendFailure(textTranslatable("purelog.list.delete.not_found", id).value());
                listEntries(src, isException, serverSide);
                return 0;
            // The side is reloaded before listing, so the list shown is the on-disk state and its
            // ids replace the ones the user clicked.
            case HASH_MISMATCH:
                src.sendFailure(textTranslatable("purelog.list.hash_mismatch").value());
                // Filter aus Datei neu laden, IDs verschieben sich potenziell
                reloadSide(mod, serverSide);
                listEntries(src, isException, serverSide);
                return 0;
            // Any other MutationResult is shown by its enum name in the failure message.
            default:
                src.sendFailure(textTranslatable("purelog.list.delete.failed", result.name()).value());
                return 0;
        }
    }

    /**
     * The flow matches addEntry: parse, coverage check that ignores the edited entry itself, then
     * a hash-checked update, persist and fresh list.
     */
    private static int updateEntry(PSCommandSource src, boolean isException, boolean serverSide,
                                   int id, boolean newRegex, String rawValue) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter filter = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }

        // Starting an update discards any older coverage prompt, as in addEntry.
        clearPendingReplace();

        // Wert wie bei add parsen.
        RuleExpressionParser.Result parsed = RuleExpressionParser.parse(rawValue);
        if (!parsed.valid) {
            src.sendFailure(textTranslatable(parsed.errorKey != null
                    ? parsed.errorKey : "purelog.parser.err.empty").value());
            return 0;
        }

        // Kollision checken - beim Update muss der zu editierende Eintrag ausgeklammert werden,
        // sonst kollidiert er wegen seiner eigenen alten Version.
        List<LogFilter.Coverage> coverages = filter.findAllCoveragesOfNew(
                parsed.value, newRegex, parsed.level, parsed.mod, isException);
        // Example: editing #4 where coverage returns [#4, #7] leaves others = [#7]. The prompt
        // then stores editingId 4, and confirmReplace deletes #7 and #4 before adding the new
        // rule.
        java.util.List<LogFilter.Coverage> others = new java.util.ArrayList<>();
        for (LogFilter.Coverage c : coverages) {
            if (c.id != id) others.add(c);
        }
        // A prompt is shown only if an entry other than the edited one overlaps. An entry covering
        // only itself goes straight to the update.
        if (!others.isEmpty()) {
            showCoveragePrompt(src, serverSide, isException, newRegex, parsed.value,
                    parsed.level, parsed.mod, others, /*editingId*/ id);
            return 0;
        }

        // Here the hashes are read only after the coverage check and are handed to the filter's
        // update method, which reports a mismatch.
        Path file = serverSide
                ? PureLogConfig.serverPath(mod.getGameDir())
                : PureLogConfig.clientPath(mod.getGameDir());
        String currentHash = PureLogConfig.computeFileHash(file);
        String expectedHash = filter.loadedHash();

        LogFilter.MutationResult result = isException
                ? filter.updateExceptionById(id, expectedHash, currentHash,
                newRegex, parsed.value, parsed.level, parsed.mod)
                : filter.updatePatternById(id, expectedHash, currentHash,
                newRegex, parsed.value, parsed.level, parsed.mod);
        String kind = newRegex ? "[regex] " : "[exact] ";
        switch (result) {
            case OK: {
                FilterPersistence.persistFilter(mod, serverSide, filter);
                FilterPersistence.refreshHashAfterSave(mod, serverSide);
                String display = RuleExpressionParser.format(parsed.value, parsed.level, parsed.mod);
                src.sendSuccess(withStyle(textTranslatable("purelog.list.update.done",
                        id, kind, display).value(), PSChatFormatting.YELLOW).value(), false);
                // Frische Liste direkt anzeigen - der Spieler sieht sofort, was wo steht.
                listEntries(src, isException, serverSide);
                return 1;
            }
            // NO_CHANGE is shown as success but returns 0 and skips persisting, because the entry
            // already held these values.
            case NO_CHANGE:
                src.sendSuccess(textTranslatable(
                        "purelog.list.update.no_change", id).value(), false);
                return 0;
            // DUPLICATE and INVALID_VALUE leave the list untouched and do not reprint it.
            case DUPLICATE:
                src.sendFailure(textTranslatable(
                        "purelog.list.update.duplicate", parsed.value).value());
                return 0;
            case NOT_FOUND:
                src.sendFailure(textTranslatable(
                        "purelog.list.update.not_found", id).value());
                listEntries(src, isException, serverSide);
                return 0;
            // As in deleteEntry, a mismatch reloads the side from disk and shows the reloaded
            // list.
            case HASH_MISMATCH:
                src.sendFailure(textTranslatable("purelog.list.hash_mismatch").value());
                reloadSide(mod, serverSide);
                listEntries(src, isException, serverSide);
                return 0;
            case INVALID_VALUE:
                src.sendFailure(textTranslatable(
                        "purelog.list.update.invalid",
                        newRegex ? "regex" : "exact", parsed.value).value());
                return 0;
            default:
                src.sendFailure(textTranslatable(
                        "purelog.list.update.failed", result.name()).value());
                return 0;
        }
    }

    // ---------- askdelete (Prompt vor dem Loeschen) ----------

    private static int askFilterDelete(PSCommandSource src, boolean isException,
                                       boolean serverSide, int id) {
        // Shows a confirmation for one entry and stores it in pendingFilterDelete; nothing is
        // removed here.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter filter = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }

        // Label wie Stil listEntries: Flag + Level + Mod + Wert
        String label = "#" + id;
        java.util.List<LogFilter.DisplayEntry> all = isException
                ? filter.exceptionsForDisplay()
                : filter.patternsForDisplay(null, null);
        // Builds the same bracket layout as the chat list, but as plain text, with "(kein Text)"
        // when the value is null or empty.
        for (LogFilter.DisplayEntry e : all) {
            if (e.id != id) continue;
            StringBuilder sb = new StringBuilder();
            sb.append(e.regex ? "[regex] " : "[exact] ");
            if (e.level != null) sb.append("[").append(e.level.name()).append("] ");
            if (e.mod != null && !e.mod.isEmpty()) sb.append("[").append(e.mod).append("] ");
            if (e.value != null && !e.value.isEmpty()) sb.append(e.value);
            else sb.append("(kein Text)");
            label = sb.toString();
            break;
        }

        // Overwrites any earlier pending filter delete, so only the most recent prompt's buttons
        // still act.
        pendingFilterDelete = new PendingFilterDelete(serverSide, isException, id);
        src.sendSuccess(textTranslatable(
                "purelog.filter.delete.confirm", label).value(), false);
        PSComponent yes = withStyle(
                textTranslatable("purelog.chat.confirm.yes").value(),
                s -> s.withColor(PSChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm filterdelete"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.confirm.yes_hover").value()))).value();
        PSComponent cancel = withStyle(
                textTranslatable("purelog.chat.confirm.cancel").value(),
                s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm filterdeletecancel"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.confirm.cancel_hover").value()))).value();
        // Both buttons run fixed confirm commands without arguments; which entry is deleted comes
        // only from the stored pendingFilterDelete.
        src.sendSuccess(empty().value().append(yes).append("  ").append(cancel), false);
        return 1;
    }

    /**
     * The pending request is cleared before deleteEntry runs, so a second click reports stale.
     * Permission and file hash are checked again inside deleteEntry.
     */
    private static int confirmFilterDelete(PSCommandSource src) {
        PendingFilterDelete p = pendingFilterDelete;
        if (p == null) {
            src.sendFailure(textTranslatable("purelog.chat.coverage.stale").value());
            return 0;
        }
        pendingFilterDelete = null;
        return deleteEntry(src, p.isException, p.serverSide, p.id);
    }

    /**
     * Cancel only clears the pending field; if nothing is pending it reports stale and returns 0.
     */
    private static int confirmFilterDeleteCancel(PSCommandSource src) {
        if (pendingFilterDelete == null) {
            src.sendFailure(textTranslatable("purelog.chat.coverage.stale").value());
            return 0;
        }
        pendingFilterDelete = null;
        src.sendSuccess(textTranslatable("purelog.chat.coverage.cancelled").value(), false);
        return 1;
    }

    // ---------- reload ----------

    private static int reloadAll(PSCommandSource src) {
        // Reloads the client filter and settings, plus the server filter when the caller can see
        // the server. It then reinstalls appenders and clears the live store.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        Path gameDir = mod.getGameDir();
        if (gameDir == null) {
            src.sendFailure(textTranslatable("purelog.err.no_gamedir").value());
            return 0;
        }
        String locale = LangResolver.getLocaleKey();

        // Cache clearing is best effort: any Throwable is swallowed, so the reload continues.
        try {
            VersionSupport.clearAllCaches();
        } catch (Throwable ignored) {
            // defensive
        }

        // The client filter is always reloaded from disk; its remembered hash comes from this
        // load.
        mod.setClientFilter(PureLogConfig.loadClientFilter(gameDir, locale));
        if (!PureLog.isDedicatedServer()) {
            // Client-Log-Settings nur ausserhalb eines Dedicated Servers laden.
            PureLogConfig.loadClientSettings(gameDir, mod.getClientLogSettings());
        }

        // Server-Filter nur mit Server-Sicht neu laden.
        boolean isOp = canSeeServer(src);
        if (isOp) {
            mod.setServerFilter(PureLogConfig.loadServerFilter(gameDir, locale));
            if (PureLog.isDedicatedServer()) {
                PureLogConfig.loadServerLogSettings(gameDir, mod.getServerLogSettingsNew());
            }
        }
        // The appenders are reinstalled after the settings are loaded, so they pick up the newly
        // loaded values.
        applyClientSettings(mod);

        // Live-Anzeige leeren - sie zeigt sonst alte Eintraege, die mit neuem Filter nicht
        // mehr matchen und wuerden in der Anzeige haengen bleiben.
        if (mod.getFilteredStore() != null) {
            mod.getFilteredStore().clear();
        }
        if (isOp) {
            src.sendSuccess(textTranslatable("purelog.reload.done.all").value(), false);
        } else {
            src.sendSuccess(textTranslatable("purelog.reload.done.client").value(), false);
        }
        return 1;
    }

    // ---------- /purelog server reload ----------

    /**
     * Laedt nur die Server-Filter neu: auf dem Server-Thread direkt, sonst per Anfrage-Packet
     * an den Server.
     */
    private static int reloadServerOnly(PSCommandSource src) {
        // There are two paths: on the server thread the filter is loaded directly from disk,
        // otherwise a packet asks the server to reload. Both return 1 once the work is done or the
        // request is out.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (!canSeeServer(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        // Being on the server thread means the files of this game directory belong to the server,
        // so they are loaded here directly.
        if (src.isServerThread()) {
            // Auf dem Server-Thread direkt laden.
            Path gameDir = mod.getGameDir();
            if (gameDir == null) {
                src.sendFailure(textTranslatable("purelog.err.no_gamedir").value());
                return 0;
            }
            String locale = LangResolver.getLocaleKey();
            mod.setServerFilter(PureLogConfig.loadServerFilter(gameDir, locale));
            if (PureLog.isDedicatedServer()) {
                PureLogConfig.loadServerLogSettings(gameDir, mod.getServerLogSettingsNew());
            }
            if (mod.getFilteredStore() != null) {
                mod.getFilteredStore().clear();
            }
            src.sendSuccess(textTranslatable("purelog.reload.done.server").value(), false);
            return 1;
        }
        // Sonst den Server per Packet um den Reload bitten.
        sendServerReloadRequest(src);
        return 1;
    }

    /**
     * Setzt die Client-Spiegel der Server-Logs zurueck und schickt eine Reload-Anfrage an den Server.
     */
    private static void sendServerReloadRequest(PSCommandSource src) {
        // The three client mirrors are reset before sending, so they restart empty and refill from
        // what the server sends next. The reset happens even if sending then fails.
        de.vallenix.purelog.client.ClientServerLogMirror.reset();
        de.vallenix.purelog.client.ClientServerMirror.reset();
        de.vallenix.purelog.client.ClientLogSyncState.reset();
        try {
            de.vallenix.purelog.internal.puresync.PureSync.network().sendToServer(
                    new de.vallenix.purelog.network.ServerReloadRequestPacket());
            src.sendSuccess(textTranslatable("purelog.server.reload.requested").value(), false);
        } catch (Throwable t) {
            src.sendFailure(textTranslatable("purelog.server.reload.send_failed").value());
        }
    }

    /**
     * Reloads only the filter of one side, and not the settings. It is used after a hash mismatch
     * and silently does nothing when the game directory is unknown.
     */
    private static void reloadSide(PureLog mod, boolean serverSide) {
        Path gameDir = mod.getGameDir();
        if (gameDir == null) return;
        String locale = LangResolver.getLocaleKey();
        if (serverSide) {
            mod.setServerFilter(PureLogConfig.loadServerFilter(gameDir, locale));
        } else {
            mod.setClientFilter(PureLogConfig.loadClientFilter(gameDir, locale));
        }
    }

    // ---------- config ----------

    private static int configSetBool(PSCommandSource src, boolean serverSide, String key, boolean value) {
        // The key is one of the literals from buildConfigCommands. The success key is built as
        // purelog.config.<key>.<on|off>, e.g. purelog.config.rotate.off.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        if (serverSide) {
            // The server settings object is changed locally first; on a client the whole state is
            // then turned into an op and sent to the server.
            ServerLogSettings s = mod.getServerLogSettingsNew();
            switch (key) {
                // Serverseitig gibt es nur einen Schalter fuer das Latest-Log.
                case "latest":       s.setServerLatestLogEnabled(value);       break;
                case "latestfile":   s.setServerLatestLogEnabled(value);       break;
                case "latestmemory": s.setServerLatestLogEnabled(value);       break;
                case "filterlatest": s.setServerApplyFiltersToLogs(value);     break;
                case "purelog":      s.setServerPurelogLogEnabled(value);      break;
                case "backfill":     s.setServerLatestLogBackfillEnabled(value);break;
                case "append":       s.setServerPurelogLogAppend(value);       break;
                case "rotate":       s.setServerPurelogLogRotateDaily(value);  break;
                default:
                    src.sendFailure(textTranslatable("purelog.config.err.unknown_key", key).value());
                    return 0;
            }
            // Ausserhalb des Dedicated Servers die Aenderung per Packet an den Server schicken,
            // sonst lokal speichern.
            if (!PureLog.isDedicatedServer()) {
                try {
                    ServerLogSettingsOp op = ServerLogSettingsOp.from(s);
                    if (op != null) {
                        de.vallenix.purelog.internal.puresync.PureSync.network().sendToServer(
                                new de.vallenix.purelog.network.ServerLogSettingsChangePacket(op.toJson()));
                    }
                } catch (Throwable t) {
                    src.sendFailure(textTranslatable("purelog.config.err.send_failed").value());
                    return 0;
                }
                src.sendSuccess(textTranslatable(
                        "purelog.config." + key + "." + (value ? "on" : "off")).value(), false);
                return 1;
            }
            // On a dedicated server the change is written to disk and the appenders are
            // reinstalled.
            persistAndApply(mod, true);
            src.sendSuccess(textTranslatable(
                    "purelog.config." + key + "." + (value ? "on" : "off")).value(), false);
            return 1;
        }
        LogSettings s = mod.getClientLogSettings();
        switch (key) {
            // "latest" schaltet Datei und Speicher gemeinsam.
            case "latest":       s.setLatestLogFileEnabled(value);
                                 s.setLatestLogMemoryEnabled(value);      break;
            case "latestfile":   s.setLatestLogFileEnabled(value);        break;
            case "latestmemory": s.setLatestLogMemoryEnabled(value);      break;
            case "filterlatest": s.setApplyFiltersToLatestLog(value);     break;
            case "purelog":      s.setPurelogLogEnabled(value);           break;
            case "backfill":     s.setLatestLogBackfillEnabled(value);    break;
            case "append":       s.setPurelogLogAppend(value);            break;
            case "rotate":       s.setPurelogLogRotateDaily(value);       break;
            default:
                src.sendFailure(textTranslatable("purelog.config.err.unknown_key", key).value());
                return 0;
        }
        persistAndApply(mod, false);
        src.sendSuccess(textTranslatable(
                "purelog.config." + key + "." + (value ? "on" : "off")).value(), false);
        return 1;
    }

    /**
     * Uses the same server/client split as configSetBool. The success message reads the value back
     * through the getter, so it shows what the settings object actually holds.
     */
    private static int configSetKeepDays(PSCommandSource src, boolean serverSide, int days) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        if (serverSide) {
            ServerLogSettings s = mod.getServerLogSettingsNew();
            s.setServerPurelogLogKeepDays(days);
            if (!PureLog.isDedicatedServer()) {
                try {
                    ServerLogSettingsOp op = ServerLogSettingsOp.from(s);
                    if (op != null) {
                        de.vallenix.purelog.internal.puresync.PureSync.network().sendToServer(
                                new de.vallenix.purelog.network.ServerLogSettingsChangePacket(op.toJson()));
                    }
                } catch (Throwable t) {
                    src.sendFailure(textTranslatable("purelog.config.err.send_failed").value());
                    return 0;
                }
            } else {
                persistAndApply(mod, true);
            }
            src.sendSuccess(textTranslatable(
                    "purelog.config.keepdays.set", s.getServerPurelogLogKeepDays()).value(), false);
            return 1;
        }
        LogSettings s = mod.getClientLogSettings();
        s.setPurelogLogKeepDays(days);
        persistAndApply(mod, false);
        src.sendSuccess(textTranslatable(
                "purelog.config.keepdays.set", s.getPurelogLogKeepDays()).value(), false);
        return 1;
    }

    /**
     * Server status needs only canSeeServer. The file and memory lines both show the single server
     * latest flag, and reverse view is shown as "n/a".
     */
    private static int configStatus(PSCommandSource src, boolean serverSide) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canSeeServer(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        if (serverSide) {
            ServerLogSettings s = mod.getServerLogSettingsNew();
            src.sendSuccess(textTranslatable("purelog.config.status.header.server").value(), false);
            src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.latest.file", onOff(s.isServerLatestLogEnabled())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.latest.memory", onOff(s.isServerLatestLogEnabled())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.filterlatest", onOff(s.isServerApplyFiltersToLogs())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.purelog", onOff(s.isServerPurelogLogEnabled())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.backfill", onOff(s.isServerLatestLogBackfillEnabled())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.append", onOff(s.isServerPurelogLogAppend())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.rotate", onOff(s.isServerPurelogLogRotateDaily())).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.keepdays", s.getServerPurelogLogKeepDays()).value(), false);
            src.sendSuccess(textTranslatable("purelog.config.status.reverse", "n/a").value(), false);
            return 1;
        }
        // Client status shows the two latest flags separately and adds reverse view, which has no
        // server counterpart.
        LogSettings s = mod.getClientLogSettings();
        src.sendSuccess(textTranslatable("purelog.config.status.header").value(), false);
        src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.latest.file", onOff(s.isLatestLogFileEnabled())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.latest.memory", onOff(s.isLatestLogMemoryEnabled())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.filterlatest", onOff(s.isApplyFiltersToLatestLog())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.purelog", onOff(s.isPurelogLogEnabled())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.backfill", onOff(s.isLatestLogBackfillEnabled())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.append", onOff(s.isPurelogLogAppend())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.rotate", onOff(s.isPurelogLogRotateDaily())).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.keepdays", s.getPurelogLogKeepDays()).value(), false);
        src.sendSuccess(textTranslatable("purelog.config.status.reverse", onOff(s.isReverseLogView())).value(), false);
        return 1;
    }

    /**
     * Two-step reset: the unconfirmed call arms the side's flag and sends the [CONFIRM] and
     * [CANCEL] buttons, the confirmed call resets only if the flag is armed.
     */
    private static int configReset(PSCommandSource src, boolean serverSide, boolean confirmed) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        // The flag is set before the prompt is sent, so the buttons work right away; arming again
        // just leaves it set.
        if (!confirmed) {
            // Erster Aufruf: Flag setzen und Reset vorschlagen.
            if (serverSide) resetArmedServer = true;
            else            resetArmedClient = true;
            src.sendSuccess(textTranslatable(serverSide
                    ? "purelog.config.reset.prompt.server" : "purelog.config.reset.prompt").value(), false);
            String base = serverSide ? "/purelog server config reset " : "/purelog config reset ";
            PSComponent confirm = withStyle(textLiteral("[CONFIRM]").value(),
                    s -> s.withColor(PSChatFormatting.GREEN).withUnderlined(true)
                            .withClickEvent(PSClickEvent.runCommand(base + "confirm"))
                            .withHoverEvent(PSHoverEvent.showText(
                                    textTranslatable("purelog.config.reset.confirm_hover").value()))).value();
            PSComponent cancel = withStyle(textLiteral("[CANCEL]").value(),
                    s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                            .withClickEvent(PSClickEvent.runCommand(base + "cancel"))
                            .withHoverEvent(PSHoverEvent.showText(
                                    textTranslatable("purelog.config.reset.cancel_hover").value()))).value();
            src.sendSuccess(empty().value().append(confirm).append(" ").append(cancel), false);
            return 1;
        }
        // Confirm-Step: Flag pruefen und dann loeschen
        boolean armed = serverSide ? resetArmedServer : resetArmedClient;
        if (!armed) {
            src.sendFailure(textTranslatable("purelog.config.reset.not_armed").value());
            return 0;
        }
        // The flag is cleared before resetting, so each arm allows exactly one reset even if
        // sending then fails.
        if (serverSide) resetArmedServer = false;
        else            resetArmedClient = false;

        // Server defaults are applied locally and then sent to the server or saved on a dedicated
        // server, the same pattern as configSetBool.
        if (serverSide) {
            mod.getServerLogSettingsNew().resetToDefaults();
            if (!PureLog.isDedicatedServer()) {
                try {
                    ServerLogSettingsOp op = ServerLogSettingsOp.from(mod.getServerLogSettingsNew());
                    if (op != null) {
                        de.vallenix.purelog.internal.puresync.PureSync.network().sendToServer(
                                new de.vallenix.purelog.network.ServerLogSettingsChangePacket(op.toJson()));
                    }
                } catch (Throwable t) {
                    src.sendFailure(textTranslatable("purelog.config.err.send_failed").value());
                    return 0;
                }
            } else {
                persistAndApply(mod, true);
            }
        } else {
            mod.getClientLogSettings().resetToDefaults();
            persistAndApply(mod, false);
        }
        src.sendSuccess(textTranslatable(
                serverSide ? "purelog.config.reset.done.server" : "purelog.config.reset.done").value(), false);
        return 1;
    }

    /**
     * Cancel always succeeds and clears the flag, even if nothing was armed.
     */
    private static int configResetCancel(PSCommandSource src, boolean serverSide) {
        if (serverSide) resetArmedServer = false;
        else            resetArmedClient = false;
        src.sendSuccess(textTranslatable("purelog.config.reset.cancelled").value(), false);
        return 1;
    }

    // ---------- Helpers ----------

    private static String onOff(boolean v) { return v ? "on" : "off"; }

    /**
     * Writes the chosen side's settings when a game directory exists; client settings are never
     * written on a dedicated server. The appenders are reinstalled in every case, even without a
     * game directory.
     */
    private static void persistAndApply(PureLog mod, boolean serverSide) {
        Path gameDir = mod.getGameDir();
        if (gameDir != null) {
            if (serverSide) {
                PureLogConfig.saveServerLogSettings(gameDir, mod.getServerLogSettingsNew());
            } else {
                // Auf dem Dedicated Server keine Client-Settings schreiben.
                if (!PureLog.isDedicatedServer()) {
                    PureLogConfig.saveClientSettings(gameDir, mod.getClientLogSettings());
                }
            }
        }
        applyClientSettings(mod);
    }

    /**
     * The single point where changed settings take effect, called after reloads and every config
     * change.
     */
    private static void applyClientSettings(PureLog mod) {
        // Appender mit den aktuellen Settings neu installieren.
        mod.reinstallAppenders();
    }

    // ---------- status ----------

    private static int status(PSCommandSource src) {
        // Prints one summary line of appender state, buffer fill and counters and client pattern
        // count. A second line shows log settings, and two more give the rule and minimum-level
        // filter totals.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        LogBuffer buffer = mod.getLogBuffer();
        LogFilter cf = mod.getClientFilter();
        src.sendSuccess(textTranslatable("purelog.status.header").value(), false);
        src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
        // The on/off word is passed as the literal "AN" or "AUS", and "-" replaces the pattern
        // count when no client filter exists.
        src.sendSuccess(textTranslatable("purelog.status.line",
                mod.isAppenderInstalled() ? "AN" : "AUS",
                buffer.size(), buffer.capacity(),
                buffer.totalReceived(), buffer.totalDropped(),
                cf == null ? "-" : cf.patternCount()).value(), false);
        LogSettings ls = mod.getClientLogSettings();
        src.sendSuccess(textTranslatable("purelog.status.line.logsettings",
                onOff(ls.isLatestLogFileEnabled()), onOff(ls.isLatestLogMemoryEnabled()),
                onOff(ls.isApplyFiltersToLatestLog()),
                onOff(ls.isPurelogLogEnabled()),
                onOff(ls.isPurelogLogRotateDaily()), ls.getPurelogLogKeepDays()).value(), false);
        // Summe der durch Regeln gefilterten Eintraege.
        src.sendSuccess(textTranslatable("purelog.status.filtered.rules",
                mod.getClientStats().ruleTotal()).value(), false);
        // Summe der durch das Mindest-Level gefilterten Eintraege, getrennt von den Regeln.
        src.sendSuccess(textTranslatable("purelog.status.minlevel",
                mod.getClientStats().minLevelTotal()).value(), false);
        return 1;
    }

    /**
     * /purelog server status - Anzahl der Server-Filter und -Ausnahmen sowie der gespiegelten
     * und insgesamt empfangenen Server-Logzeilen.
     */
    private static int serverStatus(PSCommandSource src) {
        // The filter and exception counts come from the local server filter, 0 when none is
        // loaded. The log counts come from the client-side mirrors of the two server log files.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (!canSeeServer(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        LogFilter sf = mod.getServerFilter();
        int filterCount = sf == null ? 0 : sf.patternCount();
        int exceptionCount = sf == null ? 0 : sf.exceptionCount();

        int serverLogsPurelog = de.vallenix.purelog.client.ClientServerLogMirror.size("purelog.log");
        int serverLogsDebug = de.vallenix.purelog.client.ClientServerLogMirror.size("purelog-debug.log");
        // Received is the sum over both mirrored files, while the logs line shows their current
        // sizes separately.
        int empfangen = de.vallenix.purelog.client.ClientServerLogMirror.totalReceived("purelog.log")
            + de.vallenix.purelog.client.ClientServerLogMirror.totalReceived("purelog-debug.log");

        src.sendSuccess(textTranslatable("purelog.server.status.header").value(), false);
        src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
        src.sendSuccess(textTranslatable("purelog.server.status.line.logs",
                serverLogsPurelog, serverLogsDebug).value(), false);
        src.sendSuccess(textTranslatable("purelog.server.status.line.filters",
                filterCount, exceptionCount).value(), false);
        src.sendSuccess(textTranslatable("purelog.server.status.line.received", empfangen).value(), false);
        return 1;
    }

    // ---------- testlogs ----------

    /**
     * /purelog testlogs - schreibt je eine Testzeile pro Level (ERROR bis TRACE) ueber PureLog.LOGGER.
     */
    private static int testlogsClient(PSCommandSource src) {
        // Writes one line per level through the mod logger; whether DEBUG and TRACE appear depends
        // on the logger's configured level.
        PureLog.LOGGER.error("[Testlog] PureLog ERROR Testlog success");
        PureLog.LOGGER.warn("[Testlog] PureLog WARN Testlog success");
        PureLog.LOGGER.info("[Testlog] PureLog INFO Testlog success");
        PureLog.LOGGER.debug("[Testlog] PureLog DEBUG Testlog success");
        PureLog.LOGGER.trace("[Testlog] PureLog TRACE Testlog success");
        src.sendSuccess(textTranslatable("purelog.cmd.testlogs.done").value(), false);
        return 1;
    }

    /**
     * /purelog server testlogs - wie testlogs, nur fuer Rollen mit Server-Filter-Edit-Rechten.
     */
    private static int serverTestlogs(PSCommandSource src) {
        // Same five lines as testlogsClient, with its own permission check and a server-specific
        // done message.
        if (!canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        PureLog.LOGGER.error("[Testlog] PureLog ERROR Testlog success");
        PureLog.LOGGER.warn("[Testlog] PureLog WARN Testlog success");
        PureLog.LOGGER.info("[Testlog] PureLog INFO Testlog success");
        PureLog.LOGGER.debug("[Testlog] PureLog DEBUG Testlog success");
        PureLog.LOGGER.trace("[Testlog] PureLog TRACE Testlog success");
        src.sendSuccess(textTranslatable("purelog.server.testlogs.done").value(), false);
        return 1;
    }

    // ---------- Simulation ----------

    /**
     * Simulation ist nur erlaubt im Client, ohne bekannten Server-Zugriff, ausserhalb einer
     * Remote-Welt und mit aktivem Dev-Modus in den {@link LogSettings}.
     */
    private static boolean isSimulationAllowed() {
        // Diagnose einmalig ins Dev-Log schreiben.
        try {
            // The diagnostic block runs in its own try, so any failure while gathering or logging
            // these values cannot change the result computed below.
            boolean dbgIsClient = PureSync.isClient();
            boolean dbgAccessKnown = ClientServerAccess.isKnown();
            PSWorldState dbgState = PureSync.clientWorldState();
            LogSettings dbgLs = PureLog.getInstance() == null ? null
                    : PureLog.getInstance().getClientLogSettings();
            boolean dbgDevMode = dbgLs != null && dbgLs.isDevMode();
            PureLogDebugDedup.devOnce("diag.sim.allowed",
                    "isSimulationAllowed: isClient=" + dbgIsClient
                            + ", accessKnown=" + dbgAccessKnown
                            + ", worldState=" + dbgState
                            + ", devMode=" + dbgDevMode);
        } catch (Throwable ignored) {
        }
        // Checks run cheapest first: not a client, a known server role, a remote world, a missing
        // instance or dev mode off each give false.
        if (!PureSync.isClient()) return false;
        if (ClientServerAccess.isKnown()) return false;
        // Nicht in einer Remote-Welt.
        try {
            // If the world state cannot be read, simulation is refused.
            PSWorldState state = PureSync.clientWorldState();
            if (state == PSWorldState.REMOTE_WORLD) return false;
        } catch (Throwable ignored) {
            return false;
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        LogSettings ls = mod.getClientLogSettings();
        return ls != null && ls.isDevMode();
    }

    /**
     * /purelog sim server admin|editor|viewer|off - setzt die simulierte Zugriffsstufe, speichert
     * sie und laedt bzw. entlaedt die simulierten Server-Logs.
     */
    private static int simSetLevel(PSCommandSource src, AccessLevel level) {
        // Registration already gated the sim subtree, but the conditions can change later, so they
        // are checked again on every call.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        if (!isSimulationAllowed()) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        // The level is set before saving, so the saved simulation already contains it; the client
        // filter is saved with it.
        mod.getSimulation().setAccessLevel(level);
        // persistieren
        Path gameDir = mod.getGameDir();
        if (gameDir != null) {
            PureLogConfig.saveSimulation(gameDir, mod.getSimulation(), mod.getClientFilter());
        }

        // Simulierte Server-Logs laden oder entladen
        if (gameDir != null) {
            if (level == AccessLevel.NONE) {
                SimulatedServerPusher.unload();
                src.sendSuccess(textTranslatable("purelog.sim.unload.done").value(), false);
            } else {
                LogSettings ls = mod.getClientLogSettings();
                // With no client settings the reduced mode is assumed. Load failure is reported as
                // an empty load through sendSuccess, not as an error.
                boolean reduced = ls == null || ls.isServerLogsReduced();
                boolean ok = SimulatedServerPusher.load(gameDir, reduced);
                if (!ok) {
                    src.sendSuccess(textTranslatable("purelog.sim.load.empty").value(), false);
                } else {
                    src.sendSuccess(textTranslatable("purelog.sim.load.done",
                            SimulatedServerPusher.lastLoadedLines(),
                            SimulatedServerPusher.lastLoadedFilterRules()).value(), false);
                }
            }
        }

        // Each level has its own confirmation key; the default branch can only fire if AccessLevel
        // gets a value not listed here.
        String key;
        switch (level) {
            case ADMIN:  key = "purelog.sim.server.admin"; break;
            case EDITOR: key = "purelog.sim.server.editor"; break;
            case VIEWER: key = "purelog.sim.server.viewer"; break;
            case NONE:   key = "purelog.sim.server.off"; break;
            default:     throw new IllegalStateException("Unexpected value");
        }
        src.sendSuccess(textTranslatable(key).value(), false);
        return 1;
    }

    /**
     * /purelog sim debuglog - schreibt einen einzelnen DEBUG-Eintrag ueber die PureLog-API,
     * um den Log-Pfad zu pruefen.
     */
    private static int simDebugLog(PSCommandSource src) {
        // Writes one DEBUG entry through the public API instead of the logger, so that API's path
        // is exercised; the confirmation text is a fixed English literal.
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        de.vallenix.purelog.api.PureLogApi.debug("[Test] PureLog Test DEBUG");
        src.sendSuccess(textLiteral("[PureLog] Debuglog written: DEBUG").value(), false);
        return 1;
    }

    // ---------- gui ----------

    private static int openGui(PSCommandSource src) {
        // Refuses off the client with a fixed German literal; on the client it opens the screen
        // and reuses the GUI help header as its confirmation.
        if (!VersionSupport.isClient()) {
            src.sendFailure(textLiteral("[PureLog] GUI ist nur auf dem Client verfuegbar.").value());
            return 0;
        }
        ClientGuiOpener.open();
        src.sendSuccess(textTranslatable("purelog.help.topic.gui.header").value(), false);
        return 1;
    }

    // ---------- help ----------

    private static int helpOverview(PSCommandSource src) {
        // Builds the fixed list of overview keys and sends each one translated; dev mode is true
        // only when instance, settings and flag are all present.
        PureLog mod = PureLog.getInstance();
        boolean devMode = mod != null && mod.getClientLogSettings() != null
                && mod.getClientLogSettings().isDevMode();
        java.util.List<String> keys = new java.util.ArrayList<>();
        keys.add("purelog.help.header");
        keys.add("purelog.help.intro1");
        keys.add("purelog.help.intro2");
        keys.add("purelog.help.intro3");
        keys.add("purelog.help.blank");
        keys.add("purelog.help.line.status");
        keys.add("purelog.help.line.gui");
        keys.add("purelog.help.line.testlogs");
        keys.add("purelog.help.line.reload");
        keys.add("purelog.help.line.filter_list");
        keys.add("purelog.help.line.filter_add");
        keys.add("purelog.help.line.filter_addregex");
        keys.add("purelog.help.line.filter_delete");
        keys.add("purelog.help.line.filter_update");
        keys.add("purelog.help.line.exception_list");
        keys.add("purelog.help.line.exception_add");
        keys.add("purelog.help.line.exception_delete");
        keys.add("purelog.help.line.config");
        // Sim-Pfad nur in /purelog help zeigen, wenn Dev-Mode aktiv.
        if (devMode) keys.add("purelog.help.line.sim");
        keys.add("purelog.help.blank");
        keys.add("purelog.help.footer1");
        keys.add("purelog.help.footer2");
        for (String k : keys) {
            src.sendSuccess(textTranslatable(k).value(), false);
        }
        return 1;
    }

    /**
     * Tries eight suffixes per topic in fixed order; missing keys are skipped by emitIfTranslated.
     * A topic can therefore define only header and desc and still render cleanly.
     */
    private static int helpTopic(PSCommandSource src, String topic) {
        String base = "purelog.help.topic." + topic;
        emitIfTranslated(src, base + ".header");
        emitIfTranslated(src, base + ".desc");
        emitIfTranslated(src, base + ".blank1");
        emitIfTranslated(src, base + ".ex1");
        emitIfTranslated(src, base + ".ex2");
        emitIfTranslated(src, base + ".ex3");
        emitIfTranslated(src, base + ".blank2");
        emitIfTranslated(src, base + ".seealso");
        return 1;
    }

    /**
     * Jede Hilfe-Zeile braucht ihren Key. Fehlt er, wuerden wir im Chat
     * {@code purelog.help.xxx.yyy} in voller Laenge sehen - hier wird stattdessen gar
     * nichts ausgegeben. Rendering eines Translatable-mit-Key liefert bei fehlendem
     * Lang-Eintrag sich selbst zurueck, daher vergleichen wir getString() mit dem Key.
     */
    private static void emitIfTranslated(PSCommandSource src, String key) {
        // The check relies on the rendered text equalling the key when no translation exists, so a
        // translation that is literally its own key would also be hidden.
        PSComponent c = textTranslatable(key).value();
        String rendered = c.getString();
        if (rendered == null || rendered.equals(key)) return;
        src.sendSuccess(c, false);
    }

    // ---------- Hilfsmethoden ----------

    private static int currentCount(LogFilter filter, boolean isException) {
        // Count for the list the caller is working on, shown in add and delete messages.
        return isException ? filter.exceptionCount() : filter.patternCount();
    }

    /*
     * Rechte-Pruefung: auf dem Server-Thread per OP-Level 2, sonst ueber die vom Server
     * gemeldete Rolle, ersatzweise ueber die Simulation, zuletzt per OP-Level 2.
     */

    private static boolean canSeeServer(PSCommandSource src) {
        // Order matters. On the server thread only op level 2 counts; a known server role comes
        // next, then the simulation. The final op fallback runs only when the instance exists but
        // has no simulation object, and a missing instance gives false.
        if (src != null && src.isServerThread()) {
            return src.hasPermission(2);
        }
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.hasServerAccess();
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        SimulationState sim = mod.getSimulation();
        if (sim != null) {
            return sim.hasServerAccess();
        }
        return src != null && src.hasPermission(2);
    }

    /**
     * Same decision order as canSeeServer, asking for edit rights instead of view rights at each
     * level.
     */
    private static boolean canEditServerFilters(PSCommandSource src) {
        if (src != null && src.isServerThread()) {
            return src.hasPermission(2);
        }
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.canEditServerFilters();
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        SimulationState sim = mod.getSimulation();
        if (sim != null) {
            return sim.canEditServerFilters();
        }
        return src != null && src.hasPermission(2);
    }

    // ---------- Conflict-Prompt (Coverage-Add) ----------

    private static void showCoveragePrompt(PSCommandSource src, boolean serverSide,
                                           boolean isException, boolean regex,
                                           String value, LogLevel level, String mod,
                                           List<LogFilter.Coverage> coverages,
                                           int editingId) {
        // Only the ids are kept; the entries themselves are re-read by the filter when the replace
        // is confirmed.
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (LogFilter.Coverage c : coverages) ids.add(c.id);
        // Overwrites any earlier pending replace, so only the latest prompt's buttons do anything.
        pendingReplace = new PendingReplace(serverSide, isException, regex, value,
                level, mod, ids, editingId);

        src.sendSuccess(textTranslatable("purelog.chat.coverage.intro").value(), false);
        // Each covering entry is listed in gray as "#id [regex|exact] [LEVEL] [mod] value"; level
        // and mod brackets appear only when set.
        for (LogFilter.Coverage c : coverages) {
            // Gleiches Format wie Live-Liste, aber grau statt farbig
            StringBuilder line = new StringBuilder();
            line.append("#").append(c.id).append(" ");
            line.append(c.regex ? "[regex] " : "[exact] ");
            if (c.level != null) line.append("[").append(c.level.name()).append("] ");
            if (c.mod != null) line.append("[").append(c.mod).append("] ");
            line.append(c.value);
            src.sendSuccess(withStyle(
                    textLiteral(line.toString()).value(), PSChatFormatting.GRAY).value(), false);
        }
        src.sendSuccess(withStyle(textTranslatable("purelog.chat.coverage.note").value(), PSChatFormatting.YELLOW).value(), false);

        PSComponent replace = withStyle(
                textTranslatable("purelog.chat.coverage.replace").value(),
                s -> s.withColor(PSChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm replace"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.coverage.replace_hover").value()))).value();
        PSComponent cancel = withStyle(
                textTranslatable("purelog.chat.coverage.cancel").value(),
                s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm cancel"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.coverage.cancel_hover").value()))).value();
        // Beide Buttons in einer Zeile
        src.sendSuccess(empty().value().append(replace).append("  ").append(cancel), false);
    }

    /**
     * Permission is checked before the pending prompt is cleared, so a refused click leaves it in
     * place. After that it is cleared, so a second click reports stale.
     */
    private static int confirmReplace(PSCommandSource src) {
        PendingReplace p = pendingReplace;
        if (p == null) {
            src.sendFailure(textTranslatable("purelog.chat.coverage.stale").value());
            return 0;
        }
        if (p.serverSide && !canEditServerFilters(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        pendingReplace = null;
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            src.sendFailure(textTranslatable("purelog.err.no_instance").value());
            return 0;
        }
        LogFilter filter = p.serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (filter == null) {
            src.sendFailure(textTranslatable("purelog.err.filter_uninit").value());
            return 0;
        }

        // Update-Fall: auch den eigentlich zu ersetzenden Eintrag mit loeschen.
        java.util.List<Integer> deleteIds = new java.util.ArrayList<>(p.deleteIds);
        if (p.editingId > 0 && !deleteIds.contains(p.editingId)) {
            deleteIds.add(p.editingId);
        }

        // One filter call removes the listed ids and adds the new rule; unlike add, update and
        // delete no file hash is compared here.
        LogFilter.MutationResult result = p.isException
                ? filter.replaceCoveredExceptions(deleteIds, p.regex, p.value, p.level, p.mod)
                : filter.replaceCoveredPatterns(deleteIds, p.regex, p.value, p.level, p.mod);
        if (result == LogFilter.MutationResult.OK) {
            FilterPersistence.persistFilter(mod, p.serverSide, filter);
            FilterPersistence.refreshHashAfterSave(mod, p.serverSide);
            src.sendSuccess(withStyle(textTranslatable(
                    "purelog.chat.coverage.done").value(), PSChatFormatting.YELLOW).value(), false);
            listEntries(src, p.isException, p.serverSide);
            return 1;
        }
        src.sendFailure(textTranslatable(
                "purelog.chat.coverage.failed", result.name()).value());
        return 0;
    }

    /**
     * Only discards the prompt; reports stale when none is pending.
     */
    private static int confirmCancel(PSCommandSource src) {
        if (pendingReplace == null) {
            src.sendFailure(textTranslatable("purelog.chat.coverage.stale").value());
            return 0;
        }
        pendingReplace = null;
        src.sendSuccess(textTranslatable("purelog.chat.coverage.cancelled").value(), false);
        return 1;
    }

    // ---------- /purelog server whitelist ... ----------

    /**
     * Bei aktiver Simulation entscheidet deren Rolle, sonst der klassische OP-Check.
     */
    private static boolean canManageWhitelist(PSCommandSource src) {
        // An active simulation, meaning any level other than NONE, decides alone; otherwise op
        // level 2 decides. The role reported by the server is not consulted.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        SimulationState sim = mod.getSimulation();
        if (sim != null && sim.accessLevel() != AccessLevel.NONE) {
            return sim.canManageWhitelist();
        }
        // Sonst klassischer OP-Check
        return src.hasPermission(2);
    }

    /**
     * Returns 0 without any message when the instance or whitelist is missing; otherwise it lists
     * a snapshot of the entries.
     */
    private static int whitelistList(PSCommandSource src) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return 0;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return 0;
        List<WhitelistEntry> entries = wl.snapshot();
        src.sendSuccess(textTranslatable("purelog.whitelist.list.header", entries.size()).value(), false);
        src.sendSuccess(withStyle(textLiteral(SEPARATOR).value(), PSChatFormatting.DARK_GRAY).value(), false);
        for (WhitelistEntry e : entries) {
            sendWhitelistClickableLine(src, e);
        }
        return 1;
    }

    /**
     * The line shows name, gray UUID, [ROLE-NAME], then [ROLE] and [DEL]. [ROLE] pre-fills setrole
     * with the UUID and a trailing space so only the role has to be typed.
     */
    private static void sendWhitelistClickableLine(PSCommandSource src, WhitelistEntry e) {
        PSComponent role = withStyle(textLiteral("[ROLE]").value(),
                s -> s.withColor(PSChatFormatting.BLUE).withUnderlined(true)
                        .withClickEvent(PSClickEvent.suggestCommand(
                                "/purelog server whitelist setrole " + e.uuid() + " "))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.whitelist.role.hover").value()))).value();
        // [DEL] fuehrt zuerst zum Bestaetigungs-Prompt.
        PSComponent del = withStyle(textLiteral("[DEL]").value(),
                s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand(
                                "/purelog server whitelist askremove " + e.uuid()))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.whitelist.delete.hover").value()))).value();
        // The UUID is given as the setrole target, so the lookup in findUniqueEntry hits
        // findByUuid first and never has to match by name.
        PSComponent line = textLiteral(e.name() + "  ").value()
                .append(withStyle(textLiteral(e.uuid()).value(), PSChatFormatting.GRAY).value())
                .append(textLiteral("  [" + e.role().name() + "]  ").value())
                .append(role)
                .append(textLiteral("  ").value())
                .append(del);
        src.sendSuccess(line, false);
    }

    /** Offline-UUID aus dem Namen ableiten (MD5 ueber "OfflinePlayer:<name>", Version 3). */
    private static String offlineUuid(String name) {
        // Hashes "OfflinePlayer:" + name with MD5 and sets the version and variant bits, the same
        // steps java.util.UUID.nameUUIDFromBytes performs. The same name therefore always yields
        // the same UUID, and any exception yields null.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((
                    "OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The high nibble of byte 6 becomes 3 (name-based MD5 version), and the top two bits
            // of byte 8 become 10 (the standard variant).
            digest[6] = (byte) ((digest[6] & 0x0f) | 0x30);
            digest[8] = (byte) ((digest[8] & 0x3f) | 0x80);
            long msb = 0L;
            long lsb = 0L;
            // Bytes 0..7 are packed big-endian into the high long, bytes 8..15 into the low long;
            // masking with 0xff stops sign extension of negative bytes.
            for (int i = 0; i < 8; i++) {
                msb = (msb << 8) | (digest[i] & 0xffL);
            }
            for (int i = 8; i < 16; i++) {
                lsb = (lsb << 8) | (digest[i] & 0xffL);
            }
            // UUID.toString gives the lowercase hyphenated form, which is also what online
            // players' uuid().toString() gives, so both compare alike.
            return new java.util.UUID(msb, lsb).toString();
        } catch (java.lang.Throwable t) {
            return null;
        }
    }

    /** Greedy-"rest" am LETZTEN Leerzeichen splitten (Ziel darf Leerzeichen enthalten, Rolle nicht). */
    private static String[] splitLastSpace(String rest) {
        // Examples: "some name viewer" gives ["some name", "viewer"]; "viewer" alone has no space,
        // so idx is -1 and the result is null. Outer spaces are trimmed first, and each part is
        // trimmed again, so double spaces before the role are dropped.
        if (rest == null) return null;
        String trimmed = rest.trim();
        if (trimmed.isEmpty()) return null;
        int idx = trimmed.lastIndexOf(' ');
        if (idx <= 0 || idx >= trimmed.length() - 1) return null;
        String target = trimmed.substring(0, idx).trim();
        String role = trimmed.substring(idx + 1).trim();
        if (target.isEmpty() || role.isEmpty()) return null;
        return new String[]{target, role};
    }

    /**
     * Resolves a name and role into a whitelist entry: an online player supplies the real UUID,
     * otherwise an offline UUID is derived from the name. The entry is then saved, and an online
     * player is told the new role.
     */
    private static int whitelistAdd(PSCommandSource src, String rest) {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return 0;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return 0;
        String[] parts = splitLastSpace(rest);
        if (parts == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.add.err.format").value());
            return 0;
        }
        String name = parts[0];
        WhitelistRole role = WhitelistRole.fromString(parts[1]);
        if (role == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.role.unknown", parts[1]).value());
            return 0;
        }
        // Online-Spieler suchen; Spieler mit OP-Level 2 werden nicht aufgenommen.
        PSPlayer target = null;
        // The first online player whose name matches case-insensitively is used; null entries in
        // the player list are skipped.
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (p.name().equalsIgnoreCase(name)) { target = p; break; }
        }
        String uuid;
        String storedName;
        boolean offline;
        if (target != null) {
            // Op level 2 players are refused, so operators never get a whitelist entry.
            if (target.hasPermission(2)) {
                src.sendFailure(textTranslatable("purelog.whitelist.add.err.op", name).value());
                return 0;
            }
            uuid = target.uuid().toString();
            storedName = target.name();
            offline = false;
        } else {
            // Offline: UUID aus dem Namen ableiten
            uuid = offlineUuid(name);
            if (uuid == null) {
                src.sendFailure(textTranslatable("purelog.whitelist.add.err.uuid").value());
                return 0;
            }
            storedName = name;
            offline = true;
        }
        WhitelistEntry entry = new WhitelistEntry(uuid, storedName, role);
        // addOrUpdate saves to the game directory; a false result stops the command before any
        // player is notified.
        if (!wl.addOrUpdate(mod.getGameDir(), entry)) {
            src.sendFailure(textTranslatable("purelog.whitelist.add.err.save").value());
            return 0;
        }
        if (offline) {
            src.sendSuccess(textTranslatable( "purelog.whitelist.add.done_offline", storedName, role.name()).value(), false);
        } else {
            src.sendSuccess(textTranslatable("purelog.whitelist.add.done", storedName, role.name()).value(), false);
            // Online-Spieler direkt per Packet informieren
            de.vallenix.purelog.internal.puresync.PureSync.network().sendToPlayer(
                    new de.vallenix.purelog.network.AccessCheckResponsePacket(role.name()), target);
        }
        return 1;
    }

    /**
     * Resolves the target with findUniqueEntry, which also sends the error message, so a null
     * result just returns 0 here.
     */
    private static int whitelistSetRole(PSCommandSource src, String rest) {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return 0;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return 0;
        String[] parts = splitLastSpace(rest);
        if (parts == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.setrole.err.format").value());
            return 0;
        }
        String target = parts[0];
        WhitelistRole role = WhitelistRole.fromString(parts[1]);
        if (role == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.role.unknown", parts[1]).value());
            return 0;
        }
        WhitelistEntry entry = findUniqueEntry(src, wl, target);
        if (entry == null) {
            return 0;
        }
        if (!wl.setRole(mod.getGameDir(), entry.uuid(), role)) {
            src.sendFailure(textTranslatable("purelog.whitelist.setrole.err.failed").value());
            return 0;
        }
        src.sendSuccess(textTranslatable("purelog.whitelist.setrole.done", entry.name(), role.name()).value(), false);
        // Falls der betroffene Spieler gerade online ist (und kein OP): neue Rolle sofort uebertragen
        for (PSPlayer p : de.vallenix.purelog.internal.puresync.PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (p.uuid().toString().equalsIgnoreCase(entry.uuid())) {
                if (!p.hasPermission(2)) {
                    de.vallenix.purelog.internal.puresync.PureSync.network().sendToPlayer(
                            new de.vallenix.purelog.network.AccessCheckResponsePacket(role.name()), p);
                }
                break;
            }
        }
        return 1;
    }

    /** Merkt den Eintrag als ausstehende Loeschung vor und zeigt die Bestaetigungs-Buttons. */
    private static int whitelistAskRemove(PSCommandSource src, String target) {
        // Also reached from the plain remove subcommand. It stores the entry for
        // confirmWhitelistRemove; permission is checked again on confirm.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return 0;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return 0;
        WhitelistEntry entry = findUniqueEntry(src, wl, target);
        if (entry == null) {
            return 0;
        }
        // Overwrites any earlier pending removal, so only the latest prompt's confirm removes
        // anything.
        pendingWhitelistDelete = entry;
        src.sendSuccess(textTranslatable("purelog.whitelist.remove.confirm", entry.name(), entry.uuid()).value(), false);
        PSComponent yes = withStyle(
                textTranslatable("purelog.chat.confirm.yes").value(),
                s -> s.withColor(PSChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm whitelistremove"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.confirm.yes_hover").value()))).value();
        PSComponent cancel = withStyle(
                textTranslatable("purelog.chat.confirm.cancel").value(),
                s -> s.withColor(PSChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(PSClickEvent.runCommand("/purelog confirm whitelistremovecancel"))
                        .withHoverEvent(PSHoverEvent.showText(
                                textTranslatable("purelog.chat.confirm.cancel_hover").value()))).value();
        src.sendSuccess(empty().value().append(yes).append("  ").append(cancel), false);
        return 1;
    }

    /**
     * Order: nothing pending reports "nothing", then permission, then the field is cleared, so a
     * refused caller leaves the prompt pending.
     */
    private static int confirmWhitelistRemove(PSCommandSource src) {
        WhitelistEntry entry = pendingWhitelistDelete;
        if (entry == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.remove.nothing").value());
            return 0;
        }
        if (!canManageWhitelist(src)) {
            src.sendFailure(textTranslatable("purelog.err.no_permission").value());
            return 0;
        }
        pendingWhitelistDelete = null;
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return 0;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return 0;
        // Removal is by UUID, so it hits the stored entry even if a name is now ambiguous.
        if (!wl.removeByUuid(mod.getGameDir(), entry.uuid())) {
            src.sendFailure(textTranslatable("purelog.whitelist.remove.failed").value());
            return 0;
        }
        src.sendSuccess(textTranslatable("purelog.whitelist.remove.done", entry.name()).value(), false);
        // Betroffenen Online-Spieler sofort auf Rolle NONE setzen (Abgleich per UUID)
        for (PSPlayer p : de.vallenix.purelog.internal.puresync.PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (p.uuid().toString().equalsIgnoreCase(entry.uuid())) {
                de.vallenix.purelog.internal.puresync.PureSync.network().sendToPlayer(
                        new de.vallenix.purelog.network.AccessCheckResponsePacket("NONE"), p);
                break;
            }
        }
        return 1;
    }

    /**
     * Only clears the pending removal; reports "nothing" when none exists.
     */
    private static int confirmWhitelistRemoveCancel(PSCommandSource src) {
        if (pendingWhitelistDelete == null) {
            src.sendFailure(textTranslatable("purelog.whitelist.remove.nothing").value());
            return 0;
        }
        pendingWhitelistDelete = null;
        src.sendSuccess(textTranslatable("purelog.whitelist.cancelled").value(), false);
        return 1;
    }

    /** Sucht zuerst nach UUID, dann nach Name. Bei mehreren Namens-Treffern: Abbruch mit Hinweis. */
    private static WhitelistEntry findUniqueEntry(PSCommandSource src, ServerWhitelist wl, String target) {
        // An exact UUID match wins. Otherwise names are compared ignoring case against the trimmed
        // target, and only a single match is accepted. Example: entries "abc" and "ABC" give count
        // 2 and the ambiguous message. The UUID lookup uses the untrimmed target.
        if (target == null || target.isEmpty()) {
            src.sendFailure(textTranslatable("purelog.whitelist.target.missing").value());
            return null;
        }
        WhitelistEntry byUuid = wl.findByUuid(target);
        if (byUuid != null) return byUuid;
        List<WhitelistEntry> all = wl.snapshot();
        WhitelistEntry found = null;
        int count = 0;
        for (WhitelistEntry e : all) {
            if (e.name().equalsIgnoreCase(target.trim())) {
                found = e;
                count++;
            }
        }
        // Both failure branches send their own message, so callers only check for null.
        if (count == 0) {
            src.sendFailure(textTranslatable("purelog.whitelist.target.not_found", target).value());
            return null;
        }
        if (count > 1) {
            src.sendFailure(textTranslatable("purelog.whitelist.target.ambiguous", target, count).value());
            return null;
        }
        return found;
    }

    // ---------- /purelog server access ----------

    private static int serverAccess(PSCommandSource src) {
        // Reports, in order of precedence, the role the server sent, the simulated level when it
        // grants access, "ADMIN (OP-Fallback)" for op level 2, else "UNKNOWN / NONE". The reply is
        // a literal, not a lang key.
        String role;
        if (ClientServerAccess.isKnown()) {
            role = ClientServerAccess.role();
        } else {
            PureLog mod = PureLog.getInstance();
            SimulationState sim = mod == null ? null : mod.getSimulation();
            if (sim != null && sim.hasServerAccess()) {
                role = sim.accessLevel().name();
            } else if (src != null && src.hasPermission(2)) {
                role = "ADMIN (OP-Fallback)";
            } else {
                role = "UNKNOWN / NONE";
            }
        }
        src.sendSuccess(textLiteral(
                "[PureLog] Server-Rolle: " + role).value(), false);
        return 1;
    }
}
