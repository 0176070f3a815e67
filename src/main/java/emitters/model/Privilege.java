/*
 * An immutable record of a privilege id, its group id and whether it applies on the parent, all
 * set once by the constructor.
 */
package emitters.model;

public class Privilege {

    public Privilege(String id, String groupId, boolean onParent) {
        _id = id;
        _groupId = groupId;
        _onParent = onParent;
    }

    public String GetId() {
        return _id;
    }

    public String GetGroupId() {
        return _groupId;
    }

    public boolean IsOnParent() {
        return _onParent;
    }

    private final String _id;
    private final String _groupId;
    private final boolean _onParent;
}
