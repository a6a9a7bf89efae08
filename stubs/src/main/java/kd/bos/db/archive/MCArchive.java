package kd.bos.db.archive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;

/**
 * Stand-in for the host platform's data-center registry: a tenant's data centers are the JSON
 * array in the setting mc.tenant.&lt;tenantId&gt;.data, each element a map of the account's keys.
 */
public class MCArchive {
    private MCArchive() {
    }

    /**
     * @return the tenant's data-center list, or null when the setting is absent
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> __getAllDCInfo(String tenantId) {
        String json = System.getProperty(String.format("mc.tenant.%s.data", tenantId));
        if (json == null) {
            return null;
        }
        try {
            return JSONUtils.cast(json, List.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
