/*
 * Creates a KeyStore of the given type and loads it with a null parameter, so no stream or
 * password is read; the type's provider decides what the store then holds.
 */
package jp.co.peldarel.dknetlib.util;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class KeyStoreLoader {

	public static KeyStore loadKeyStore(String type) throws
		IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		final KeyStore store = KeyStore.getInstance(type);
		store.load(null);
		return store;
	}
}
