// Stand-in for the game's translated text contents, written from this project's calls.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The language's text for the key (else the fallback, else the key) with %s and %n$s filled by the arguments. */
public class TranslatableContents implements ComponentContents {
    /**
     * Unlike the game, %% is no escape here, so %%s gives a percent sign and then an argument.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        Matcher m = ARGUMENT.matcher(format);
        int end = 0, next = 0;
        Optional<T> result = Optional.empty();
        while (result.isEmpty() && m.find()) {
            if (m.start() > end) result = consumer.accept(style, format.substring(end, m.start()));
            int index = m.group(1) == null ? next++ : Integer.parseInt(m.group(1)) - 1;
            // A missing argument prints as null and %0$s throws, where the game shows the raw
            // format text.
            Object arg = index < args.length ? args[index] : null;
            if (result.isEmpty()) result = arg instanceof Component c ? c.visit(consumer, style) : consumer.accept(style, String.valueOf(arg));
            end = m.end();
        }
        return result.isEmpty() && end < format.length() ? consumer.accept(style, format.substring(end)) : result;
    }
}
