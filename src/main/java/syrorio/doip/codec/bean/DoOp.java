package syrorio.doip.codec.bean;

// DOIP operations; the name is the operation string carried in Parameters.operation
public enum DoOp {
    /**
     * These strings go on the wire and are matched exactly by DoServerHandler, so renaming one
     * breaks dispatch.
     */
    Hello("0.DOIP/Op.Hello"),
    ListOps("0.DOIP/Op.ListOperations"),
    Create("0.DOIP/Op.Create"),
    Update("0.DOIP/Op.Update"),
    Delete("0.DOIP/Op.Delete"),
    Retrieve("0.DOIP/Op.Retrieve"),
    Search("0.DOIP/Op.Search"),
    Call("0.DOIP/Op.Call");

    private final String name;

    DoOp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
