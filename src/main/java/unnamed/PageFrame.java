/*
 * Entry type pushed onto PageBuilder's page history stack.
 */
package unnamed;

import java.util.Hashtable;

public final class PageFrame {

    public PageFrame(PageBuilder pb, String title, int pageId, int index, Hashtable vars) {}

}
