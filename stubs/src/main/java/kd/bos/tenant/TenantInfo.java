package kd.bos.tenant;

/**
 * Stand-in for the host platform's tenant description.
 */
public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
