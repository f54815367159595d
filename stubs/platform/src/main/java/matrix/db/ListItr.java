package matrix.db;

import java.util.List;

/**
 * Stand-in for the host platform: the next()/obj() walk over a kernel list.
 */
class ListItr {

    private final List<?> items;
    private int index = -1;

    ListItr(List<?> items) {
        this.items = items;
    }

    public boolean next() {
        return ++index < items.size();
    }

    public Object obj() {
        return items.get(index);
    }
}
