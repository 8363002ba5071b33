// Stand-in for the platform's ISerializable: writes the body of an HTTP request.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.OutputStream;

public interface ISerializable
{
    void serialize(OutputStream os) throws TransportException;
}
