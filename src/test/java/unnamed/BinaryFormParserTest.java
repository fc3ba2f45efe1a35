/*
 * Checks that BinaryFormParser turns a page written by PageWriter in the binary page format into
 * the fields, items and forms of a DataBlock. Each test builds its bytes, gives them to block.load
 * and then to parser.parse, and reads the results back by item index. setUp gives every test a new
 * block, with a parser and a ValueListener that both point at it. One test parses a cut-off prefix
 * and then the whole page with the same parser, so parsing must resume without adding items twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Parses pages written by the stand-in's PageWriter in the binary page format.
 */
public class BinaryFormParserTest {

    private DataBlock block;
    private BinaryFormParser parser;

    @Before
    public void setUp() {
        // ValueListener.onText reports the title through the session's event dispatcher.
        Session.getInstance().events = new EventDispatcher();
        // The listener's document and the parser's target are this same block, so anything either
        // one records lands in one place.
        block = new DataBlock();
        ValueListener entry = new ValueListener();
        entry.document = block;
        parser = new BinaryFormParser(entry, block, false);
    }

    /**
     * With textOnly the page holds one text element; otherwise a link, a GET form, a text input
     * and a submit follow, which the tests read as five items.
     */
    private static byte[] samplePage(boolean textOnly) {
        PageWriter w = new PageWriter();
        w.text(4, 4, 100, 16, "Hello", 0x000000);
        if (textOnly) {
            return w.toByteArray("Test page", 240, 100, 0xFFFFFF);
        }
        w.link(4, 24, 60, 16, "Next", "http://127.0.0.1:8080/next");
        int form = w.form("http://127.0.0.1:8080/search", "get");
        w.textInput(4, 44, 120, 20, form, "q", "phones", 0);
        w.submit(130, 44, 40, 20, form, "Go");
        return w.toByteArray("Test page", 240, 100, 0xFFFFFF);
    }

    /** The text-only sample page with one more element of the given type and attributes. */
    private static byte[] withElement(int type, int[] ids, Object[] values) {
        // The extra element goes after the text-only page's only element, so it is parsed as
        // block.items index 1.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // x, y, width and height as one-byte packed ints
        body.write(new byte[] {4, 60, 40, 16}, 0, 4);
        for (int i = 0; i < ids.length; i++) {
            PageWriter.attribute(body, ids[i], values[i]);
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] head = samplePage(true);
        page.write(head, 0, head.length);
        PageWriter.opcode(page, type);
        PageWriter.length(page, body.size());
        page.write(body.toByteArray(), 0, body.size());
        return page.toByteArray();
    }

    @Test
    public void parsesTitleTextLinkAndForm() {
        byte[] page = samplePage(false);
        block.load(page);
        parser.parse(page);

        assertEquals("Test page", block.title);
        assertEquals(240, block.width);
        assertEquals(0xFFFFFF, block.background);
        assertEquals(5, block.items.size());

        BaseItem text = (BaseItem) block.items.get(0);
        assertEquals(3, text.type);
        assertEquals("Hello", text.getStringAttribute((short) 155));
        assertEquals(24, ((BaseItem) block.items.get(1)).y);

        BaseItem link = (BaseItem) block.items.get(1);
        assertEquals(2, link.getIntAttribute((short) 12));
        assertEquals("Next", link.getStringAttribute((short) 155));
        assertEquals("http://127.0.0.1:8080/next", link.getStringAttribute((short) 110));

        assertEquals(1, block.forms.size());
        NamedGroup form = (NamedGroup) block.forms.get(0);
        assertEquals("http://127.0.0.1:8080/search", form.action);
        // The form was written with "get", and the parser stores that as method 1.
        assertEquals(1, form.method);

        CheckItem field = (CheckItem) block.items.get(3);
        assertEquals(0, field.kind);
        assertEquals("q", field.name);
        assertEquals("phones", field.text);
        assertSame(form, field.parent);
        assertEquals(1, form.parts.size());
        // The query comes from the field's name "q" and its text "phones", joined as "q=phones".
        assertEquals("q=phones", form.buildQuery(field, "utf-8"));

        BaseItem submit = (BaseItem) block.items.get(4);
        // Attribute 201 of the submit holds the groupId of its form.
        assertEquals(form.groupId, submit.getIntAttribute((short) 201));
        assertTrue(submit.isActiveType());
    }

    @Test
    public void itemNotFullyBufferedWaitsForMoreData() {
        byte[] page = samplePage(false);
        // Cut inside the link record: only the root and the text are complete.
        byte[] part = Arrays.copyOf(page, samplePage(true).length + 5);
        block.load(part);
        parser.parse(part);
        assertEquals(1, block.items.size());

        // The whole page goes through the same parser; the count of 5 shows that the text item
        // parsed before is not added again.
        block.load(page);
        parser.parse(page);
        assertEquals(5, block.items.size());
        assertEquals("Next", ((BaseItem) block.items.get(1)).getStringAttribute((short) 155));
        assertEquals("q", ((CheckItem) block.items.get(3)).name);
    }

    @Test
    public void disabledReadOnlyFieldKeepsTheAttributesAfterThem() {
        // Attributes 102 and 135 set disabled and readonly, and the test checks that name (148)
        // and value (160), which come after them, are still read.
        byte[] page = withElement(30, new int[] {12, 102, 135, 148, 160},
                new Object[] {new Integer(48), "disabled", "readonly", "q", "phones"});
        block.load(page);
        parser.parse(page);
        CheckItem field = (CheckItem) block.items.get(1);
        assertTrue(field.disabled && field.readOnly);
        assertEquals("q", field.name);
        assertEquals("phones", field.text);
    }

    @Test
    public void imageWithoutSourceIsNotActive() {
        // The image has only a link (110) and no source, so it must not count as active.
        byte[] page = withElement(36, new int[] {110}, new Object[] {"http://127.0.0.1:8080/next"});
        block.load(page);
        parser.parse(page);
        assertFalse(((BaseItem) block.items.get(1)).isActiveType());
    }
}
