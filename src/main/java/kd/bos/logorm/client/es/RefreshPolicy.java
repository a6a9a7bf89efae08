package kd.bos.logorm.client.es;

/**
 * When written data becomes visible to search; the value is sent as the bulk "refresh" parameter.
 */
public enum RefreshPolicy {
    /**
     * 写入后立即刷新
     */
    TRUE("true"),
    /**
     * 不刷新
     */
    FALSE("false"),
    /**
     * 等待下一次刷新后返回
     */
    WAIT_FOR("wait_for");

    private final String value;

    RefreshPolicy(String value) {
        this.value = value;
    }

    /**
     * The text goes into the request unchanged, e.g. WAIT_FOR gives refresh=wait_for.
     */
    public String getValue() {
        return value;
    }
}
