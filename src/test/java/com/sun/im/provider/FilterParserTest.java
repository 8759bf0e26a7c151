/*
 * Runs FilterParser.main with a single filter argument and compares what it prints, one line per
 * sample user. The process's output and error streams are both captured into one buffer, so an
 * exception that main prints shows up in the result too.
 */
package com.sun.im.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** FilterParser's main as the README runs it: the filter evaluated for three sample users. */
public class FilterParserTest {

    private static String main(String filter) {
        // The real streams are saved first and restored in finally, so a failing main still leaves
        // later tests printing to the console.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            FilterParser.main(new String[] { filter });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    public void andFilterHoldsWhereBothTermsHold() {
        String output = main("(&(affiliation>member)(role=moderator))");
        assertEquals(output, "evaluating jambo@muc.example.com ...    true\n"
                + "evaluating hello@muc.example.com ...    false\n"
                + "evaluating bongiorno@muc.example.com ...    false\n", output);
    }

    @Test
    public void eachTermKeepsItsValueAndANestedRightTermIsSplitOff() {
        String output = main("(&(role=moderator)(role=participant))");
        assertTrue(output, output.endsWith("evaluating bongiorno@muc.example.com ...    false\n"));
        output = main("(&(affiliation>member)(|(role=moderator)(role=participant)))");
        assertEquals(output, "evaluating jambo@muc.example.com ...    true\n"
                + "evaluating hello@muc.example.com ...    false\n"
                + "evaluating bongiorno@muc.example.com ...    true\n", output);
    }

    @Test
    public void malformedFilterIsRefused() {
        // The closing parenthesis is missing, so main prints the exception, which starts with its
        // class name.
        String output = main("(role=moderator");
        assertTrue(output, output.startsWith("java.lang.Exception: Invalid Filter (role=moderator"));
    }
}
