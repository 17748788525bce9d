// Stand-in for the message-encryption helper, written from this project's callers. It implements
// WeChat's message signature and AES scheme for real.
package com.qq.weixin.mp.aes;

import com.bralalia.framework.core.cryptor.MultiCryptor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WXBizMsgCrypt {
	private static final int BLOCK_SIZE = 32;

	private String token;
	private byte[] aesKey;

	/**
	 * The official helper's constructor also takes the appId; this stub takes it on each
	 * encryptMsg and decryptMsg call instead.
	 */
	public WXBizMsgCrypt(String token, String encodingAesKey) throws AesException {
		if (encodingAesKey == null || encodingAesKey.length() != 43) {
			throw new AesException("illegal aes key");
		}
		try {
			aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
		} catch (IllegalArgumentException e) {
			throw new AesException("illegal aes key", e);
		}
		if (aesKey.length != 32) {
			throw new AesException("illegal aes key");
		}
		this.token = token;
	}

	/**
	 * The parts sorted and joined: the text whose SHA-1 is the signature.
	 */
	public static String getShaString(String... parts) {
		String[] sorted = parts.clone();
		Arrays.sort(sorted);
		return String.join("", sorted);
	}

	public boolean verifyToken(String signature, String timeStamp, String nonce) {
		return MultiCryptor.sha(getShaString(token, timeStamp, nonce)).equals(signature);
	}

	public String encryptMsg(String appId, String replyMsg, String timeStamp, String nonce) throws AesException {
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		byte[] msg = replyMsg.getBytes(StandardCharsets.UTF_8);
		byte[] id = appId.getBytes(StandardCharsets.UTF_8);
		int length = 16 + 4 + msg.length + id.length;
		int pad = BLOCK_SIZE - length % BLOCK_SIZE;
		ByteBuffer plain = ByteBuffer.allocate(length + pad);
		plain.put(random).putInt(msg.length).put(msg).put(id);
		while (plain.hasRemaining()) {
			plain.put((byte) pad);
		}
		String encrypted = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, plain.array()));
		String signature = MultiCryptor.sha(getShaString(token, timeStamp, nonce, encrypted));
		// The official helper wraps these values in CDATA sections; this stub writes them bare.
		return "<xml><Encrypt>" + encrypted + "</Encrypt><MsgSignature>" + signature
				+ "</MsgSignature><TimeStamp>" + timeStamp + "</TimeStamp><Nonce>" + nonce + "</Nonce></xml>";
	}

	/**
	 * The official helper takes the posted XML and pulls out its Encrypt element; this stub takes
	 * the ciphertext itself.
	 */
	public String decryptMsg(String appId, String msgSignature, String timeStamp, String nonce, String encrypted)
			throws AesException {
		if (!MultiCryptor.sha(getShaString(token, timeStamp, nonce, encrypted)).equals(msgSignature)) {
			throw new AesException("signature mismatch");
		}
		String msg;
		String fromAppId;
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted));
			int pad = plain[plain.length - 1];
			if (pad < 1 || pad > BLOCK_SIZE) {
				throw new AesException("illegal padding");
			}
			ByteBuffer buffer = ByteBuffer.wrap(plain, 16, plain.length - 16 - pad);
			int size = buffer.getInt();
			if (size < 0 || size > buffer.remaining()) {
				throw new AesException("illegal length");
			}
			byte[] bytes = new byte[size];
			buffer.get(bytes);
			msg = new String(bytes, StandardCharsets.UTF_8);
			fromAppId = new String(plain, buffer.position(), buffer.remaining(), StandardCharsets.UTF_8);
		} catch (AesException e) {
			throw e;
		} catch (Exception e) {
			throw new AesException("decrypt failed", e);
		}
		if (!fromAppId.equals(appId)) {
			throw new AesException("appid mismatch");
		}
		return msg;
	}

	private byte[] cipher(int mode, byte[] data) throws AesException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new AesException("aes failed", e);
		}
	}
}
