package com.adventnet.servicedesk.saml;

import java.io.File;

/** The files of the server's SAML single sign-on, relative to the server home (SDDataManager.getRootDir()). */
public final class SAMLConstants {

    private SAMLConstants() {
    }

    /** The public key (PEM) of the server's SAML signing key pair. */
    public static final String PUBLIC_KEY_FILE = "conf" + File.separator + "saml" + File.separator + "publickey.pem";

    /** The private key (PEM) of the server's SAML signing key pair. */
    public static final String PRIVATE_KEY_FILE = "conf" + File.separator + "saml" + File.separator + "privatekey.pem";
}
