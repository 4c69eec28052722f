package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's Text (class_2561): literal or translated text with a style and appended siblings. */
public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    class_2583 getStyle();

    List<class_2561> getSiblings();

    /** This text's own words (translated, with arguments filled in), without siblings. */
    String getContentString();

    /** The whole text as plain characters: own content, then every sibling. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContentString());
        getSiblings().forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    class_5250 method_27661();

    default class_5481 method_30937() {
        String s = getString();
        return () -> s;
    }
}
