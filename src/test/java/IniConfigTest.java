/*
 * Checks IniConfig.parseLine, fed whole lines or slices of a longer string, through what getValue
 * returns per section and key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IniConfigTest {

    private static IniConfig parse(String... lines) {
        IniConfig c = new IniConfig();
        for (String line : lines)
            c.parseLine(line, 0, line.length());
        return c;
    }

    @Test
    public void parseLineReadsSectionsKeysAndComments() {
        // A lone = and the // line store nothing, a single / stays in the key, values keep later =
        // signs, and reopening :a lets k=4 override k=1.
        IniConfig c = parse("=", ":a", "k=1", "// c=2", "url=x=y", "/k=5", ":b", "j=2", ":a", "m=3", "k=4");
        assertEquals("4", c.getValue("a", "k"));
        assertEquals("3", c.getValue("a", "m"));
        assertEquals("x=y", c.getValue("a", "url"));
        assertNull(c.getValue("a", "// c"));
        assertEquals("5", c.getValue("a", "/k"));
        assertNull(c.getValue("a", "j"));
        assertEquals("2", c.getValue("b", "j"));
        assertEquals(2, c.sections.size());
        assertNull(c.getValue("z", "k"));
    }

    @Test
    public void parseLineKeepsToTheGivenRange() {
        String text = "k=v\n:sec\nkey=val=1\nnoequals\nz=9";
        IniConfig c = new IniConfig();
        // The ranges cover :sec, key=val=1 and noequals, so the first and last lines stay unread
        // and noequals adds no key.
        c.parseLine(text, 4, 8);
        c.parseLine(text, 9, 18);
        c.parseLine(text, 19, 27);
        assertEquals("val=1", c.getValue("sec", "key"));
        assertEquals(1, ((java.util.Hashtable) c.sections.get("sec")).size());
    }
}
