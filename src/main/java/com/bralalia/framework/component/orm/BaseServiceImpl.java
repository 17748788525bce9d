package com.bralalia.framework.component.orm;

/**
 * Shared base of the storage services.
 */
public class BaseServiceImpl<T> implements IBaseService<T> {

}
