package kd.bos.logorm.datasource;

/**
 * Exposes the constant route key "log"; interface fields are implicitly public, static and final.
 */
public interface RouteKey {
	String key = "log";
}
