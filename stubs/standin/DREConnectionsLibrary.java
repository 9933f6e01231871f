// Stand-in for the DRE connections library: like the library, it makes the product's
// OnPremiseInterface implementation by name and asks it what it needs, printing each answer.
// Run: mvn -q compile exec:java -Dexec.mainClass=standin.DREConnectionsLibrary -Dexec.classpathScope=compile
package standin;

import com.adventnet.servicedesk.server.SDStartupListener;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.dre.onpremise.opinterface.OnPremiseInterface;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class DREConnectionsLibrary {
    /** The implementation the product names to the library. */
    public static final String IMPLEMENTATION = "com.calvodex.deluge.connection.DREConnectionsInterfaceImpl";

    /** The product's implementation, made as the library makes it. */
    public static OnPremiseInterface load() throws Exception {
        return (OnPremiseInterface) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
    }

    /** What the page sends: the value encrypted with an AES key of its own, and that key encrypted with the public key. */
    public static String clientPayload(String value, String publicKey) throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("encryptedvalue", base64.encodeToString(aes.doFinal(value.getBytes(StandardCharsets.UTF_8))))
                .put("key", base64.encodeToString(rsa.doFinal(key.getEncoded()))).put("iv", base64.encodeToString(iv)).toString();
    }

    /** A request of a session that keeps its attributes. */
    public static HttpServletRequest sessionRequest() {
        Map<String, Object> attributes = new HashMap<>();
        // Only getAttribute and setAttribute do anything on this session. Every other session
        // method, such as getId, removeAttribute or invalidate, answers null and has no effect,
        // which a servlet container's session does not do. A method with a primitive result, such
        // as getMaxInactiveInterval, throws NullPointerException when the proxy hands back null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (proxy, method, args) -> "getAttribute".equals(method.getName()) ? attributes.get(args[0])
                        : "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
        // Every request method except getSession answers null, and it gives the same session even
        // for getSession(false). A container's request has real headers, parameters and the like.
        // Its primitive-returning methods, such as getContentLength or isSecure, throw
        // NullPointerException here.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
    }

    public static void main(String[] args) throws Exception {
        new SDStartupListener().contextInitialized(null);
        MDHThreadLocal.setUserId(1L);
        OnPremiseInterface product = load();
        System.out.println("space: " + product.getOnpremiseSpace());
        System.out.println("domain: " + product.getOnpremiseDomainName());
        System.out.println("current user: " + product.getOnpremiseCurrentUserZuId());
        System.out.println("user 3: " + product.getUserDisplayName(3L));
        String stored = product.encrypt("connection secret");
        System.out.println("encrypt: " + stored + ", decrypt: " + product.decrypt(stored));
        JSONObject dependencies = product.getDependencies();
        System.out.println("dependencies: " + dependencies);
        String publicKey = dependencies.getJSONObject("encryptionDependency").getString("encryptionKey");
        System.out.println("sensitive data decrypt: " + product.sensitiveDataDecrypt(clientPayload("client token", publicKey)));
        try {
            product.sensitiveDataDecrypt("{\"encryptedvalue\": \"x\"");
        } catch (JSONException e) {
            System.out.println("malformed payload refused: " + e.getMessage());
        }
        System.out.println("network encryption: " + product.networkEncryptionNeeded() + ", db encryption: " + product.dbEncryptionNeeded());
        System.out.println("csrf: " + product.getCSRFTokenHandler(sessionRequest()));
        System.out.println("edit own connection: " + product.isValidUser("1", "editConnection", new JSONObject("{\"createdBy\": 1, \"id\": 5}")));
        System.out.println("edit connection of user 3: " + product.isValidUser("1", "editConnection", new JSONObject("{\"createdBy\": 3, \"id\": 5}")));
        System.out.println("delete connection 1, which is mapped: " + product.isValidUser("1", "deleteConnection", new JSONObject("{\"createdBy\": 1, \"id\": 1}")));
        System.out.println("delete without createdBy: " + product.isValidUser("1", "deleteConnector", new JSONObject("{\"id\": 5}")));
        System.exit(0);
    }
}
