/*
 * Builds a program in which main sets date fields and reads them back, seeds two random sources
 * alike, and counts out-of-range results over 200 bounded draws. GameRun then runs it in a child
 * JVM, and the test checks the 17 printed lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.Test;

/** Job 15: DateTime fields, RandomSource and the random int 9/3 (issue 10). */
public class DateRandomTest {
    @Test
    public void dateFieldsAndRandomNumbers() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 1, 1, 48, 48, 1, 48, 48, 1, 1, 1, 1, 1, 1));
        m.setInt(1, 2024).setInt(2, 5).setInt(3, 17).setInt(4, 15).setInt(5, 42).setInt(6, 9)
            .b(80, 7, 20, 3, 1, 2, 3, 4, 5, 6);
        for (int op : new int[]{5, 8, 4, 1, 9, 2}) m.b(83, 7, op, 9).printInt(8, 9);
        m.setInt(2, 12).setInt(3, 31).b(80, 7, 20, 7, 1, 2, 3);
        for (int op : new int[]{8, 1}) m.b(83, 7, op, 9).printInt(8, 9);
        m.b(80, 7, 20, 6);
        for (int op : new int[]{5, 8, 1}) m.b(83, 7, op, 9).printInt(8, 9);
        // Two sources seeded alike: nextInt and nextBounded(1000) of each.
        m.setInt(9, 42).setInt(16, 1000).b(80, 10, 21, 4, 9).b(80, 11, 21, 4, 9);
        for (int r : new int[]{10, 11}) m.b(83, r, 3, 12).printInt(8, 12).b(83, r, 1, 16, 12).printInt(8, 12);
        // 200 draws of nextBounded(6) from an unseeded source: count those out of 0..5.
        m.b(80, 10, 21, 2).setInt(16, 6).setInt(13, 0).setInt(14, 0).setInt(17, 0)
            .label("loop").b(83, 10, 1, 16, 9)
            .b(32, 15, 9, 17).b(14, 13, 13, 15).b(37, 15, 9, 16).b(14, 13, 13, 15)
            .b(19, 14).setInt(12, 200).b(32, 15, 14, 12).jit("loop", 15).printInt(8, 13);
        m.b(86, 9, 3, 9).b(86, 9, 3, 12).b(35, 15, 9, 12).printInt(8, 15).end();
        // Reading the clock before and after the run lets the year, month and hour lines match
        // either reading, even if the run crosses a boundary.
        LocalDateTime before = LocalDateTime.now();
        GameRun run = GameRun.of(p).run();
        LocalDateTime after = LocalDateTime.now();
        assertEquals(run.output, 0, run.exit);
        List<String> l = run.lines();
        // There are 6+2+3 date lines, 2 lines from each seeded source, 1 count and 1 final line,
        // which makes 17.
        assertEquals(run.output, 17, l.size());
        assertEquals(List.of("2024", "5", "17", "15", "42", "9", "12", "0"), l.subList(0, 8));
        assertTrue(run.output, l.get(8).equals("" + before.getYear()) || l.get(8).equals("" + after.getYear()));
        assertTrue(run.output, l.get(9).equals("" + before.getMonthValue()) || l.get(9).equals("" + after.getMonthValue()));
        assertTrue(run.output, l.get(10).equals("" + before.getHour()) || l.get(10).equals("" + after.getHour()));
        // Both sources got seed 42, so the lines printed by the first must equal those printed by
        // the second.
        assertEquals(l.subList(11, 13), l.subList(13, 15));
        int bounded = Integer.parseInt(l.get(12));
        assertTrue(l.get(12), bounded >= 0 && bounded < 1000);
        // The first "0" is the number of draws that fell outside 0..5.
        assertEquals(List.of("0", "1"), l.subList(15, 17));
    }
}
