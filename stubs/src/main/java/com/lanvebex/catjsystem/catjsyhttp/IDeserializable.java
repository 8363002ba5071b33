// Stand-in for the platform's IDeserializable: reads the body of an HTTP response.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.InputStream;

public interface IDeserializable
{
    void deserialize(InputStream is) throws TransportException;
}
