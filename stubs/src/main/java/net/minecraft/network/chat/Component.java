// Stand-in for Minecraft's Component: literal or translated text; translations come from the language files.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

import java.util.IllegalFormatException;
import java.util.Locale;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key, Object... args) {
        return () -> {
            String pattern = Language.getInstance().getOrDefault(key);
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
            }
            try {
                // Uses Java's String.format, so every specifier works; Minecraft's own formatting
                // accepts only %s and %n$s.
                return String.format(Locale.ROOT, pattern, shown);
            } catch (IllegalFormatException ex) {
                return pattern;
            }
        };
    }
}
