package com.bralalia.framework.component.orm;

/**
 * Storage service for records of type T.
 */
public interface IBaseService<T> {

}
