/*
 * Checks Parser on hand-built HTML. ROW builds a table row from a gpv-q queue cell plus state
 * cells, and cells adds gpv-c cells whose gpv-s1, gpv-s2 and gpv-s3 classes map to 1 (on), 0 (off)
 * and 2 (maybe), matching Fixture's page. The cases cover the command-line check of a saved page,
 * pairing of dates with tables, and the range and comparison helpers on a 48-slot day.
 */
package ua.callatix.graf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ParserTest {
    private static final String ROW = "<tr><td class=\"gpv-q\">%s</td>%s</tr>";

    /**
     * The class argument may hold extra words, as in "gpv-s2 x", which must still read as off.
     */
    private static String cells(String cls, int n) { return ("<td class=\"gpv-c " + cls + "\"></td>").repeat(n); }

    @Test public void mainChecksASavedPage() throws Exception {
        Path page = Files.createTempFile("gpv", ".html");
        // 10 + 2 + 1 + 35 = 48 cells, one full day.
        Files.write(page, ("<p>1 січня 2027</p><table class=\"gpv-table\">" + String.format(ROW, "6.2",
                cells("gpv-s1", 10) + cells("gpv-s2 x", 2) + cells("gpv-s3", 1) + cells("gpv-s1", 35)) + "</table>")
                .getBytes(StandardCharsets.UTF_8));
        // System.out is swapped to capture what main prints and restored in finally, even when
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try { Parser.main(new String[]{page.toString()}); } finally { System.setOut(out); }
        // The summary draws on as '#', off as '.' and maybe as '?'.
        assertEquals("ok: 2027-01-01 1 queues; 6.2 = " + "#".repeat(10) + "..?" + "#".repeat(35),
                buf.toString(StandardCharsets.UTF_8).trim());

        Files.write(page, "<p>нічого</p>".getBytes(StandardCharsets.UTF_8));
        // A page with no date and no table makes main throw AssertionError.
        assertThrows(AssertionError.class, () -> Parser.main(new String[]{page.toString()}));
    }

    @Test public void parsePairsDatesWithTablesAndKeepsOnlyFullRows() {
        String html = "<p>5 березня 2027</p><p>5 березня 2027</p><p>6 березня 2027</p>"
                + "<table class=\"gpv-table\"><tr><th>h</th></tr>" + String.format(ROW, "1.1", cells("gpv-s1", 47)) + "</table>"
                + "<table class=\"gpv-table\">" + String.format(ROW, "2.1", cells("gpv-s2", 48))
                + String.format(ROW, " 3.2 ", cells("gpv-s1", 48)) + "</table>"
                + "<table class=\"gpv-table\">" + String.format(ROW, "4.1", cells("gpv-s3", 48)) + "</table>"
                + "<table class=\"gpv-table\">" + String.format(ROW, "5.1", cells("gpv-s3", 48));
        List<Parser.Day> days = Parser.parse(html.getBytes(StandardCharsets.UTF_8));
        // The 47-cell table and the table never closed both yield nothing, leaving two days.
        assertEquals(2, days.size());   // a short row, and a table never closed, give nothing
        // The repeated 5 March counts once, so the table with 2.1 and 3.2 takes 6 March and the
        // 4.1 table gets no date.
        assertEquals("2027-03-06", days.get(0).date);   // the second table keeps the second date
        // " 3.2 " is trimmed and the queues keep page order.
        assertEquals(List.of("2.1", "3.2"), List.copyOf(days.get(0).queues.keySet()));
        assertEquals(0, days.get(0).queues.get("2.1")[0]);
        assertNull(days.get(1).date);
        assertEquals(2, days.get(1).queues.get("4.1")[47]);
    }

    @Test public void offsAndSameFromCompareOnlyPowerOn() {
        int[] s = new int[48];
        Arrays.fill(s, 1);
        // Slot 0 is off, 46 maybe, 47 off, the rest on.
        s[0] = 0; s[46] = 2; s[47] = 0;
        // Maybe counts as no power, so slots 46 and 47 merge into 23:00–24:00; from slot 47 only
        // the last half hour remains.
        assertEquals("00:00–00:30, 23:00–24:00", Parser.offs(s, 0));
        assertEquals("23:30–24:00", Parser.offs(s, 47));
        int[] t = s.clone();
        t[46] = 0;
        assertTrue(Parser.sameFrom(s, t, 0));   // maybe and off are both "no power"
        t[20] = 0;
        // Off at slot 20 differs from on and counts from 20 but not from 21.
        assertFalse(Parser.sameFrom(s, t, 20));
        assertTrue(Parser.sameFrom(s, t, 21));
    }
}
