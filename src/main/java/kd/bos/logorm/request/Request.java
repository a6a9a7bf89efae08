package kd.bos.logorm.request;

/**
 * 标记 Request
 */
public interface Request {

}
