package com.minozo.network;

/**
 * <p>Represents exceptions that occured on server side.</p>
 *
 */
public class ServerException extends Exception {
    public ServerException() {
    }

    public ServerException(String msg) {
        super(msg);
    }
}
