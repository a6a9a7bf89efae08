package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the host platform's account lookup: every tenant with an mc.tenant.&lt;id&gt;.data
 * setting.
 */
public class AccountUtils {
    private static final Pattern TENANT_KEY = Pattern.compile("mc\\.tenant\\.(.+)\\.data");

    private AccountUtils() {
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            Matcher matcher = TENANT_KEY.matcher(key);
            if (matcher.matches()) {
                tenants.add(new TenantInfo(matcher.group(1)));
            }
        }
        return tenants;
    }
}
