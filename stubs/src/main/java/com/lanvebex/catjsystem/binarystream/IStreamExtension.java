// Stand-in for the platform's IStreamExtension: writes and reads the objects that the tagged
// binary stream does not know itself, each with its own tag byte (0x30-0x3F).
package com.lanvebex.catjsystem.binarystream;

import java.io.IOException;

public interface IStreamExtension
{
    void writeObject(ObjectOutputStream out, Object value) throws IOException;

    Object readObject(ObjectInputStream in) throws IOException;
}
