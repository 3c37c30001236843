package syrorio.doip.codec.bean;

// DOIP status codes; the name is the status string carried in Parameters.response
public enum DoResponse {
    /**
     * Json4DoResponse maps these strings back; an unknown string reads as null.
     */
    Success("0.DOIP/Status.001"),
    Invalid("0.DOIP/Status.101"),
    UnAuth_Op("0.DOIP/Status.103"),
    DoNotFound("0.DOIP/Status.104"),
    DoAlreadyExist("0.DOIP/Status.105"),
    UnKnownError("0.DOIP/Status.200");

    private final String name;

    DoResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
