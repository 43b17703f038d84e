// Stand-in for brigadier's CommandDispatcher: registers literal commands and executes a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Unlike brigadier, this drops a leading slash and matches the whole trimmed line as one
        // literal.
        String name = input.startsWith("/") ? input.substring(1).trim() : input.trim();
        Command<S> command = commands.get(name);
        if (command == null) throw new CommandSyntaxException("Unknown command: " + name);
        return command.run(new CommandContext<>(source));
    }

    public Set<String> getCommandNames() { return commands.keySet(); }
}
