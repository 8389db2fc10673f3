/*
 * Describes one change to the server's filter or exception rule list and carries it as a JSON
 * string. The operation is ADD, DELETE, UPDATE or REPLACE, and each factory fills only the fields
 * its operation uses, leaving the rest at defaults. toJson() writes optional fields only when they
 * are set; fromJson() reads them back, using defaults for missing or malformed optional parts and
 * returning null when parsing fails. The constructor normalises nulls, so op, kind, value and
 * replaceIds are never null.
 */
package de.vallenix.purelog.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class ServerFilterChangeOp {

    public enum Op      { ADD, DELETE, UPDATE, REPLACE }

    /**
     * Separate from RuleTarget.Kind, though it has the same two constants.
     */
    public enum Kind    { FILTER, EXCEPTION }

    /**
     * With HTML escaping off, characters such as <, > and & in regex values appear as written in
     * the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final Op           op;
    public final Kind         kind;
    public final String       value;
    public final boolean      regex;
    public final LogLevel     level;
    public final String       mod;
    /**
     * Id of the rule to delete or update; 0 means none and is left out of the JSON.
     */
    public final int          id;
    /**
     * Ids of the rules a REPLACE op takes the place of; held in the op's own list, never null.
     */
    public final List<Integer> replaceIds;

    public ServerFilterChangeOp(Op op, Kind kind, String value, boolean regex,
                                LogLevel level, String mod, int id,
                                List<Integer> replaceIds) {
        this.op         = op == null ? Op.ADD : op;
        this.kind       = kind == null ? Kind.FILTER : kind;
        this.value      = value == null ? "" : value;
        this.regex      = regex;
        this.level      = level;
        this.mod        = (mod == null || mod.isEmpty()) ? null : mod;
        this.id         = id;
        this.replaceIds = replaceIds == null ? new ArrayList<>() : new ArrayList<>(replaceIds);
    }

    public static ServerFilterChangeOp add(Kind kind, String value, boolean regex,
                                            LogLevel level, String mod) {
        return new ServerFilterChangeOp(Op.ADD, kind, value, regex, level, mod, 0, null);
    }
    public static ServerFilterChangeOp delete(Kind kind, int id) {
        return new ServerFilterChangeOp(Op.DELETE, kind, "", false, null, null, id, null);
    }
    public static ServerFilterChangeOp update(Kind kind, int id, String value, boolean regex,
                                               LogLevel level, String mod) {
        return new ServerFilterChangeOp(Op.UPDATE, kind, value, regex, level, mod, id, null);
    }
    public static ServerFilterChangeOp replace(Kind kind, List<Integer> ids,
                                                String value, boolean regex,
                                                LogLevel level, String mod) {
        return new ServerFilterChangeOp(Op.REPLACE, kind, value, regex, level, mod, 0, ids);
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("op",    op.name());
        o.addProperty("kind",  kind.name());
        o.addProperty("value", value);
        o.addProperty("regex", regex);
        if (level != null) o.addProperty("level", level.name());
        if (mod   != null) o.addProperty("mod",   mod);
        // Only positive ids are written, so a negative id is dropped just like 0.
        if (id > 0)        o.addProperty("id",    id);
        if (!replaceIds.isEmpty()) {
            JsonArray arr = new JsonArray();
            // Null elements are skipped.
            for (Integer i : replaceIds) if (i != null) arr.add(i);
            o.add("replaceIds", arr);
        }
        return GSON.toJson(o);
    }

    public static ServerFilterChangeOp fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // getAsJsonObject throws for input that is not a JSON object, and the catch turns that
            // into null.
            JsonObject o = new JsonParser().parse(json).getAsJsonObject();
            // An unknown op or kind name throws IllegalArgumentException and makes the whole
            // result null, whereas an unknown level below is just dropped.
            Op op = Op.valueOf(safeStr(o, "op", "ADD").toUpperCase());
            Kind kind = Kind.valueOf(safeStr(o, "kind", "FILTER").toUpperCase());
            String value = safeStr(o, "value", "");
            // A missing regex field reads as false.
            boolean regex = o.has("regex") && o.get("regex").getAsBoolean();
            LogLevel level = null;
            if (o.has("level") && o.get("level").isJsonPrimitive()) {
                String lv = o.get("level").getAsString();
                if (lv != null && !lv.isEmpty() && !"-".equals(lv)) {
                    try { level = LogLevel.valueOf(lv.toUpperCase()); } catch (IllegalArgumentException ignored) {}
                }
            }
            String mod = null;
            if (o.has("mod") && o.get("mod").isJsonPrimitive()) {
                String md = o.get("mod").getAsString();
                if (md != null && !md.isEmpty() && !"-".equals(md)) mod = md;
            }
            int id = 0;
            // A non-numeric id throws and so fails the whole parse.
            if (o.has("id") && o.get("id").isJsonPrimitive()) id = o.get("id").getAsInt();
            List<Integer> replaceIds = new ArrayList<>();
            if (o.has("replaceIds") && o.get("replaceIds").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("replaceIds")) {
                    if (e != null && e.isJsonPrimitive()) replaceIds.add(e.getAsInt());
                }
            }
            return new ServerFilterChangeOp(op, kind, value, regex, level, mod, id, replaceIds);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns def for a missing, non-primitive or empty value; a number or boolean is read as its
     * text.
     */
    private static String safeStr(JsonObject o, String key, String def) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        String v = o.get(key).getAsString();
        return v == null || v.isEmpty() ? def : v;
    }

    @Override
    public String toString() {
        return "ServerFilterChangeOp{" + op + "/" + kind +
               ", value=" + value + ", regex=" + regex +
               ", level=" + level + ", mod=" + mod +
               ", id=" + id + ", replaceIds=" + replaceIds + "}";
    }
}
