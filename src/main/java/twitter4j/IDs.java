/*
 * Parses an XML response whose root must be named ids into an int array, one value per id element,
 * in document order. Text that is not an int raises a TwitterException carrying the parse error.
 * Equality, hash code and the string form all depend only on the array contents.
 */
package twitter4j;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import twitter4j.http.Response;

public class IDs extends TwitterResponse {
    private int[] ids;

    IDs(Response res) throws TwitterException {
        super(res);
        Element elem = res.asDocument().getDocumentElement();
        ensureRootNodeNameIs("ids", elem);
        // getElementsByTagName matches id elements at any depth under the root, not only its
        // direct children.
        NodeList idlist = elem.getElementsByTagName("id");
        ids = new int[idlist.getLength()];
        for (int i = 0; i < idlist.getLength(); i++) {
            try {
                // Takes the text of each element's first child. Text that is not an integer, or a
                // value outside the int range, raises NumberFormatException, which is wrapped
                // below.
                ids[i] = Integer
                        .parseInt(idlist.item(i).getFirstChild().getNodeValue());
            } catch (NumberFormatException nfe) {
                throw new TwitterException("Twitter API returned malformed response: "
                        + elem, nfe);
            }
        }
    }

    public int[] getIDs() {
        // Returns the internal array itself, so changes made by a caller alter this object's
        // equals and hashCode results.
        return ids;
    }

    private static final long serialVersionUID = -6585026560164704953L;

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IDs)) return false;

        final IDs other = (IDs) o;
        // Compares element by element in order, so the same IDs in a different order are not
        // equal.
        return Arrays.equals(ids, other.ids);
        
    }

    public int hashCode() {
        return ids != null ? Arrays.hashCode(ids) : 0;
    }

    public String toString() {
        return "IDs{" +
                "ids=" + (ids == null ? null : Arrays.toString(ids)) +
                '}';
    }
}
