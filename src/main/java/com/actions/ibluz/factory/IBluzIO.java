package com.actions.ibluz.factory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a speaker connection, both ways.
 */
public interface IBluzIO {

    /**
     * Must return the same stream on every call: Protocol.Client calls again on release to close
     * it.
     */
    InputStream getInputStream();

    OutputStream getOutputStream();
}
