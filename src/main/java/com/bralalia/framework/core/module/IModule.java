package com.bralalia.framework.core.module;

import com.bralalia.framework.core.annotation.RsMethod;
import com.bralalia.framework.core.annotation.RsService;

/**
 * A component that the framework calls while it loads services: init for each service, begin
 * before loading, load for each service method, end once every service is loaded.
 */
public interface IModule {
	public void init(Object service);
	public void begin();
	/**
	 * Called once per marked method, with the interface it was found on.
	 */
	public void load(Object serviceBean, Class<?> interfaceClazz, RsService rsService, RsMethod rsMethod);
	public void end();
}
