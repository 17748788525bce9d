package demo;

import com.bralalia.framework.component.wechat.common.service.IWechatService;
import com.bralalia.framework.core.module.IModule;
import com.bralalia.framework.web.context.request.HttpServiceHolder;
import com.bralalia.framework.web.core.HttpService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the part of the framework that loads this component, and no more. Arguments: the
 * properties file and the scene of a QR code.
 */
public class WechatExample {

	public static AnnotationConfigApplicationContext start(Properties config) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// This is registered before refresh, so the scanned beans can take the properties as the
		// bean "config".
		context.getBeanFactory().registerSingleton("config", config);
		context.scan("com.bralalia.framework.component.wechat");
		context.refresh();
		// Once every service is loaded, the framework begins and ends each module.
		for (IModule module : context.getBeansOfType(IModule.class).values()) {
			module.begin();
			module.end();
		}
		// This is set only on the calling thread, after the modules have run. Service calls on
		// other threads find no HttpService.
		HttpServiceHolder.setHttpService(new HttpService("http://localhost:8080"));
		return context;
	}

	public static void main(String[] args) throws IOException {
		Properties config = new Properties();
		// args[0] is the properties file and args[1] the QR scene. A missing argument throws
		// ArrayIndexOutOfBoundsException.
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		IWechatService service = start(config).getBean(IWechatService.class);
		service.refreshToken();
		// Prints only whether a token is held, never the token itself.
		System.out.println("token loaded : " + (service.token() != null));
		System.out.println("QR code : " + service.createQRCodeURLWithScene(args[1]));
	}
}
