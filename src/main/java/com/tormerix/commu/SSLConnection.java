package com.tormerix.commu;

/**
 * SSL连接 A TLS connection to the host; the certificate to trust is CommuParams.getCer()
 * (PEM or DER text of an X.509 certificate), or the platform's trusted CAs when it is null.
 */
public interface SSLConnection extends Connection {
}
