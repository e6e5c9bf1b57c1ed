package org.braretro.pojos;

/**
 * A box as the boxes JSON files hold it. Gson fills the fields by their names.
 */
public final class BoxBean {

	private String host;
	private int port;
	private String username;
	private String password;
	//Decrypted through DecryptionSupport; when that gives nothing, the plain 'password' is used.
	private String encryptedPassword;
	private String virtualHost;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public String getVirtualHost() {
		return virtualHost;
	}
}
