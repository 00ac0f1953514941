/*
 * Serializable value holding a category name and its tag set, so lists of it can be packed into a
 * fragment Bundle; a null tag set becomes an empty HashSet, so getTags never returns null.
 */
package app.categories;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CategoryItem implements Serializable {

    private String name;
    private Set<String> tags;

    public CategoryItem(String name, Set<String> tags) {
        this.name = name;
        if (tags == null) {
            tags = new HashSet<String>();
        }
        this.tags = tags;
    }


    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

}
