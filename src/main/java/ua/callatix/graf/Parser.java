/*
 * Turns an HTML page of outage tables into days, each mapping a queue id to 48 half-hour states,
 * and formats those states as outage ranges. parse reads the bytes twice: dates come from a UTF-8
 * decode and tables from a windows-1251 decode, and the n-th distinct date goes with the n-th
 * table. offs and sameFrom work on the resulting state arrays; main checks all three against a
 * file given on the command line.
 */
package ua.callatix.graf;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Парсер HTML-таблиць GPV.
public final class Parser {

    /**
     * indexOf + 1 gives the month number, so the order must run from January to December.
     */
    static final List<String> MONTHS = Arrays.asList(
            "січня", "лютого", "березня", "квітня", "травня", "червня",
            "липня", "серпня", "вересня", "жовтня", "листопада", "грудня");

    /**
     * date stays null when the page has fewer dates than tables; queues keeps the row order of its
     * table.
     */
    public static final class Day {
        public String date;                                        // "YYYY-MM-DD"
        public final LinkedHashMap<String, int[]> queues = new LinkedHashMap<>(); // [0,2,1,...]
    }

    /**
     * Matches day, genitive month name and four-digit year, separated by whitespace.
     */
    static final Pattern DATE = Pattern.compile("(\\d{1,2})\\s+(" + String.join("|", MONTHS) + ")\\s+(\\d{4})");
    static final Pattern QUEUE = Pattern.compile("<td class=\"gpv-q\"[^>]*>\\s*([\\d.]+)\\s*<");
    static final Pattern CELL = Pattern.compile("<td class=\"gpv-c ([^\"]*)\"");

    public static List<Day> parse(byte[] body) {
        String html1251 = new String(body, Charset.forName("windows-1251"));
        String utf8 = new String(body, StandardCharsets.UTF_8); // дати шукаються в UTF-8
        List<String> dates = new ArrayList<>();
        for (Matcher m = DATE.matcher(utf8); m.find(); ) {
            String d = String.format(Locale.ROOT, "%04d-%02d-%02d",
                    Integer.parseInt(m.group(3)), MONTHS.indexOf(m.group(2)) + 1,
                    Integer.parseInt(m.group(1)));
            // Each date counts only once, so a date repeated elsewhere on the page does not shift
            // the pairing with tables.
            if (!dates.contains(d)) dates.add(d);
        }
        List<Day> out = new ArrayList<>();
        int pos = 0, tNo = 0;
        // tNo advances for every table, even one that yields no queues, so dates stay paired with
        // tables rather than with output days; a table with no closing tag ends the scan.
        for (int open; (open = html1251.indexOf("<table class=\"gpv-table\"", pos)) >= 0; tNo++) {
            int close = html1251.indexOf("</table>", open);
            if (close < 0) break;
            pos = close;
            Day day = new Day();
            day.date = tNo < dates.size() ? dates.get(tNo) : null;
            // Splitting on "<tr" gives one chunk per row; chunks with no gpv-q cell, such as
            // header rows, are skipped.
            for (String row : html1251.substring(open, close).split("<tr")) {
                Matcher q = QUEUE.matcher(row);
                if (!q.find()) continue;
                List<Integer> states = new ArrayList<>();
                for (Matcher c = CELL.matcher(row); c.find(); ) {
                    List<String> cls = Arrays.asList(c.group(1).split("\\s+"));
                    // gpv-s2 is checked first, so a cell with both classes becomes 0; a cell with
                    // neither becomes 1.
                    states.add(cls.contains("gpv-s2") ? 0 : cls.contains("gpv-s3") ? 2 : 1); // 1 — світло є, 0 — немає, 2 — gpv-s3
                }
                // Only rows with exactly 48 cells (24 h × 2) are kept; a later row with the same
                // queue id overwrites an earlier one.
                if (states.size() == 48) day.queues.put(q.group(1),
                        states.stream().mapToInt(Integer::intValue).toArray());
            }
            if (!day.queues.isEmpty()) out.add(day);
        }
        return out;
    }

    // HH:MM зі слота 0..48 (діапазони — півгодинні слоти)
    static String hm(int slot) {
        // For example, slot 17 gives 08:30, and slot 48 gives 24:00, used as the end of a range
        // that runs to midnight.
        return String.format(Locale.ROOT, "%02d:%02d", slot / 2, slot % 2 * 30);
    }

    // відрізки відключень (стан != 1), починаючи зі слота from
    public static String offs(int[] states, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < states.length; i++) {
            // Slots inside a run are skipped, except at from itself, so a run already under way at
            // from is cut to start there. Trace: states 17..24 not 1 gives i=17, j=25,
            // "08:30–12:30"; from=20 gives "10:00–12:30".
            if (states[i] == 1 || (i > from && states[i - 1] != 1)) continue;
            int j = i;
            while (j < states.length && states[j] != 1) j++;
            if (sb.length() > 0) sb.append(", ");
            sb.append(hm(i)).append('\u2013').append(hm(j));
            i = j;
        }
        return sb.toString();
    }

    // однакові відключення для обох розкладів від слота 'from'
    public static boolean sameFrom(int[] a, int[] b, int from) {
        // Only on versus off is compared, so states 0 and 2 count as equal; both arrays need at
        // least 48 entries.
        for (int i = from; i < 48; i++)
            if ((a[i] == 1) != (b[i] == 1)) return false;
        return true;
    }

    // ручні перевірки: розбір файлу з аргументу, offs і sameFrom
    public static void main(String[] args) throws Exception {
        List<Day> days = parse(Files.readAllBytes(Paths.get(args[0])));
        if (days.isEmpty() || days.get(0).date == null || !days.get(0).queues.containsKey("6.2"))
            throw new AssertionError("parse failed");
        StringBuilder sb = new StringBuilder();
        // Prints the first day's 6.2 row as # for power, . for none and ? for the third state.
        for (int s : days.get(0).queues.get("6.2")) sb.append(s == 1 ? '#' : s == 0 ? '.' : '?');

        int[] partial = new int[48];
        int[] full = new int[48];
        Arrays.fill(full, 1);
        Arrays.fill(partial, 1);
        for (int i = 17; i < 24; i++) partial[i] = 0;
        partial[24] = 2;
        // Expected values follow the traces: slots 17..24 with 24 as state 2 form one run ending
        // at slot 25, and an all-on array gives an empty string.
        if (!offs(partial, 0).equals("08:30\u201312:30") || !offs(partial, 20).equals("10:00\u201312:30") || !offs(full, 0).isEmpty())
            throw new AssertionError("offs: " + offs(partial, 0) + " / " + offs(partial, 20));
        // The arrays differ only in slots 17..24, so they differ from slot 0 but match from slot
        // 25.
        if (sameFrom(full, partial, 0) || !sameFrom(full, partial, 25) || !sameFrom(partial, partial, 0))
            throw new AssertionError("sameFrom");
        System.out.println("ok: " + days.get(0).date + " " + days.get(0).queues.size() + " queues; 6.2 = " + sb);
    }
}
