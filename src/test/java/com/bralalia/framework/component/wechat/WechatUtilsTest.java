/*
 * Tests WechatUtils' static encryption, signature check and reset. setUp restores KEY and TOKEN
 * before each test because reset changes static state that stays set from one test to the next.
 */
package com.bralalia.framework.component.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralalia.framework.component.wechat.error.WechatErrorCode;
import com.bralalia.framework.core.cryptor.MultiCryptor;
import com.bralalia.framework.web.exception.ServiceException;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class WechatUtilsTest {
	private static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
	private static final String TOKEN = "testToken";

	@Before
	public void setUp() {
		WechatUtils.reset(KEY, TOKEN);
	}

	@Test
	public void encryptedMessageDecryptsOnlyWithItsSignatureAndAppId() {
		String message = "<xml><Content>你好</Content></xml>";
		Map<String, String> reply = WechatUtils.convert(WechatUtils.encrypt("app1", message, "1514003355", "42"), Map.class);
		String encrypted = reply.get("Encrypt");
		String signature = reply.get("MsgSignature");

		assertEquals(message, WechatUtils.decrypt("app1", signature, "1514003355", "42", encrypted));
		// String.replace swaps every copy of the first character for x; a hex signature holds no
		// x, so the signature always changes.
		assertInvalidToken(() -> WechatUtils.decrypt("app1", signature.replace(signature.charAt(0), 'x'), "1514003355", "42", encrypted));
		// A wrong appId is expected to fail with the same code as a wrong signature.
		assertInvalidToken(() -> WechatUtils.decrypt("app2", signature, "1514003355", "42", encrypted));
	}

	@Test
	public void verifyTokenChecksTheTokensSignature() {
		// The parts are already in sorted order ("12" < "34" < "testToken"), so plain
		// concatenation gives the same text as a sorted join.
		assertTrue(WechatUtils.verifyToken(MultiCryptor.sha("12" + "34" + TOKEN), "12", "34"));
		assertFalse(WechatUtils.verifyToken(MultiCryptor.sha("12" + "34" + "otherToken"), "12", "34"));
	}

	@Test
	public void resetKeepsEarlierValuesWhenEmptyAndRejectsABadKey() {
		// The checks below expect an empty key to keep the earlier token as well, and a null token
		// to keep it.
		WechatUtils.reset("", "other");
		WechatUtils.reset(KEY, null);
		assertEquals(KEY, WechatUtils._encodingAesKey);
		assertEquals(TOKEN, WechatUtils._token);

		// reset must accept the short key without throwing; the error is expected at the next
		// verifyToken.
		WechatUtils.reset("tooShort", TOKEN);
		try {
			WechatUtils.verifyToken("signature", "12", "34");
			fail();
		} catch (ServiceException e) {
			assertEquals(WechatErrorCode.WECHAT_ERROR_CREATE_CRYPTOR, e.getErrorCode());
		}
	}

	private static void assertInvalidToken(Runnable call) {
		try {
			call.run();
			fail();
		} catch (ServiceException e) {
			assertEquals(WechatErrorCode.WECHAT_INVALID_TOKEN, e.getErrorCode());
		}
	}
}
