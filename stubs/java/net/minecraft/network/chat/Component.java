// Stand-in for Minecraft 1.20.1's chat Component: literal text, or a translation key resolved
// through assets/<namespace>/lang/en_us.json on the classpath; not Mojang's code.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Component {
    private static final Map<String, Map<String, String>> LANGS = new HashMap<>();
    private final String text;
    private final String key;

    private Component(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public static Component m_237113_(String text) {
        return new Component(text, null);
    }

    public static Component m_237115_(String key) {
        return new Component(null, key);
    }

    public String getString() {
        if (key == null) return text;
        // Tries each dot-separated piece of the key as a namespace's en_us file, unlike Minecraft,
        // which looks keys up in one merged table for the selected language.
        String[] parts = key.split("\\.");
        for (String ns : parts) {
            String value = lang(ns).get(key);
            if (value != null) return value;
        }
        return key;
    }

    private static synchronized Map<String, String> lang(String namespace) {
        return LANGS.computeIfAbsent(namespace, ns -> {
            try (InputStream in = Component.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
                if (in == null) return Map.of();
                return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>(){}.getType());
            } catch (Exception e) {
                return Map.of();
            }
        });
    }

    @Override
    public String toString() { return getString(); }
}
