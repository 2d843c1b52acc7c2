// Stand-in for Minecraft's Language: en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, JsonObject> namespaces = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translation of a key, looked up in the language file of each namespace the key names; the key itself when none has it. */
    public String getOrDefault(String key) {
        for (String part : key.split("\\.")) {
            JsonObject translations = namespaces.computeIfAbsent(part, Language::load);
            if (translations.has(key)) {
                return translations.get(key).getAsString();
            }
        }
        return key;
    }

    private static JsonObject load(String namespace) {
        try (InputStream in = Language.class.getClassLoader()
                .getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
