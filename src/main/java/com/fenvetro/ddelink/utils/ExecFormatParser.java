package com.fenvetro.ddelink.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses one or more commands such as [open("a b", x)] [close] into lists of the identifier
 * followed by its arguments: [[open, a b, x], [close]].
 */
public class ExecFormatParser {

    private final String command;

    private int pos;

    private List<List<String>> result;

    public ExecFormatParser(String command) {
        this.command = command;
        pos = 0;
    }

    public boolean parse() {
        // Each call starts at the beginning with a new list. On failure it keeps the commands
        // parsed before the error.
        pos = 0;
        result = new ArrayList<List<String>>();
        try {
            do {
                // The input must start directly with '['. Leading whitespace or an empty string
                // makes parse fail.
                result.add(parseCommand());
                // there can be some trailing whitespaces
                skipWS();
            } while (hasMoreSymbols());
        } catch (ParserException e) {
            return false;
        }
        return true;
    }

    private boolean hasMoreSymbols() {
        return pos < command.length();
    }

    private List<String> parseCommand() throws ParserException {
        List<String> commandWithArgs = new ArrayList<String>();
        expect('[');
        pos++;
        // The identifier may be empty, so "[]" parses as one command with an empty name.
        String id = parseIdentifier();
        commandWithArgs.add(id);
        skipWS();

        // there can be an error, let's check it
        // ] means that there is no arguments
        // ( means arguments started
        char[] idEnds = {']', '('};
        expect(idEnds);

        if ('(' == currentSymbol()) {
            do {
                skipWS();
                // is the first, or ',' last was parsed
                pos++;
                skipWS();
                // now parse an argument
                String argument = parseArgument();
                commandWithArgs.add(argument);
                skipWS();
                // there can be an error, let's check it
                // ... many trailing space symbols ... , ...
                // two options available after argument
                // can be met: ',' -- more arguments or ')'
                char[] argumentEnds = { ',', ')' };
                expect(argumentEnds);
            } while (',' == currentSymbol());
            // the loop ends on ')', so the last argument is parsed
            expect(')');
            pos++;
            // and trailing may be here
            skipWS();
        }
        expect(']');
        pos++;
        return commandWithArgs;
    }

    /**
     * Parses single argument in arguments list
     * @return current argument
     */

    private String parseArgument() throws ParserException {
        // if argument started with " then it should be marked to
        // end with " also
            if ('"' == currentSymbol()) {
                // Quoted text ends at the next '"' with no escapes and keeps spaces, commas and
                // brackets. A missing closing quote fails at the end of input.
                StringBuffer argument = new StringBuffer();
                do {
                    pos++;
                    if ('"' != currentSymbol())
                        argument.append(currentSymbol());
                } while ('"' != currentSymbol());
                expect('"');
                pos++;
                return argument.toString();
            } else { // else argument is just a simple identifier
                return parseIdentifier();
            }
    }

    private void expect(char c) throws ParserException {
        if (currentSymbol() != c)
            throw new ParserException("Unexpected symbol \"" +
                       currentSymbol() + "\" at position " + pos);
    }

    private void expect(char[] c) throws ParserException {
        Set<Character> chars = new HashSet<Character>();

        for (int i = 0; i < c.length; ++i)
            chars.add(c[i]);

        if (!chars.contains(currentSymbol()))
            throw new ParserException("Unexpected symbol \"" +
                       currentSymbol() + "\" at position " + pos);
    }

    public List<List<String>> getParsingResult() {
        return result;
    }

    /**
     * Skips whitespaces in the current command.
     * After this method execution position will be of non-whitespace symbol or at the end of the command.
     */
    private void skipWS() throws ParserException {
        while (hasMoreSymbols() && Character.isWhitespace(currentSymbol()))
            pos++;
    }

    /**
     * Reading past the end throws ParserException, so any truncated input makes parse return false
     * rather than raising an index error.
     */
    private char currentSymbol() throws ParserException {
        if (!hasMoreSymbols())
            throw new ParserException("Out of bounds!");
        return command.charAt(pos);
    }

    /**
     * Parses a valid command identifier.
     * After this method execution position will be situated on a next non-parsed symbol.
     * If there are no valid identifier in the current position, then the similar empty sequence returns.
     */
    private String parseIdentifier() throws ParserException {
        StringBuffer id = new StringBuffer();
        // Stops at the first non-identifier symbol without an error; the caller checks what
        // follows.
        while (hasMoreSymbols() && isIDSymbol(currentSymbol())) {
            id.append(currentSymbol());
            pos++;
        }
        return id.toString();
    }

    private boolean isIDSymbol(char c) {
        // For example, "Sheet1.A_1" is one identifier, while spaces, quotes and brackets end it.
        return Character.isLetterOrDigit(c)
                     || '_' == c || '.' == c;
    }

    private static class ParserException extends Exception {

        public ParserException(String message) {
            super(message);
        }
    }
}
