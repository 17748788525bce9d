/*
 * Spring-managed module that acts only at the end of the module lifecycle. end() reads the service
 * key and token from the injected properties and passes them to WechatUtils to rebuild its shared
 * cryptor. init, begin and load do nothing.
 */
package com.bralalia.framework.component.wechat;

import com.bralalia.framework.core.annotation.RsMethod;
import com.bralalia.framework.core.annotation.RsService;
import com.bralalia.framework.core.module.IModule;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatModule implements IModule {
	@Autowired
	private Properties config;

	@Override
	public void init(Object service) {

	}

	@Override
	public void begin() {

	}

	@Override
	public void load(Object serviceBean, Class<?> interfaceClazz, RsService rsService, RsMethod rsMethod) {

	}

	@Override
	public void end() {
		// If either property is missing or empty, reset returns early and the current key, token
		// and cryptor stay as they were.
		WechatUtils.reset((String) config.get("wechat.service.key"),
				(String) config.get("wechat.service.token"));
	}
}
