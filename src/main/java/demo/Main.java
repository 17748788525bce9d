/*
 * Exercises WechatUtils end to end on fixed sample inputs and prints each result. It checks a
 * plain signature against the timestamp and nonce, decrypts an encrypted payload checked by a
 * separate message signature, and turns the plaintext into a map. It then encrypts a reply, and
 * finally checks a second signature while printing a SHA digest built from WechatUtils._token for
 * comparison.
 */
package demo;

import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.bralalia.framework.component.wechat.WechatUtils;
import com.bralalia.framework.core.cryptor.MultiCryptor;

import java.util.Map;

public class Main {

    public static void main(String[] args) throws Exception {
        String timestamp = "1514003355";
        String nonce = "1485026911";
        String msgSignature = "0ee640557750a42ee7c7f6d608b3299efd481a34";
        String signature = "8fb3ff9060800bf774f91927e8a5c1efea8efddc";
        String appId = "YOUR_APP_ID";
        String encrypt = "Rytw8nMIscS/cgg0LKcoe4CuBep2kBq0pkq7USdlFxNz9n8idtW1rHvyYKckut9e+G6PJRVuQ/kDX3yn6ZClk4g7a7e+LieTJST9Z25ImuFFuYPzHlFXow9Uf9pQyjhkXybURH5TX0iQM0HveN93ZyGvWgfzQCsxt629oYDdJ5N/UgDY6R4TiDY9IW0cbWpO/7Tk8aPleocpa8Flx3bM8B0hS7e66QEBUHKFtv/xygcqqrVcDZ/cEK1DduzH8L/xrbzYlAXmyQm+oAgg/9VpDTeMfNCjcMr+Nix6mvIl+t1wLvJOGm9V1EvMpPEhPulrm/JWg+2pocSarJvrMeCQ6GzMQkqUCI7J9MRaTwBZxSFf9UTeXPR3mTiFsE4PIsvy8jhUoXkgJlUhqGRIOtc7wZLxHkGFuc+W/L+4jUAGi0Q/Ca7SuAh9q9Kr8lNFNvP8JqrjDD8ryJFq56ZvhmrHnA==";
        // Each reassignment replaces the previous payload, so only the value assigned last reaches
        // decrypt.
        encrypt = "/8T05VShHjep2G3Mus/BnrPxKmujPtNIT+Z4BZpvv9+vBqK8nZouLwW88NQ1or5b8Zivqd10ojOE4Cw+zgHK7fAtJVDiEgemUUhxMdXd8XtqgqnxmjknFXrfGPkmPU0Cjsmt2i5gUIlJ0umigsioBe4n5GOF6xsVOeHDETz86fNugYAka3cJkioqqpLjeIN0bUzRNvGQIf0v3g+bk879cBYa/BO6wqkNONA9EG3k9ynCoMbt4ZZ1h7sK7amii/K0rK15JBId2Y3lWQWtVeFD84QzKsmJM/esbYLpUvPTvH/b0/HfSRblxAwXcRZp0Ahc81/rvqfAZ0gQmxei10SsUE4mfmlbfNRTnGgeiVwoIM+50bsY5vH7p+D6tfE4Ek8Tq5frUzWU3sBE/gS6lyU+3eE2CrGRkmk2+UPA14Y5EJSQU7WOjVYOXvZcS19tZUrtO6MJuP4h+g7GRLdhOWQYuw==";
        encrypt = "cRm/FsulbKK1fcJjSOPpOFGTgM1V5O8b6cU/Ayprh50BFMscdFHaV8A5pBoFGd2vCU+MJdiKA8oEGb5nHpptiVhv4VWA3AIb3X6DEoepFLmwEKUDguyyh3IyHBLhHyzMcFUA+sNnqGmD2HIcsU1Buq/nEQoGnOoPY9KFrfTbvDzD6JsI3Si5wSAuS88S2r+n6jA4c5GdNTQos4yTrPrvnJ1n6liMpG0jsMVPC/ipdhPrzVC+XnlgFZdSzYGd167Dj1Wr2wT186NrbkttaZJBtOrF4m/YJ65GbQyknIsa4TP5A7pBbqtnQ439FCWFNVUjHihqkRM4Uxk8caCOAOxgm5syMjoyx/rb+V0WfvN97j1Xjk67X80FCkdRsAEqvrqCJSx7X8t6dieRK+lM3/YGKsyWgsXRgD6Ot1ovxOegRDQusLn2l6hdqDpTfqQdl+VE1kHk/1CQdSCl4SoFeM8Cew==";

        // Uses signature, not msgSignature, since this check covers only timestamp and nonce.
        boolean isValid = WechatUtils.verifyToken(signature, timestamp, nonce);
        System.out.println(isValid);
        // Decryption is checked against msgSignature with the same timestamp and nonce, so all
        // three must match the payload being decrypted.
        String decrypt = WechatUtils.decrypt(appId, msgSignature, timestamp, nonce, encrypt);
        // The raw Map.class yields an unchecked Map<String, String>, so a non-string value would
        // fail only when read.
        Map<String, String> map = WechatUtils.convert(decrypt, Map.class);
        System.out.println("解密后明文: " + map);

        // Reuses the incoming timestamp and nonce to encrypt the reply.
        String reply = WechatUtils.encrypt(appId, "hello", timestamp, nonce);
        System.out.println(reply);
        System.out.println(System.currentTimeMillis());

        boolean echo = WechatUtils.verifyToken("341118d7394e84fbc2f0149b25d167446e3cfbd8", "1514009751", "3127709018");
        // The digest uses the same timestamp and nonce as the check above, so the printed value
        // can be compared by eye with its signature argument.
        String sha = MultiCryptor.sha(WXBizMsgCrypt.getShaString(WechatUtils._token, "1514009751", "3127709018"));
        System.out.println(sha);
        System.out.println("xxx:" + echo);
    }
}
