// Stand-in for the vendor authentication framework's Credential: the logged-in user kept in the session.
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable {
    private final Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
