package syrorio.doip.codec.bean;

public class Element {
    public String id;
    /**
     * Follows the data through setData; setData(null) leaves it unchanged.
     */
    public int length;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    // length keeps the size of the data when the data itself is left out of a reply
    public void setData(byte[] data) {
        this.data = data;
        if (data != null)
            length = data.length;
    }
}
