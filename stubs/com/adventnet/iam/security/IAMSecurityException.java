// Stand-in for the vendor security framework's IAMSecurityException: a request refused by a security rule.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
    public IAMSecurityException(String errorCode) {
        super(errorCode);
    }
}
