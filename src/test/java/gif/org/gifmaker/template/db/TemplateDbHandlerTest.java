/*
 * Checks TemplateDbHandler on the Robolectric application context: adding a known id replaces its
 * config without adding a second id, and getIds returns ids newest first by count and offset,
 * without deleted ones.
 */
package gif.org.gifmaker.template.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateDbHandlerTest {
    /**
     * JUnit makes a new test instance for each test method, so each test opens its own handler.
     */
    private final TemplateDbHandler db = new TemplateDbHandler(RuntimeEnvironment.getApplication());

    @Test
    public void savingAnIdAgainUpdatesItsTemplate() {
        db.addTemplate("cat", "{\"0\":[1,2,0,3,4]}", false);
        db.addTemplate("cat", "{\"1\":[5,6,0,7,8]}", true);
        assertArrayEquals(new String[]{"cat"}, db.getIds(10, 0));
        assertEquals("{\"1\":[5,6,0,7,8]}", db.getConfig("cat"));
    }

    @Test
    public void idsComeInPagesNewestFirstAndDeletedOnesGo() throws InterruptedException {
        // Each id is added more than a second after the one before, so their timestamps differ and
        // the order is c, b, a.
        for (String id : new String[]{"a", "b", "c"}) {
            db.addTemplate(id, "{}", false);
            // created_date counts whole seconds
            Thread.sleep(1100);
        }
        assertArrayEquals(new String[]{"c", "b"}, db.getIds(2, 0));
        // Offset 2 skips c and b, so this page holds only a.
        assertArrayEquals(new String[]{"a"}, db.getIds(2, 2));
        db.deleteTemplate("b");
        assertArrayEquals(new String[]{"c", "a"}, db.getIds(10, 0));
    }
}
