// Stand-in for the host (Minecraft): a text looked up by key in assets/<modid>/lang/en_us.json, args filled in.
package net.minecraft.util.text;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class TranslationTextComponent extends TextComponent {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslationTextComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** The entries of every mod's en_us language file on the class path. */
    private static synchronized Map<String, String> language() {
        // Loads each mod's en_us file once and keeps it, where Minecraft reads the chosen language
        // and reloads it with resources.
        if (language == null) {
            language = new HashMap<>();
            for (IModInfo mod : ModList.get().getMods()) {
                InputStream in = TranslationTextComponent.class.getClassLoader()
                        .getResourceAsStream("assets/" + mod.getModId() + "/lang/en_us.json");
                if (in == null) continue;
                try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Map<String, String> m = new Gson().fromJson(r, new TypeToken<Map<String, String>>() { }.getType());
                    if (m != null) language.putAll(m);
                } catch (Exception e) {
                    throw new IllegalStateException("Bad language file of " + mod.getModId(), e);
                }
            }
        }
        return language;
    }

    /** %s takes the next arg, %N$s the Nth, %% is a percent sign; the key itself where no entry or arg fits. */
    @Override
    protected String contents() {
        String format = language().get(key);
        if (format == null) return key;
        StringBuilder sb = new StringBuilder();
        Matcher m = ARG.matcher(format);
        int next = 0;
        while (m.find()) {
            String value = "%";
            if (m.group(2).equals("s")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An argument index out of range gives the key here, where Minecraft shows the raw
                // format string instead.
                if (i < 0 || i >= args.length) return key;
                Object a = args[i];
                value = a instanceof ITextComponent ? ((ITextComponent) a).getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    protected TextComponent copyRaw() {
        return new TranslationTextComponent(key, args.clone());
    }
}
