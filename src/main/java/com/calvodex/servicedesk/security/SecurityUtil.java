package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The server's RSA key pair, with which clients encrypt what they send, and the CSRF token of a
 * session. The key pair is made on first use and kept in conf/rsa.keys under the server home
 * (the Base64 public and private keys, a line each).
 */
public class SecurityUtil {
    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
    private static final String CSRF_PARAM_NAME = "sdpcsrfparam";
    private static SecurityUtil securityUtil = null;
    private final String publicKey;
    private final PrivateKey privateKey;

    private SecurityUtil() throws Exception {
        File keyFile = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "conf" + File.separator + "rsa.keys");
        if (!keyFile.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), List.of(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                    Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())));
        }
        List<String> keys = Files.readAllLines(keyFile.toPath());
        publicKey = keys.get(0);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get(1))));
    }

    public static synchronized SecurityUtil getInstance() {
        if (securityUtil == null) {
            try {
                securityUtil = new SecurityUtil();
            } catch (Exception e) {
                throw new IllegalStateException("The RSA key pair cannot be read or made", e);
            }
        }
        return securityUtil;
    }

    /** The public key (Base64 X.509) that clients encrypt with. */
    public String getPublicKey() {
        return publicKey;
    }

    /** The text of a Base64 value encrypted with the public key (RSA, PKCS#1 padding). */
    public String decryptDataWithRSA(String encryptedValue) throws Exception {
        return new String(decryptRSA(encryptedValue), StandardCharsets.UTF_8);
    }

    private byte[] decryptRSA(String encryptedValue) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(Base64.getDecoder().decode(encryptedValue));
    }

    /**
     * The text of a value that a client encrypted with an AES key of its own (AES/CBC/PKCS5Padding);
     * the key comes encrypted with the public key. All three are Base64.
     */
    public String decryptAES(String encryptedValue, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decryptRSA(key), "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValue)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("The value cannot be decrypted", e);
        }
    }

    /** The name of the CSRF parameter. */
    public String getCSRFParamName(HttpServletRequest request) {
        return CSRF_PARAM_NAME;
    }

    /** The CSRF token of the request's session, made on first use. */
    public String getCSRFParamValue(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String token = (String) session.getAttribute(CSRF_PARAM_NAME);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            session.setAttribute(CSRF_PARAM_NAME, token);
        }
        return token;
    }

    /**
     * The value without the characters with which a shell chains, substitutes or redirects
     * commands (; & | ` $ < > and line breaks), so that it can be a command's argument.
     */
    public String removeOSCommandInjectionChars(String value) {
        return value == null ? null : value.replaceAll("[;&|`$<>\\r\\n]", "");
    }

    /** Records in the server log that the source runs the command on this machine. */
    public static void logRemoteCommand(String source, String command) {
        LOGGER.info(source + " runs the command: " + command);
    }
}
