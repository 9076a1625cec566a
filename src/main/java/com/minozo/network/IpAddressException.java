package com.minozo.network;

import com.minozo.util.ChainedException;

/**
 * <p>This exception represents errors caused by wrongly formatted Ip addresses
 *
 */
public final class IpAddressException extends ChainedException {

    public IpAddressException() {
    }

    public IpAddressException(String msg) {
        super(msg);
    }

    public IpAddressException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public IpAddressException(Throwable cause) {
        super(cause);
    }
}
