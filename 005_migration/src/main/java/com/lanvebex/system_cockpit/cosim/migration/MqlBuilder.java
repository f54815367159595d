package com.lanvebex.system_cockpit.cosim.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to build an MQL command with arguments to avoid code injection
 */
public class MqlBuilder {
    /**
     * Shared empty array so toArray allocates a correctly sized String[] without a new zero-length
     * array per call.
     */
    static final String[] NO_ARGUMENTS = new String[0];
    StringBuilder command = new StringBuilder();
    List<String> arguments = new ArrayList<>();

    public MqlBuilder() {
    }

    /**
     * Initialize the command with the first clause
     *
     * @param clause
     */
    public MqlBuilder(CharSequence clause) {
        clause(clause);
    }

    /**
     * Initialize the command with the first clause and add the arguments
     *
     * @param clause
     * @param arguments
     */
    public MqlBuilder(CharSequence clause, String... arguments) {
        clause(clause);
        // These arguments get no $n reference in the command; the clause text must already contain
        // $1..$n matching their order.
        this.arguments.addAll(Arrays.asList(arguments));
    }

    /**
     * @return String version of the command
     */
    public String getCommand() {
        return command.toString();
    }

    /**
     * @return array of arguments usable for MQL call
     */
    public String[] getArguments() {
        // Order matches the $n numbering: element 0 answers $1, element 1 answers $2.
        return arguments.toArray(NO_ARGUMENTS);
    }

    /**
     * Adds a command clause to the MQL command (starts with a space if command is not empty)
     *
     * @param clause
     * @return current builder instance
     */
    public MqlBuilder clause(CharSequence clause) {
        // Keeps clauses space-separated without a leading space on the first one; an empty clause
        // still adds a space.
        if (command.length() > 0) {
            command.append(' ');
        }
        command.append(clause);
        return this;
    }

    /**
     * Adds a command clause to the MQL command only if clause is not empty
     *
     * @param clause
     * @return current builder instance
     */
    public MqlBuilder optionalClause(String clause) {
        if (isProvided(clause)) {
            clause(clause);
        }
        return this;
    }

    /**
     * Adds an argument to the MQL command (automatically adds the argument reference ($n notation)
     *
     * @param argument
     * @return current builder instance
     */
    public MqlBuilder argument(String argument) {
        arguments.add(argument);
        // The reference number is the new list size, so the third argument added writes " $3";
        // always preceded by a space even on an empty command.
        command.append(" $").append(arguments.size());
        return this;
    }

    /**
     * Adds a list of arguments to the MQL command (automatically adds the argument reference ($n notation)
     *
     * @param arguments
     * @return current builder instance
     */
    public MqlBuilder arguments(String... arguments) {
        return arguments(Arrays.asList(arguments));
    }

    /**
     * Adds a list of arguments to the MQL command (automatically adds the argument reference ($n notation)
     *
     * @param arguments
     * @return current builder instance
     */
    public MqlBuilder arguments(Iterable<String> arguments) {
        for (String argument : arguments) {
            argument(argument);
        }
        return this;
    }

    /**
     * Adds an argument only if it is provided (not null and not empty)
     *
     * @param argument
     * @return current builder instance
     */
    public MqlBuilder optionalArgument(String argument) {
        if (isProvided(argument)) {
            argument(argument);
        }
        return this;
    }

    /**
     * Adds an argument to the MQL command (automatically adds the argument reference ($n notation)
     * only if the argument is provided (not empty and not null)
     *
     * @param clause   to be added before the argument
     * @param argument
     * @return current builder instance
     */
    public MqlBuilder optionalClause(CharSequence clause, String argument) {
        // Clause and argument are added together or not at all, so a keyword is never left without
        // its value.
        if (isProvided(argument)) {
            clause(clause).argument(argument);
        }
        return this;
    }

    /**
     * Returns the "String" view of MqlBuilder for log. Not used for MQL commands
     *
     * @return command clauses for MQL command followed by the arguments
     */
    @Override
    public String toString() {
        // Arguments appear in list form after the command, e.g. "add bus $1 $2 [a, b]".
        return command.toString() + " " + arguments.toString();
    }

    /**
     * Returns the "plain" string command to be used directly for MQL (no $n notation)
     *
     * @return command with each $n reference replaced by the quoted argument, escape processing on
     */
    public String toPlainCommand() {
        StringBuilder sb = new StringBuilder("escape ");
        int indexCommand = 0;
        // Scans for each $ reference and substitutes the matching argument; any $ inside the
        // command text itself is treated as a reference too.
        int indexArgument = command.indexOf("$", indexCommand);
        while (indexArgument >= 0 && indexArgument < command.length()) {
            // Append the command characters until the separator found
            sb.append(command.substring(indexCommand, indexArgument));
            // Add the string argument
            indexArgument++;
            // Reads one or two digits only: "$12" gives 1*10+2 = 12, so references above $99 are
            // not supported.
            int argInt = Character.digit(command.charAt(indexArgument), 10);
            indexArgument++;
            if (indexArgument < command.length() && Character.isDigit(command.charAt(indexArgument))) {
                argInt = Character.digit(command.charAt(indexArgument), 10) + 10 * argInt;
                indexArgument++;
            }
            // References are 1-based, so $1 maps to list index 0; an unknown number throws
            // IndexOutOfBoundsException.
            String arg = arguments.get(argInt - 1);
            // Arguments are wrapped in double quotes; backslashes and quotes inside an argument are
            // escaped, so a quote cannot end the value.
            sb.append('"');
            sb.append(arg.replace("\\", "\\\\").replace("\"", "\\\""));
            sb.append('"');
            // Restart
            indexCommand = indexArgument;
            indexArgument = command.indexOf("$", indexCommand);
        }
        // Appends whatever follows the last reference, or the whole command when it holds no $.
        sb.append(command.substring(indexCommand));

        return sb.toString();
    }

    /**
     * @param value
     * @return true if value is provided
     */
    protected static boolean isProvided(String value) {
        return value != null && !value.isEmpty();
    }
}
