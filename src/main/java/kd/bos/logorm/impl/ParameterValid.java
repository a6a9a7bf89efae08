/*
 * Contract for checking one argument of type T; implementations report failure by throwing.
 */
package kd.bos.logorm.impl;

/**
 * 参数校验接口
 *
 */
interface ParameterValid<T> {

    void check(T object);
}
