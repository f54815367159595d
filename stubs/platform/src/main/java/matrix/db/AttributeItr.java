package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the host platform: iterator over attribute values.
 */
public class AttributeItr extends ListItr {

    public AttributeItr(AttributeList attributes) throws MatrixException {
        super(attributes);
    }

    @Override
    public Attribute obj() {
        return (Attribute) super.obj();
    }
}
