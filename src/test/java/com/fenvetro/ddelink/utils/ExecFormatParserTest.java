/*
 * Checks that parse() accepts only strings made wholly of bracketed commands, and that
 * getParsingResult() gives one list per command, the name followed by its arguments.
 */
package com.fenvetro.ddelink.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExecFormatParserTest {

	@Test
	public void acceptsCommandsWithQuotedAndPlainArguments() {
		assertParsed("[open(\"a b\", x)] [close]", Arrays.asList("open", "a b", "x"), Collections.singletonList("close"));
		// Spaces around arguments and after the brackets are dropped, and a quoted argument keeps
		// its brackets and commas.
		assertParsed("[set( Sheet1.A_1 ,\"[1, 2]\" ) ]  ", Arrays.asList("set", "Sheet1.A_1", "[1, 2]"));
	}

	@Test
	public void refusesMalformedCommands() {
		// Refused in turn: empty text, a leading space, an unclosed bracket, an unquoted argument
		// with a space, an unclosed quote and trailing text.
		for (String command : new String[] {"", " [close]", "[close", "[open(a b)]", "[open(\"a)]", "[close]x"}) {
			assertFalse(command, new ExecFormatParser(command).parse());
		}
	}

	@SafeVarargs
	private static void assertParsed(String command, List<String>... expected) {
		ExecFormatParser parser = new ExecFormatParser(command);
		assertTrue(parser.parse());
		assertEquals(Arrays.asList(expected), parser.getParsingResult());
	}
}
