/*
 * Builds LogORMException and LogORMWarnException instances. Some variants format the message with
 * String.format. The createWithContext variants also append the current request's tenant and
 * account ids, so a failure can be traced to a tenant.
 */
package kd.bos.logorm.exception;

import kd.bos.db.RequestContextInfo;

public class LogORMExceptionFactory {
    private LogORMExceptionFactory() {
    }

    public static LogORMWarnException createWarn(String msg) {
        return new LogORMWarnException(msg);
    }

    public static LogORMWarnException createWarn(String msg, Object... args) {
        return new LogORMWarnException(String.format(msg, args));
    }

    /**
     * With a single argument this overload is chosen over the varargs one, so the message is used
     * as is and a literal '%' is not read as a format specifier.
     */
    public static LogORMException create(String msg) {
        return new LogORMException(msg);
    }

    public static LogORMException create(String msg, Object... args) {
        return new LogORMException(String.format(msg, args));
    }

    public static LogORMException create(Throwable throwable, String msg, Object... args) {
        return new LogORMException(String.format(msg, args), throwable);
    }

    /**
     * A Throwable passed second selects this overload instead of the varargs one, so it becomes
     * the cause rather than a format argument.
     */
    public static LogORMException create(String msg, Throwable throwable) {
        return new LogORMException(msg, throwable);
    }

    public static LogORMException createWithContext(String msg) {
        return new LogORMException(wrapperWithContext(msg));
    }

    public static LogORMException createWithContext(String msg, Throwable throwable) {
        return new LogORMException(wrapperWithContext(msg), throwable);
    }

    public static LogORMException createWithContext(String msg, Object... args) {
        return new LogORMException(wrapperWithContext(String.format(msg, args)));
    }

    public static LogORMException createWithContext(Throwable throwable, String msg, Object... args) {
        return new LogORMException(wrapperWithContext(String.format(msg, args)), throwable);
    }

    /**
     * Example: message fail with tenant t1 and account a1 gives fail, then a new line, then
     * RequestContext:t1#a1.
     */
    private static String wrapperWithContext(String msg) {
        try {
            RequestContextInfo current = RequestContextInfo.get();
            String contextString = "\nRequestContext:" + current.getTenantId() + "#" + current.getAccountId();
            return msg + contextString;
        } catch (Exception ex) {
            return msg;
        }
    }
}
